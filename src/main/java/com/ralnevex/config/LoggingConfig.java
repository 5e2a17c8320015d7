package com.ralnevex.config;

/**
 * Logging configuration record.
 * Controls what types of events are logged and how they are formatted.
 *
 * @param chatEnabled Log chat messages
 * @param commandsEnabled Log commands
 * @param loginEnabled Log player login events
 * @param logoutEnabled Log player logout events
 * @param globalLogsEnabled Create global chat log file
 * @param playerLogsEnabled Create individual player log files
 * @param format Log section format template with placeholders
 * @param dateFormat DateTimeFormatter pattern for date display
 */
public record LoggingConfig(
        boolean chatEnabled,
        boolean commandsEnabled,
        boolean loginEnabled,
        boolean logoutEnabled,
        boolean globalLogsEnabled,
        boolean playerLogsEnabled,
        String format,
        String dateFormat
) {
    /**
     * Default log line format.
     */
    public static final String DEFAULT_FORMAT = "[%date][%world: %x,%y,%z] %name: %content";

    /**
     * Default date format for DateTimeFormatter.
     */
    public static final String DEFAULT_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

    /**
     * Create a config with all defaults.
     *
     * @return default logging configuration
     */
    public static LoggingConfig defaults() {
        // All six toggles on. builder().build() gives an equal record because its fields start
        // from the same values.
        return new LoggingConfig(
                true,   // chatEnabled
                true,   // commandsEnabled
                true,   // loginEnabled
                true,   // logoutEnabled
                true,   // globalLogsEnabled
                true,   // playerLogsEnabled
                DEFAULT_FORMAT,
                DEFAULT_DATE_FORMAT
        );
    }

    /**
     * Create a builder for LoggingConfig.
     *
     * @return a new builder instance
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Check if any event logging is enabled.
     *
     * @return true if at least one logging type is enabled
     */
    public boolean isAnyLoggingEnabled() {
        // Only the four event types count. globalLogsEnabled and playerLogsEnabled choose output
        // files, so with all four events off this returns false even if both file options are on.
        return chatEnabled || commandsEnabled || loginEnabled || logoutEnabled;
    }

    /**
     * Builder for creating LoggingConfig instances.
     */
    public static class Builder {
        /**
         * These flags must be kept in step with defaults() by hand; the two share no constants for
         * them.
         */
        private boolean chatEnabled = true;
        private boolean commandsEnabled = true;
        private boolean loginEnabled = true;
        private boolean logoutEnabled = true;
        private boolean globalLogsEnabled = true;
        private boolean playerLogsEnabled = true;
        private String format = DEFAULT_FORMAT;
        private String dateFormat = DEFAULT_DATE_FORMAT;

        private Builder() {
        }

        public Builder chatEnabled(boolean chatEnabled) {
            this.chatEnabled = chatEnabled;
            return this;
        }

        public Builder commandsEnabled(boolean commandsEnabled) {
            this.commandsEnabled = commandsEnabled;
            return this;
        }

        public Builder loginEnabled(boolean loginEnabled) {
            this.loginEnabled = loginEnabled;
            return this;
        }

        public Builder logoutEnabled(boolean logoutEnabled) {
            this.logoutEnabled = logoutEnabled;
            return this;
        }

        public Builder globalLogsEnabled(boolean globalLogsEnabled) {
            this.globalLogsEnabled = globalLogsEnabled;
            return this;
        }

        public Builder playerLogsEnabled(boolean playerLogsEnabled) {
            this.playerLogsEnabled = playerLogsEnabled;
            return this;
        }

        /**
         * Stored as given; neither the template nor its placeholders (%date, %world, %x, %y, %z,
         * %name, %content) is checked here.
         */
        public Builder format(String format) {
            this.format = format;
            return this;
        }

        /**
         * Not parsed here, so an invalid DateTimeFormatter pattern is not rejected at build time.
         */
        public Builder dateFormat(String dateFormat) {
            this.dateFormat = dateFormat;
            return this;
        }

        public LoggingConfig build() {
            return new LoggingConfig(
                    chatEnabled,
                    commandsEnabled,
                    loginEnabled,
                    logoutEnabled,
                    globalLogsEnabled,
                    playerLogsEnabled,
                    format,
                    dateFormat
            );
        }
    }
}
