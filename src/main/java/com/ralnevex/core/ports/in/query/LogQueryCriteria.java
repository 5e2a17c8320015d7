package com.ralnevex.core.ports.in.query;

import com.ralnevex.api.LogType;
import com.ralnevex.core.domain.model.PlayerName;

import java.time.Instant;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

/**
 * Criteria object for querying log entries from the repository.
 *
 * <p>This value object encapsulates all filtering options for log queries,
 * providing a fluent builder for constructing complex queries.
 *
 */
public record LogQueryCriteria(
        Optional<PlayerName> playerName,
        Optional<UUID> playerUuid,
        Optional<LogType> type,
        Optional<Instant> startDate,
        Optional<Instant> endDate,
        Optional<String> contentSearch,
        int limit,
        int offset) {

    /** Default page size when not specified */
    public static final int DEFAULT_LIMIT = 100;

    /** Maximum allowed page size */
    public static final int MAX_LIMIT = 1000;

    /**
     * Compact constructor with validation.
     */
    public LogQueryCriteria {
        // Absent filters must be empty Optionals, never null; the builder converts unset fields to
        // empty.
        Objects.requireNonNull(playerName, "playerName optional must not be null");
        Objects.requireNonNull(playerUuid, "playerUuid optional must not be null");
        Objects.requireNonNull(type, "type optional must not be null");
        Objects.requireNonNull(startDate, "startDate optional must not be null");
        Objects.requireNonNull(endDate, "endDate optional must not be null");
        Objects.requireNonNull(contentSearch, "contentSearch optional must not be null");

        // limit must be within 1 to MAX_LIMIT; the builder's default of DEFAULT_LIMIT always
        // passes.
        if (limit <= 0) {
            throw new IllegalArgumentException("Limit must be positive, got: " + limit);
        }
        if (limit > MAX_LIMIT) {
            throw new IllegalArgumentException("Limit exceeds maximum (" + MAX_LIMIT + "), got: " + limit);
        }
        if (offset < 0) {
            throw new IllegalArgumentException("Offset must be non-negative, got: " + offset);
        }
        // Checked only when both ends are present; equal start and end is allowed.
        if (startDate.isPresent() && endDate.isPresent()) {
            if (startDate.get().isAfter(endDate.get())) {
                throw new IllegalArgumentException("Start date must not be after end date");
            }
        }
    }

    /**
     * Creates a builder for constructing LogQueryCriteria.
     *
     * @return a new builder instance
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Creates criteria for finding all logs (paginated).
     *
     * @return criteria for all logs
     */
    public static LogQueryCriteria all() {
        // No filters, limit 100, offset 0.
        return builder().build();
    }

    /**
     * Creates criteria for a specific player by name.
     *
     * @param playerName the player name
     * @return criteria for the player
     */
    public static LogQueryCriteria byPlayer(PlayerName playerName) {
        return builder().playerName(playerName).build();
    }

    /**
     * Creates criteria for a specific player by UUID.
     *
     * @param playerUuid the player UUID
     * @return criteria for the player
     */
    public static LogQueryCriteria byPlayerUuid(UUID playerUuid) {
        return builder().playerUuid(playerUuid).build();
    }

    /**
     * Creates criteria for a specific log type.
     *
     * @param type the log type
     * @return criteria for the type
     */
    public static LogQueryCriteria byType(LogType type) {
        return builder().type(type).build();
    }

    /**
     * Checks if any filter is set.
     *
     * @return true if at least one filter criterion is present
     */
    public boolean hasFilters() {
        // limit and offset never count as filters.
        return playerName.isPresent() || playerUuid.isPresent() ||
               type.isPresent() || startDate.isPresent() || endDate.isPresent() ||
               contentSearch.isPresent();
    }

    /**
     * Builder for constructing LogQueryCriteria instances.
     */
    public static final class Builder {
        private PlayerName playerName;
        private UUID playerUuid;
        private LogType type;
        private Instant startDate;
        private Instant endDate;
        private String contentSearch;
        private int limit = DEFAULT_LIMIT;
        private int offset = 0;

        private Builder() {
        }

        public Builder playerName(PlayerName playerName) {
            this.playerName = playerName;
            return this;
        }

        /**
         * Parses at once, so an invalid name throws here rather than in build().
         */
        public Builder playerName(String playerName) {
            this.playerName = PlayerName.of(playerName);
            return this;
        }

        public Builder playerUuid(UUID playerUuid) {
            this.playerUuid = playerUuid;
            return this;
        }

        public Builder type(LogType type) {
            this.type = type;
            return this;
        }

        public Builder startDate(Instant startDate) {
            this.startDate = startDate;
            return this;
        }

        public Builder endDate(Instant endDate) {
            this.endDate = endDate;
            return this;
        }

        /**
         * Passing null for either end clears that bound.
         */
        public Builder dateRange(Instant start, Instant end) {
            this.startDate = start;
            this.endDate = end;
            return this;
        }

        /**
         * An empty string is kept as a present filter, so hasFilters reports true for it.
         */
        public Builder contentSearch(String search) {
            this.contentSearch = search;
            return this;
        }

        public Builder limit(int limit) {
            this.limit = limit;
            return this;
        }

        public Builder offset(int offset) {
            this.offset = offset;
            return this;
        }

        /**
         * Page numbers are 0-based. Example: page(2, 50) gives limit 50 and offset 100. The
         * product is int arithmetic; if it wraps negative the constructor rejects the offset.
         */
        public Builder page(int pageNumber, int pageSize) {
            this.limit = pageSize;
            this.offset = pageNumber * pageSize;
            return this;
        }

        /**
         * All range and date checks run here, through the record constructor.
         */
        public LogQueryCriteria build() {
            return new LogQueryCriteria(
                    Optional.ofNullable(playerName),
                    Optional.ofNullable(playerUuid),
                    Optional.ofNullable(type),
                    Optional.ofNullable(startDate),
                    Optional.ofNullable(endDate),
                    Optional.ofNullable(contentSearch),
                    limit,
                    offset);
        }
    }
}
