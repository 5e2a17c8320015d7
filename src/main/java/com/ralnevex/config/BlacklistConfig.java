package com.ralnevex.config;

import java.util.List;
import java.util.Objects;

/**
 * Blacklist configuration for command logging.
 * Defines regex patterns for commands that should not be logged.
 *
 * @param commands List of regex patterns for blacklisted commands
 */
public record BlacklistConfig(
        List<String> commands
) {
    /**
     * Default command blacklist patterns.
     * These commands are not logged by default.
     */
    public static final List<String> DEFAULT_COMMANDS = List.of(
            "/help",
            "/who",
            "/list",
            "/login",
            "/register",
            "/l",
            "/log.*"
    );

    /**
     * Entries are regex patterns, so they can overlap: "/log.*" also matches "/login".
     */
    public BlacklistConfig {
        Objects.requireNonNull(commands, "commands must not be null");
        // Stores an immutable copy, so later changes to the caller's list have no effect; a null
        // element throws NullPointerException here.
        commands = List.copyOf(commands);
    }

    /**
     * Create a config with default blacklist.
     *
     * @return default blacklist configuration
     */
    public static BlacklistConfig defaults() {
        return new BlacklistConfig(DEFAULT_COMMANDS);
    }

    /**
     * Check if the blacklist is empty.
     *
     * @return true if no commands are blacklisted
     */
    public boolean isEmpty() {
        return commands.isEmpty();
    }

    /**
     * Get the number of blacklisted patterns.
     *
     * @return the count of patterns
     */
    public int size() {
        return commands.size();
    }

    /**
     * Create a builder for BlacklistConfig.
     *
     * @return a new builder instance
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Builder for creating BlacklistConfig instances.
     */
    public static class Builder {
        /**
         * Starts from the shared immutable default list; passing null to commands() fails only at
         * build().
         */
        private List<String> commands = DEFAULT_COMMANDS;

        private Builder() {
        }

        public Builder commands(List<String> commands) {
            this.commands = commands;
            return this;
        }

        public BlacklistConfig build() {
            return new BlacklistConfig(commands);
        }
    }
}
