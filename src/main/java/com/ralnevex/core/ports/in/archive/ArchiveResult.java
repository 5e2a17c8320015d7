/*
 * Immutable outcome of an archive run: an optional archive file path plus non-negative counts of
 * archived and deleted entries, with factories for the empty case and for a possibly null path.
 */
package com.ralnevex.core.ports.in.archive;

import java.nio.file.Path;
import java.util.Objects;
import java.util.Optional;

/**
 * Result value object for archive operations.
 *
 */
public record ArchiveResult(
        Optional<Path> archivePath,
        long entriesArchived,
        long entriesDeleted) {

    /**
     * Compact constructor with validation.
     */
    public ArchiveResult {
        Objects.requireNonNull(archivePath, "archivePath optional must not be null");
        if (entriesArchived < 0) {
            throw new IllegalArgumentException("entriesArchived must not be negative");
        }
        if (entriesDeleted < 0) {
            throw new IllegalArgumentException("entriesDeleted must not be negative");
        }
    }

    public static ArchiveResult empty() {
        return new ArchiveResult(Optional.empty(), 0, 0);
    }

    public static ArchiveResult of(Path archivePath, long archived, long deleted) {
        // A null path becomes an empty Optional, so the constructor's null check cannot fail here,
        // but negative counts still throw.
        return new ArchiveResult(Optional.ofNullable(archivePath), archived, deleted);
    }

    public boolean hasArchive() {
        // A path with nothing archived, such as of(path, 0, 5), still reports false.
        return archivePath.isPresent() && entriesArchived > 0;
    }
}
