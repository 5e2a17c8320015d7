package com.ralnevex.core.ports.in.logging;

import com.ralnevex.api.LogEntry;

import java.util.Objects;
import java.util.Optional;

/**
 * Result record from processing a log event.
 *
 * <p>Represents the outcome of attempting to log an event,
 * either logged or skipped with a reason.
 *
 */
public record LogEventResult(
        boolean processed,
        Optional<LogEntry> entry,
        Optional<String> skipReason) {

    /**
     * Compact constructor with validation.
     */
    public LogEventResult {
        // Only the Optionals are checked for null; agreement between processed and them is not, so
        // a result built directly can be inconsistent.
        Objects.requireNonNull(entry, "Entry optional must not be null");
        Objects.requireNonNull(skipReason, "Skip reason optional must not be null");
    }

    /**
     * Creates a successful log result.
     *
     * @param entry the created log entry
     * @return a log event result
     */
    public static LogEventResult logged(LogEntry entry) {
        // The factories always pair processed with the matching Optional, unlike the raw
        // constructor.
        Objects.requireNonNull(entry, "Log entry must not be null");
        return new LogEventResult(true, Optional.of(entry), Optional.empty());
    }

    /**
     * Creates a skipped log result.
     *
     * @param reason the reason for skipping
     * @return a log event result
     */
    public static LogEventResult skipped(String reason) {
        Objects.requireNonNull(reason, "Skip reason must not be null");
        return new LogEventResult(false, Optional.empty(), Optional.of(reason));
    }

    /**
     * Creates a result indicating the command was blacklisted.
     *
     * @param command the blacklisted command
     * @return a log event result
     */
    public static LogEventResult blacklisted(String command) {
        // The command text is appended as given; null yields "Command blacklisted: null".
        return skipped("Command blacklisted: " + command);
    }

    /**
     * Creates a result indicating the log type is disabled.
     *
     * @param type the disabled log type
     * @return a log event result
     */
    public static LogEventResult typeDisabled(String type) {
        return skipped("Log type disabled: " + type);
    }

    /**
     * Checks if the event was successfully logged.
     *
     * @return true if logged successfully
     */
    public boolean isLogged() {
        // Tests both the flag and the entry, so an inconsistent result reports neither logged nor
        // skipped.
        return processed && entry.isPresent();
    }

    /**
     * Checks if the event was skipped (filtered).
     *
     * @return true if skipped
     */
    public boolean isSkipped() {
        return !processed && skipReason.isPresent();
    }

    /**
     * Gets the log entry or throws if not present.
     *
     * @return the log entry
     * @throws IllegalStateException if no entry is present
     */
    public LogEntry getEntry() {
        // The skip reason goes into the exception message, or "unknown" if absent.
        return entry.orElseThrow(() ->
                new IllegalStateException("Event was skipped: " + skipReason.orElse("unknown")));
    }
}
