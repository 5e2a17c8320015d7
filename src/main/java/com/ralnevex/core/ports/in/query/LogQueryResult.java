package com.ralnevex.core.ports.in.query;

import com.ralnevex.api.LogEntry;

import java.util.List;
import java.util.Objects;

/**
 * Result object for log query operations.
 *
 * <p>Contains the query results along with metadata about pagination
 * and total counts.
 *
 */
public record LogQueryResult(
        List<LogEntry> entries,
        long totalCount,
        int limit,
        int offset) {

    /**
     * Compact constructor with validation and defensive copying.
     */
    public LogQueryResult {
        // List.copyOf below also throws NullPointerException if any element is null. Unlike
        // LogQueryCriteria, limit has no upper bound here.
        Objects.requireNonNull(entries, "Entries must not be null");
        if (totalCount < 0) {
            throw new IllegalArgumentException("Total count must be non-negative, got: " + totalCount);
        }
        if (limit <= 0) {
            throw new IllegalArgumentException("Limit must be positive, got: " + limit);
        }
        if (offset < 0) {
            throw new IllegalArgumentException("Offset must be non-negative, got: " + offset);
        }
        // Defensive copy to ensure immutability
        entries = List.copyOf(entries);
    }

    /**
     * Creates a result with the given entries and pagination info.
     *
     * @param entries     the log entries
     * @param totalCount  total number of matching entries
     * @param limit       the page size used
     * @param offset      the offset used
     * @return a new query result
     */
    public static LogQueryResult of(List<LogEntry> entries, long totalCount, int limit, int offset) {
        return new LogQueryResult(entries, totalCount, limit, offset);
    }

    /**
     * Creates an empty result.
     *
     * @param limit  the page size
     * @param offset the offset
     * @return an empty query result
     */
    public static LogQueryResult empty(int limit, int offset) {
        return new LogQueryResult(List.of(), 0, limit, offset);
    }

    /**
     * Checks if this result has entries.
     *
     * @return true if there are entries
     */
    public boolean hasEntries() {
        return !entries.isEmpty();
    }

    /**
     * Checks if there are more results after this page.
     *
     * @return true if there are more entries beyond this page
     */
    public boolean hasMore() {
        // Example: offset 100, 50 entries, totalCount 175 gives 150 < 175, so more remain.
        return offset + entries.size() < totalCount;
    }

    /**
     * Gets the page number (0-indexed).
     *
     * @return the current page number
     */
    public int pageNumber() {
        // Integer division: offset 100 with limit 50 is page 2; an offset that is not a multiple
        // of limit rounds down.
        return limit > 0 ? offset / limit : 0;
    }

    /**
     * Gets the total number of pages.
     *
     * @return total number of pages
     */
    public int totalPages() {
        // Rounds up: 175 entries at limit 50 gives 4 pages; totalCount 0 gives 0 pages.
        return limit > 0 ? (int) Math.ceil((double) totalCount / limit) : 1;
    }

    /**
     * Gets the number of entries in this page.
     *
     * @return the page size
     */
    public int size() {
        return entries.size();
    }
}
