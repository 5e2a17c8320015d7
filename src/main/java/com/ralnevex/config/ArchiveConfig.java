package com.ralnevex.config;

import java.util.Objects;

/**
 * Log archive and auto-cleanup configuration.
 *
 * @param autoArchiveDays Days before logs are automatically archived or deleted (0 = disabled)
 * @param format Archive file format
 * @param deleteAfterArchive Whether to delete logs after archiving
 */
public record ArchiveConfig(
        int autoArchiveDays,
        ArchiveFormat format,
        boolean deleteAfterArchive
) {
    /** Default auto-archive days threshold (30 days). */
    public static final int DEFAULT_AUTO_ARCHIVE_DAYS = 30;

    /**
     * Archive file format options.
     */
    public enum ArchiveFormat {
        ZIP(".zip"),
        GZIP(".gz");

        /**
         * Stored with its leading dot, e.g. ".zip".
         */
        private final String extension;

        ArchiveFormat(String extension) {
            this.extension = extension;
        }

        public String getExtension() {
            return extension;
        }

        /**
         * Parse archive format from string (case-insensitive).
         *
         * @param value the string value (e.g., "zip", "gzip")
         * @return the archive format, or ZIP if not recognized
         */
        public static ArchiveFormat fromString(String value) {
            // Null and empty input fall back to ZIP instead of failing, so a missing setting
            // yields the default format.
            if (value == null || value.isEmpty()) {
                return ZIP;
            }
            try {
                // Matches constant names, not extensions: "gzip" or "Gzip" gives GZIP, but "gz"
                // falls through to ZIP.
                return valueOf(value.toUpperCase());
            } catch (IllegalArgumentException e) {
                return ZIP;
            }
        }
    }

    /**
     * Zero passes validation and means archiving is off (see isArchivingEnabled); only negative
     * day counts throw.
     */
    public ArchiveConfig {
        if (autoArchiveDays < 0) {
            throw new IllegalArgumentException("autoArchiveDays must be non-negative");
        }
        Objects.requireNonNull(format, "format must not be null");
    }

    /**
     * Create a config with default settings (30 days, ZIP format, deletes after archive).
     *
     * @return default archive configuration
     */
    public static ArchiveConfig defaults() {
        return new ArchiveConfig(DEFAULT_AUTO_ARCHIVE_DAYS, ArchiveFormat.ZIP, true);
    }

    /**
     * Create a builder for ArchiveConfig.
     *
     * @return a new builder instance
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Check if automatic archive is enabled.
     *
     * @return true if auto archive is enabled
     */
    public boolean isArchivingEnabled() {
        return autoArchiveDays > 0;
    }

    /**
     * Builder for creating ArchiveConfig instances.
     */
    public static class Builder {
        /**
         * Builder defaults mirror defaults(); nothing is validated until build() calls the record
         * constructor.
         */
        private int autoArchiveDays = DEFAULT_AUTO_ARCHIVE_DAYS;
        private ArchiveFormat format = ArchiveFormat.ZIP;
        private boolean deleteAfterArchive = true;

        private Builder() {
        }

        public Builder autoArchiveDays(int autoArchiveDays) {
            this.autoArchiveDays = autoArchiveDays;
            return this;
        }

        public Builder format(ArchiveFormat format) {
            this.format = format;
            return this;
        }

        public Builder deleteAfterArchive(boolean deleteAfterArchive) {
            this.deleteAfterArchive = deleteAfterArchive;
            return this;
        }

        public ArchiveConfig build() {
            return new ArchiveConfig(autoArchiveDays, format, deleteAfterArchive);
        }
    }
}
