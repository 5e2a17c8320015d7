package com.ralnevex.infrastructure.storage;

import com.ralnevex.api.LogEntry;
import com.ralnevex.api.LogType;

import java.time.Instant;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/**
 * Abstraction layer for log persistence backends.
 *
 * <p>All operations are asynchronous and return {@link CompletableFuture}
 * instances.
 */
public interface StorageProvider extends AutoCloseable {

    /**
     * Initializes the storage backend (creates tables/files as needed).
     *
     * @return a future that completes when initialization is done
     */
    CompletableFuture<Void> initialize();

    /**
     * Stores a single log entry.
     *
     * @param entry the log entry to store
     * @return a future that completes when the entry is stored
     */
    CompletableFuture<Void> store(LogEntry entry);

    /**
     * Stores multiple log entries in a batch.
     *
     * @param entries the log entries to store
     * @return a future that completes when all entries are stored
     */
    CompletableFuture<Void> storeBatch(List<LogEntry> entries);

    /**
     * Queries log entries by player name.
     *
     * @param playerName the player name to search for
     * @param limit      maximum number of results
     * @param offset     offset for pagination
     * @return a future containing the matching log entries
     */
    CompletableFuture<List<LogEntry>> findByPlayer(String playerName, int limit, int offset);

    /**
     * Queries log entries by player UUID.
     *
     * @param uuid   the player UUID
     * @param limit  maximum number of results
     * @param offset offset for pagination
     * @return a future containing the matching log entries
     */
    CompletableFuture<List<LogEntry>> findByPlayerUuid(UUID uuid, int limit, int offset);

    /**
     * Queries log entries by type.
     *
     * @param type   the log type to search for
     * @param limit  maximum number of results
     * @param offset offset for pagination
     * @return a future containing the matching log entries
     */
    CompletableFuture<List<LogEntry>> findByType(LogType type, int limit, int offset);

    /**
     * Queries log entries within a date range.
     *
     * @param start  the start timestamp (inclusive)
     * @param end    the end timestamp (exclusive)
     * @param limit  maximum number of results
     * @param offset offset for pagination
     * @return a future containing the matching log entries
     */
    CompletableFuture<List<LogEntry>> findByDateRange(Instant start, Instant end, int limit, int offset);

    /**
     * Queries log entries matching a content search string.
     *
     * @param searchTerm the search string to match against content
     * @param limit      maximum number of results
     * @param offset     offset for pagination
     * @return a future containing the matching log entries
     */
    CompletableFuture<List<LogEntry>> findByContent(String searchTerm, int limit, int offset);

    /**
     * Returns the total number of log entries.
     *
     * @return a future containing the total count
     */
    CompletableFuture<Long> count();

    /**
     * Counts log entries for a specific player.
     *
     * @param playerName the player name
     * @return a future containing the count
     */
    CompletableFuture<Long> countByPlayer(String playerName);

    /**
     * Counts log entries for a specific type.
     *
     * @param type the log type
     * @return a future containing the count
     */
    CompletableFuture<Long> countByType(LogType type);

    /**
     * Deletes log entries older than the given timestamp.
     *
     * @param cutoff the cutoff timestamp (entries before this are deleted)
     * @return a future containing the number of deleted entries
     */
    CompletableFuture<Long> deleteOlderThan(Instant cutoff);

    /**
     * Checks whether the storage backend is operational.
     *
     * @return true if the storage is available
     */
    boolean isAvailable();

    /**
     * Returns the storage type identifier.
     *
     * @return the storage type string
     */
    String getStorageType();

    /**
     * Closes the storage backend and releases all resources.
     */
    @Override
    void close();
}
