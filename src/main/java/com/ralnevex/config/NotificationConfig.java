package com.ralnevex.config;

import java.util.List;
import java.util.Objects;

/**
 * Notification configuration for suspicious activity alerts.
 * Controls when and how notifications are sent to operators.
 *
 * @param enabled Enable notification system
 * @param inGame Send notifications to op players in-game
 * @param logToFile Write notifications to a log file
 * @param chatKeywords Trigger keywords that cause notifications
 * @param commandTriggers Command prefixes that trigger notifications
 */
public record NotificationConfig(
        boolean enabled,
        boolean inGame,
        boolean logToFile,
        List<String> chatKeywords,
        List<String> commandTriggers
) {
    /**
     * Default suspicious chat keywords.
     */
    public static final List<String> DEFAULT_CHAT_KEYWORDS = List.of(
            "hack",
            "cheat",
            "ddos",
            "exploit"
    );

    /**
     * Default command triggers for suspicious activity.
     */
    public static final List<String> DEFAULT_COMMAND_TRIGGERS = List.of(
            "/op",
            "/deop",
            "/give",
            "/gamemode"
    );

    /**
     * Both lists become immutable copies, so the record never shares a mutable list with the
     * caller. Null lists and null elements throw; empty lists are allowed and make the matching
     * has…() check return false.
     */
    public NotificationConfig {
        Objects.requireNonNull(chatKeywords, "chatKeywords must not be null");
        Objects.requireNonNull(commandTriggers, "commandTriggers must not be null");
        chatKeywords = List.copyOf(chatKeywords);
        commandTriggers = List.copyOf(commandTriggers);
    }

    /**
     * Create a config with default settings.
     *
     * @return default notification configuration
     */
    public static NotificationConfig defaults() {
        // Everything on by default, using the built-in keyword and command lists.
        return new NotificationConfig(
                true,   // enabled
                true,   // inGame
                true,   // logToFile
                DEFAULT_CHAT_KEYWORDS,
                DEFAULT_COMMAND_TRIGGERS
        );
    }

    /**
     * Create a builder for NotificationConfig.
     *
     * @return a new builder instance
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Check if chat keywords are configured.
     *
     * @return true if there are chat keywords to monitor
     */
    public boolean hasKeywords() {
        // Looks only at the list; it does not consult enabled, inGame or logToFile.
        return !chatKeywords.isEmpty();
    }

    /**
     * Check if command triggers are configured.
     *
     * @return true if there are command triggers to monitor
     */
    public boolean hasCommandTriggers() {
        return !commandTriggers.isEmpty();
    }

    /**
     * Builder for creating NotificationConfig instances.
     */
    public static class Builder {
        private boolean enabled = true;
        private boolean inGame = true;
        private boolean logToFile = true;
        /**
         * Starts from the shared immutable default lists; a null set through the builder is
         * rejected at build().
         */
        private List<String> chatKeywords = DEFAULT_CHAT_KEYWORDS;
        private List<String> commandTriggers = DEFAULT_COMMAND_TRIGGERS;

        private Builder() {
        }

        public Builder enabled(boolean enabled) {
            this.enabled = enabled;
            return this;
        }

        public Builder inGame(boolean inGame) {
            this.inGame = inGame;
            return this;
        }

        public Builder logToFile(boolean logToFile) {
            this.logToFile = logToFile;
            return this;
        }

        public Builder chatKeywords(List<String> chatKeywords) {
            this.chatKeywords = chatKeywords;
            return this;
        }

        public Builder commandTriggers(List<String> commandTriggers) {
            this.commandTriggers = commandTriggers;
            return this;
        }

        public NotificationConfig build() {
            return new NotificationConfig(enabled, inGame, logToFile, chatKeywords, commandTriggers);
        }
    }
}
