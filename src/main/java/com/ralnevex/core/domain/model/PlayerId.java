package com.ralnevex.core.domain.model;

import java.util.Objects;
import java.util.UUID;

/**
 * Value Object representing a unique player identifier.
 *
 * <p>In Minecraft, each player has a universally unique identifier (UUID)
 * that remains constant across sessions.
 *
 */
public record PlayerId(UUID value) {

    /**
     * Compact constructor with validation.
     *
     * @param value the UUID value
     * @throws NullPointerException if value is null
     */
    public PlayerId {
        Objects.requireNonNull(value, "PlayerId value must not be null");
    }

    /**
     * Creates a PlayerId from the given UUID.
     *
     * @param uuid the UUID value
     * @return a new PlayerId instance
     * @throws NullPointerException if uuid is null
     */
    public static PlayerId of(UUID uuid) {
        return new PlayerId(uuid);
    }

    /**
     * Creates a PlayerId from a random UUID.
     *
     * @return a new PlayerId with a random UUID
     */
    public static PlayerId random() {
        // A new random UUID each call, not linked to any real player.
        return new PlayerId(UUID.randomUUID());
    }

    /**
     * Parses a PlayerId from a string representation.
     *
     * @param uuidString the UUID string representation
     * @return a new PlayerId instance
     * @throws IllegalArgumentException if the string is not a valid UUID
     */
    public static PlayerId parse(String uuidString) {
        // UUID.fromString throws IllegalArgumentException for malformed text and
        // NullPointerException for null.
        return new PlayerId(UUID.fromString(uuidString));
    }

    @Override
    public String toString() {
        // The standard hyphenated form, so parse(toString()) gives an equal PlayerId.
        return value.toString();
    }
}
