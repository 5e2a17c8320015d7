package com.ralnevex.core.domain.model;

import java.util.Objects;

/**
 * Value Object representing log entry content.
 *
 * <p>This value object encapsulates the content/message of a log entry
 * with convenience methods for content analysis and manipulation.
 *
 */
public record LogContent(String value) {

    /**
     * Compact constructor with validation.
     *
     * @param value the log content
     * @throws NullPointerException if value is null
     */
    public LogContent {
        // Empty content is allowed; only null is rejected, as empty() relies on.
        Objects.requireNonNull(value, "Log content must not be null");
    }

    /**
     * Creates a LogContent from the given string.
     *
     * @param content the log content
     * @return a new LogContent instance
     * @throws NullPointerException if content is null
     */
    public static LogContent of(String content) {
        return new LogContent(content);
    }

    /**
     * Creates an empty LogContent.
     *
     * @return a new LogContent with empty content
     */
    public static LogContent empty() {
        return new LogContent("");
    }

    /**
     * Checks if the content contains the given substring.
     *
     * @param substring the substring to search for
     * @return true if the content contains the substring
     */
    public boolean contains(String substring) {
        return value.contains(substring);
    }

    /**
     * Checks if the content case-insensitively contains the given substring.
     *
     * @param substring the substring to search for
     * @return true if the content contains the substring (case-insensitive)
     */
    public boolean containsIgnoreCase(String substring) {
        // Both sides are lowercased with the default locale; a null substring throws.
        return value.toLowerCase().contains(substring.toLowerCase());
    }

    /**
     * Returns the length of the content.
     *
     * @return the content length
     */
    public int length() {
        return value.length();
    }

    /**
     * Checks if the content is empty.
     *
     * @return true if the content is empty
     */
    public boolean isEmpty() {
        return value.isEmpty();
    }

    /**
     * Checks if the content is blank (empty or whitespace only).
     *
     * @return true if the content is blank
     */
    public boolean isBlank() {
        return value.isBlank();
    }

    /**
     * Returns a truncated version of the content.
     *
     * @param maxLength the maximum length
     * @return the truncated content
     */
    public LogContent truncate(int maxLength) {
        // Content at or under the limit returns this same instance.
        if (value.length() <= maxLength) {
            return this;
        }
        // The result can be up to three characters longer than maxLength because of the ellipsis,
        // and trailing whitespace is cut first. Example: "hello world" with 6 gives "hello...". A
        // negative maxLength makes substring throw.
        String truncated = value.substring(0, maxLength).stripTrailing();
        return new LogContent(truncated + "...");
    }

    /**
     * Returns a content with trailing and leading whitespace removed.
     *
     * @return the trimmed content
     */
    public LogContent trim() {
        String trimmed = value.trim();
        // Returns this when trimming changes nothing, so no new object is made.
        return trimmed.equals(value) ? this : new LogContent(trimmed);
    }

    /**
     * Checks if the content starts with the given prefix.
     *
     * @param prefix the prefix to check
     * @return true if the content starts with the prefix
     */
    public boolean startsWith(String prefix) {
        return value.startsWith(prefix);
    }

    /**
     * Checks if this is a command log (starts with /).
     *
     * @return true if the content is a command
     */
    public boolean isCommand() {
        // Only a slash at index 0 counts; leading whitespace makes it not a command.
        return value.startsWith("/");
    }

    @Override
    public String toString() {
        return value;
    }
}
