package com.ralnevex.core.ports.out.persistence;

import com.ralnevex.api.LogEntry;
import com.ralnevex.api.LogType;
import com.ralnevex.core.domain.model.PlayerName;

import java.time.Instant;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/**
 * Outbound port for querying and retrieving log entries.
 * <p>
 * This follows the Interface Segregation Principle by separating
 * read operations from write operations.
 *
 * @see LogRepository for write operations
 */
public interface LogQueryRepository {

    /**
     * Finds log entries by player name.
     *
     * @param playerName the player name to search for
     * @param limit maximum number of entries to return
     * @param offset number of entries to skip (for pagination)
     * @return a CompletableFuture with matching entries
     */
    CompletableFuture<List<LogEntry>> findByPlayer(PlayerName playerName, int limit, int offset);

    /**
     * Finds log entries by player name (convenience method).
     *
     * @param playerName the player name to search for
     * @param limit maximum number of entries to return
     * @param offset number of entries to skip
     * @return a CompletableFuture with matching entries
     */
    default CompletableFuture<List<LogEntry>> findByPlayer(String playerName, int limit, int offset) {
        // Converts the raw name with PlayerName.of before delegating, so implementations only have
        // to handle the PlayerName overload. If PlayerName.of throws for a given string, the
        // exception is thrown by this call itself, before any future exists, rather than as a
        // failed future.
        return findByPlayer(PlayerName.of(playerName), limit, offset);
    }

    /**
     * Finds log entries by player UUID.
     *
     * @param playerUuid the player UUID to search for
     * @param limit maximum number of entries to return
     * @param offset number of entries to skip
     * @return a CompletableFuture with matching entries
     */
    CompletableFuture<List<LogEntry>> findByPlayerUuid(UUID playerUuid, int limit, int offset);

    /**
     * Finds log entries by log type.
     *
     * @param type the log type to search for
     * @param limit maximum number of entries to return
     * @param offset number of entries to skip
     * @return a CompletableFuture with matching entries
     */
    CompletableFuture<List<LogEntry>> findByType(LogType type, int limit, int offset);

    /**
     * Finds log entries within a date range.
     *
     * @param startDate the start of the range
     * @param endDate the end of the range
     * @param limit maximum number of entries to return
     * @param offset number of entries to skip
     * @return a CompletableFuture with matching entries
     */
    CompletableFuture<List<LogEntry>> findByDateRange(Instant startDate, Instant endDate, int limit, int offset);

    /**
     * Searches log content for a keyword.
     *
     * @param keyword the keyword to search for
     * @param limit maximum number of entries to return
     * @param offset number of entries to skip
     * @return a CompletableFuture with matching entries
     */
    CompletableFuture<List<LogEntry>> findByContent(String keyword, int limit, int offset);

    /**
     * Counts total log entries.
     *
     * @return a CompletableFuture with the total count
     */
    CompletableFuture<Long> count();

    /**
     * Counts log entries for a specific player.
     *
     * @param playerName the player name
     * @return a CompletableFuture with the count
     */
    CompletableFuture<Long> countByPlayer(PlayerName playerName);

    /**
     * Counts log entries for a specific player (convenience method).
     *
     * @param playerName the player name
     * @return a CompletableFuture with the count
     */
    default CompletableFuture<Long> countByPlayer(String playerName) {
        // Same conversion as the findByPlayer convenience overload: the string is wrapped before
        // delegating. Any exception from PlayerName.of is thrown here synchronously rather than
        // through the returned future, so callers that only handle failure via the future will not
        // see it.
        return countByPlayer(PlayerName.of(playerName));
    }

    /**
     * Counts log entries by type.
     *
     * @param type the log type
     * @return a CompletableFuture with the count
     */
    CompletableFuture<Long> countByType(LogType type);

    /**
     * Checks if the query repository is available.
     *
     * @return true if repository is ready
     */
    boolean isAvailable();

    /**
     * Gets the underlying storage type.
     *
     * @return the storage type name
     */
    String getStorageType();
}
