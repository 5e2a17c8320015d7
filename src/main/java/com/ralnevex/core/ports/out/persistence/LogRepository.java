package com.ralnevex.core.ports.out.persistence;

import com.ralnevex.api.LogEntry;

import java.time.Instant;
import java.util.List;
import java.util.concurrent.CompletableFuture;

/**
 * Outbound port for persisting log entries.
 * <p>
 * This interface abstracts the storage layer, allowing the core
 * domain to remain independent of storage implementations.
 */
public interface LogRepository extends AutoCloseable {

    /**
     * Initializes the repository (creates tables, connections, etc.).
     *
     * @return a CompletableFuture that completes when initialization is done
     */
    CompletableFuture<Void> initialize();

    /**
     * Saves a log entry.
     *
     * @param entry the log entry to save
     * @return a CompletableFuture that completes when the entry is saved
     */
    CompletableFuture<Void> save(LogEntry entry);

    /**
     * Saves multiple log entries in a batch.
     *
     * @param entries the entries to save
     * @return a CompletableFuture that completes when all entries are saved
     */
    CompletableFuture<Void> saveAll(List<LogEntry> entries);

    /**
     * Deletes entries older than the specified date.
     *
     * @param date the cutoff date
     * @return a CompletableFuture with the number of deleted entries
     */
    CompletableFuture<Long> deleteOlderThan(Instant date);

    /**
     * Closes the repository and releases resources.
     */
    @Override
    void close();
}
