package com.ralnevex.config;

import java.util.Objects;

/**
 * Main configuration record for RalneVex.
 * Aggregates all sub-configurations and provides defaults.
 *
 * @param logging Logging behavior configuration
 * @param privacy Privacy and IP logging configuration
 * @param blacklist Command blacklist configuration
 * @param notifications Notification configuration
 * @param storage Storage backend configuration
 * @param archive Archive and cleanup configuration
 * @param metricsEnabled Whether metrics collection is enabled
 */
public record RalneVexConfig(
        LoggingConfig logging,
        PrivacyConfig privacy,
        BlacklistConfig blacklist,
        NotificationConfig notifications,
        StorageConfig storage,
        ArchiveConfig archive,
        boolean metricsEnabled
) {
    /**
     * Every section is required, so a caller that wants one section's defaults passes its
     * defaults() rather than null. metricsEnabled is a primitive and needs no check.
     */
    public RalneVexConfig {
        Objects.requireNonNull(logging, "logging must not be null");
        Objects.requireNonNull(privacy, "privacy must not be null");
        Objects.requireNonNull(blacklist, "blacklist must not be null");
        Objects.requireNonNull(notifications, "notifications must not be null");
        Objects.requireNonNull(storage, "storage must not be null");
        Objects.requireNonNull(archive, "archive must not be null");
    }

    /**
     * Create a config with all defaults.
     *
     * @return default configuration
     */
    public static RalneVexConfig defaults() {
        // Delegates to each section's own defaults(), so a default changed there changes the
        // aggregate too.
        return new RalneVexConfig(
                LoggingConfig.defaults(),
                PrivacyConfig.defaults(),
                BlacklistConfig.defaults(),
                NotificationConfig.defaults(),
                StorageConfig.defaults(),
                ArchiveConfig.defaults(),
                true  // metricsEnabled default
        );
    }

    /**
     * Create a builder for RalneVexConfig.
     *
     * @return a new builder instance
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Builder for creating RalneVexConfig instances.
     */
    public static class Builder {
        /**
         * Each builder eagerly creates all six default sections, so any section left unset comes
         * out equal to its defaults().
         */
        private LoggingConfig logging = LoggingConfig.defaults();
        private PrivacyConfig privacy = PrivacyConfig.defaults();
        private BlacklistConfig blacklist = BlacklistConfig.defaults();
        private NotificationConfig notifications = NotificationConfig.defaults();
        private StorageConfig storage = StorageConfig.defaults();
        private ArchiveConfig archive = ArchiveConfig.defaults();
        private boolean metricsEnabled = true;

        private Builder() {
        }

        /**
         * Setters accept null without checking; the NullPointerException surfaces only at build().
         */
        public Builder logging(LoggingConfig logging) {
            this.logging = logging;
            return this;
        }

        public Builder privacy(PrivacyConfig privacy) {
            this.privacy = privacy;
            return this;
        }

        public Builder blacklist(BlacklistConfig blacklist) {
            this.blacklist = blacklist;
            return this;
        }

        public Builder notifications(NotificationConfig notifications) {
            this.notifications = notifications;
            return this;
        }

        public Builder storage(StorageConfig storage) {
            this.storage = storage;
            return this;
        }

        public Builder archive(ArchiveConfig archive) {
            this.archive = archive;
            return this;
        }

        public Builder metricsEnabled(boolean metricsEnabled) {
            this.metricsEnabled = metricsEnabled;
            return this;
        }

        /**
         * Section records are shared, not copied; the blacklist and notification sections already
         * hold immutable list copies.
         */
        public RalneVexConfig build() {
            return new RalneVexConfig(logging, privacy, blacklist, notifications, storage, archive, metricsEnabled);
        }
    }
}
