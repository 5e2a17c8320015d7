package com.ralnevex.core.domain.model;

import java.util.Objects;
import java.util.regex.Pattern;

/**
 * Value Object representing a player name.
 *
 * <p>This value object encapsulates player name validation and provides
 * case-insensitive comparison capabilities.
 *
 * <p>Minecraft player names:
 * <ul>
 *   <li>Maximum 16 characters</li>
 *   <li>Alphanumeric characters and underscores only</li>
 *   <li>Case-insensitive for comparison purposes</li>
 * </ul>
 *
 */
public record PlayerName(String value) {

    /** Maximum allowed player name length in Minecraft. */
    private static final int MAX_LENGTH = 16;

    /** Pattern for valid Minecraft player name characters. */
    private static final Pattern VALID_PATTERN = Pattern.compile("^[a-zA-Z0-9_]{1,16}$");

    /**
     * Compact constructor with validation.
     *
     * @param value the player name
     * @throws NullPointerException if value is null
     * @throws IllegalArgumentException if value is blank or has invalid format
     */
    public PlayerName {
        Objects.requireNonNull(value, "Player name must not be null");
        // Blank is checked first so whitespace-only names get their own message before the length
        // and pattern checks.
        if (value.isBlank()) {
            throw new IllegalArgumentException("Player name must not be empty or blank");
        }
        // Checked before the pattern so overlong names report their length; the pattern's {1,16}
        // would reject them too.
        if (value.length() > MAX_LENGTH) {
            throw new IllegalArgumentException(
                "Player name must not exceed " + MAX_LENGTH + " characters, got: " + value.length());
        }
        // Only ASCII letters, digits and underscore pass.
        if (!VALID_PATTERN.matcher(value).matches()) {
            throw new IllegalArgumentException(
                "Player name contains invalid characters. Only alphanumeric and underscore allowed: " + value);
        }
    }

    /**
     * Creates a PlayerName from the given string.
     *
     * @param name the player name
     * @return a new PlayerName instance
     * @throws NullPointerException if name is null
     * @throws IllegalArgumentException if name is blank or has invalid format
     */
    public static PlayerName of(String name) {
        return new PlayerName(name);
    }

    /**
     * Checks if this player name equals another player name, ignoring case.
     *
     * @param other the other player name to compare
     * @return true if the names are equal ignoring case
     */
    public boolean equalsIgnoreCase(PlayerName other) {
        // Null counts as unequal, not an error. The record's own equals stays case-sensitive, so
        // "Steve" and "steve" are different keys in sets and maps.
        if (other == null) {
            return false;
        }
        return this.value.equalsIgnoreCase(other.value);
    }

    @Override
    public String toString() {
        return value;
    }
}
