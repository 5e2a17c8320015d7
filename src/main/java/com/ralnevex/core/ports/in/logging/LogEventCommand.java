package com.ralnevex.core.ports.in.logging;

import com.ralnevex.api.LogType;
import com.ralnevex.core.domain.model.IpAddress;
import com.ralnevex.core.domain.model.Location;
import com.ralnevex.core.domain.model.LogContent;
import com.ralnevex.core.domain.model.PlayerId;
import com.ralnevex.core.domain.model.PlayerName;

import java.time.Instant;
import java.util.Objects;
import java.util.Optional;

/**
 * Command record representing a log event to be processed.
 *
 * <p>This is an immutable DTO that contains all the information
 * needed to create a log entry. Location and IP address may be null.
 *
 */
public record LogEventCommand(
        LogType type,
        PlayerId playerId,
        PlayerName playerName,
        LogContent content,
        Location location,
        IpAddress ipAddress,
        Instant timestamp) {

    /**
     * Compact constructor with validation.
     */
    public LogEventCommand {
        Objects.requireNonNull(type, "Log type must not be null");
        Objects.requireNonNull(playerId, "Player ID must not be null");
        Objects.requireNonNull(playerName, "Player name must not be null");
        Objects.requireNonNull(content, "Content must not be null");
        // location and ipAddress are left unchecked on purpose: they are the nullable fields, read
        // through optionalLocation and optionalIpAddress.
        Objects.requireNonNull(timestamp, "Timestamp must not be null");
    }

    /**
     * Gets the location if present.
     *
     * @return optional location
     */
    public Optional<Location> optionalLocation() {
        return Optional.ofNullable(location);
    }

    /**
     * Gets the IP address if present.
     *
     * @return optional IP address
     */
    public Optional<IpAddress> optionalIpAddress() {
        return Optional.ofNullable(ipAddress);
    }

    /**
     * Creates a builder for LogEventCommand.
     *
     * @return new builder instance
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Builder for LogEventCommand.
     */
    public static final class Builder {
        /**
         * Fields start null and the setters accept anything; a required field left unset fails
         * only when build() calls the record constructor, with NullPointerException.
         */
        private LogType type;
        private PlayerId playerId;
        private PlayerName playerName;
        private LogContent content;
        private Location location;
        private IpAddress ipAddress;
        private Instant timestamp;

        /**
         * Private so instances come only from LogEventCommand.builder().
         */
        private Builder() {
        }

        public Builder type(LogType type) {
            this.type = type;
            return this;
        }

        public Builder playerId(PlayerId playerId) {
            this.playerId = playerId;
            return this;
        }

        public Builder playerName(PlayerName playerName) {
            this.playerName = playerName;
            return this;
        }

        public Builder content(LogContent content) {
            this.content = content;
            return this;
        }

        public Builder location(Location location) {
            this.location = location;
            return this;
        }

        public Builder ipAddress(IpAddress ipAddress) {
            this.ipAddress = ipAddress;
            return this;
        }

        public Builder timestamp(Instant timestamp) {
            this.timestamp = timestamp;
            return this;
        }

        public LogEventCommand build() {
            // Each call makes a new record from the current values, so one builder can produce
            // several commands with shared fields.
            return new LogEventCommand(
                    type, playerId, playerName, content,
                    location, ipAddress, timestamp);
        }
    }
}
