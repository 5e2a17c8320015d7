package com.ralnevex.core.ports.out.notification;

import com.ralnevex.api.LogEntry;

import java.util.Set;

/**
 * Port for notification delivery.
 * Implementations handle platform-specific notification mechanisms.
 */
public interface NotificationPort {

    /**
     * Sends a notification for a keyword match.
     *
     * @param entry the log entry that matched
     * @param matchedKeywords the keywords that matched
     */
    void notifyKeywordMatch(LogEntry entry, Set<String> matchedKeywords);

    /**
     * Sends a notification for a command trigger.
     *
     * @param entry the log entry containing the command
     * @param matchedCommands the commands that matched
     */
    void notifyCommandTrigger(LogEntry entry, Set<String> matchedCommands);

    /**
     * Checks if notifications are enabled.
     *
     * @return true if enabled
     */
    boolean isEnabled();
}
