/*
 * Turns dashboard requests into asynchronous storage queries and shapes the results into response
 * DTOs. queryLogs picks one filter from the request, starts an entry lookup and a count on the
 * shared StorageProvider, and merges them into a page response once both finish. getStats starts
 * the overall count plus one count per LogType, waits for all of them, and builds a map keyed by
 * type name. Both methods return futures, though a bad UUID or type string throws before any query
 * starts.
 */
package com.ralnevex.web;

import com.ralnevex.api.LogEntry;
import com.ralnevex.api.LogType;
import com.ralnevex.infrastructure.storage.StorageProvider;
import com.ralnevex.web.dto.LogEntryDto;
import com.ralnevex.web.dto.LogQueryRequest;
import com.ralnevex.web.dto.LogQueryResponse;
import com.ralnevex.web.dto.StatsResponse;

import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

/**
 * Service layer for web dashboard operations.
 * 
 * <p>Provides log querying and statistics functionality for the web GUI.</p>
 * 
 */
public class WebDashboardService {
    
    private final StorageProvider storageProvider;
    
    /**
     * Creates a new WebDashboardService.
     * 
     * @param storageProvider the storage provider for log operations
     */
    public WebDashboardService(StorageProvider storageProvider) {
        // Failing here at construction keeps later query calls from failing on a null provider.
        this.storageProvider = Objects.requireNonNull(storageProvider, "storageProvider must not be null");
    }
    
    /**
     * Queries logs based on the specified filter criteria.
     * 
     * @param request the query request with filters and pagination
     * @return a future containing the query response
     */
    public CompletableFuture<LogQueryResponse> queryLogs(LogQueryRequest request) {
        Objects.requireNonNull(request, "request must not be null");
        
        int limit = request.limit();
        int offset = request.offset();
        
        CompletableFuture<List<LogEntry>> entriesFuture;
        CompletableFuture<Long> countFuture;
        
        // Determine query type based on request parameters
        if (request.playerName() != null && !request.playerName().isEmpty()) {
            // Filters are checked in order: player name, then UUID, then type, then search term,
            // and only the first non-empty one is applied. For example, a request with both a
            // player name and a type filters by player name only.
            entriesFuture = storageProvider.findByPlayer(request.playerName(), limit, offset);
            countFuture = storageProvider.countByPlayer(request.playerName());
        } else if (request.playerUuid() != null && !request.playerUuid().isEmpty()) {
            // A malformed UUID string throws IllegalArgumentException here, synchronously, rather
            // than through the returned future.
            UUID uuid = UUID.fromString(request.playerUuid());
            entriesFuture = storageProvider.findByPlayerUuid(uuid, limit, offset);
            countFuture = storageProvider.count();
        } else if (request.type() != null && !request.type().isEmpty()) {
            // valueOf needs the exact, case-sensitive constant name; any other value throws
            // IllegalArgumentException before a query is issued.
            LogType type = LogType.valueOf(request.type());
            entriesFuture = storageProvider.findByType(type, limit, offset);
            countFuture = storageProvider.countByType(type);
        } else if (request.searchTerm() != null && !request.searchTerm().isEmpty()) {
            entriesFuture = storageProvider.findByContent(request.searchTerm(), limit, offset);
            countFuture = storageProvider.count();
        } else {
            // Default: date range query
            Instant start = request.startDate() != null ? request.startDate() : Instant.EPOCH;
            // With no dates given, the range runs from 1970 to one day (86400 seconds) past the
            // current time.
            Instant end = request.endDate() != null ? request.endDate() : Instant.now().plusSeconds(86400);
            entriesFuture = storageProvider.findByDateRange(start, end, limit, offset);
            countFuture = storageProvider.count();
        }
        
        // The entry and count queries run at the same time; the response is built only after both
        // complete, and if either fails, the combined future fails too.
        return entriesFuture.thenCombine(countFuture, (entries, total) -> {
            List<LogEntryDto> dtos = entries.stream()
                .map(LogEntryDto::from)
                .collect(Collectors.toList());
            return LogQueryResponse.of(dtos, total, limit, offset);
        });
    }
    
    /**
     * Gets dashboard statistics.
     * 
     * @return a future containing the statistics response
     */
    public CompletableFuture<StatsResponse> getStats() {
        CompletableFuture<Long> totalFuture = storageProvider.count();
        
        // Get counts for each log type
        Map<LogType, CompletableFuture<Long>> typeCounts = new HashMap<>();
        for (LogType type : LogType.values()) {
            // Every count is started before any is awaited, so they can all run at the same time.
            typeCounts.put(type, storageProvider.countByType(type));
        }
        
        // Combine all futures
        CompletableFuture<Void> allTypeCounts = CompletableFuture.allOf(
            typeCounts.values().toArray(new CompletableFuture[0])
        );
        
        // allOf finishes only after every per-type count has completed, so the join calls inside
        // never block; if any count fails, the whole stats future fails.
        return totalFuture.thenCombine(allTypeCounts, (total, v) -> {
            Map<String, Long> logsByType = new HashMap<>();
            for (Map.Entry<LogType, CompletableFuture<Long>> entry : typeCounts.entrySet()) {
                // Keys are the enum constant names, so the map has exactly one entry per LogType.
                logsByType.put(entry.getKey().name(), entry.getValue().join());
            }
            return StatsResponse.of(total, logsByType, storageProvider.getStorageType());
        });
    }
}
