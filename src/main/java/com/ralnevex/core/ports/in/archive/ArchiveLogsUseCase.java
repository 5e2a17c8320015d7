package com.ralnevex.core.ports.in.archive;

import java.time.Instant;
import java.util.concurrent.CompletableFuture;

/**
 * Inbound port defining the contract for archiving log entries.
 *
 */
public interface ArchiveLogsUseCase {

    /**
     * Archives log entries that exceed the configured retention period.
     *
     * @return a CompletableFuture containing the archive result
     */
    CompletableFuture<ArchiveResult> archiveOldEntries();

    /**
     * Archives all entries before the specified cutoff date.
     *
     * @param cutoffDate the cutoff date (entries before this date will be archived)
     * @return a CompletableFuture containing the archive result
     */
    CompletableFuture<ArchiveResult> archiveOlderThan(Instant cutoffDate);

    /**
     * Checks if the archiver is currently enabled.
     *
     * @return true if archiving is enabled
     */
    boolean isEnabled();
}
