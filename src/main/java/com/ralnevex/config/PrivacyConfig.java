package com.ralnevex.config;

import com.ralnevex.domain.IpAnonymizer;

import java.util.Objects;

/**
 * Privacy configuration for IP logging behavior.
 *
 * @param ipLoggingMode IP logging mode (e.g. disabled, hashed, truncated)
 * @param saltRotationHours Hours between salt rotations
 */
public record PrivacyConfig(
        IpAnonymizer.Mode ipLoggingMode,
        int saltRotationHours
) {
    /**
     * Default salt rotation period in hours.
     */
    public static final int DEFAULT_SALT_ROTATION_HOURS = 24;

    /**
     * Mode must be non-null. Zero rotation hours passes; only negative values throw.
     */
    public PrivacyConfig {
        Objects.requireNonNull(ipLoggingMode, "ipLoggingMode must not be null");
        if (saltRotationHours < 0) {
            throw new IllegalArgumentException("salt rotation hours must be non-negative");
        }
    }

    /**
     * Create a config with default settings (IP logging disabled).
     *
     * @return default privacy configuration
     */
    public static PrivacyConfig defaults() {
        return new PrivacyConfig(IpAnonymizer.Mode.DISABLED, DEFAULT_SALT_ROTATION_HOURS);
    }

    /**
     * Create a config from a mode string.
     *
     * @param modeString the mode string (e.g. disabled, hashed, truncated)
     * @return the privacy configuration
     */
    public static PrivacyConfig fromModeString(String modeString) {
        // Always uses the default 24-hour rotation; a different period needs the builder.
        IpAnonymizer.Mode mode = IpAnonymizer.Mode.fromString(modeString);
        return new PrivacyConfig(mode, DEFAULT_SALT_ROTATION_HOURS);
    }

    /**
     * Create a builder for PrivacyConfig.
     *
     * @return a new builder instance
     */
    public static Builder builder() {
        return new Builder();
    }

    /**
     * Check if IP logging is enabled.
     *
     * @return true if IP logging is enabled in any mode
     */
    public boolean isIpLoggingEnabled() {
        // Any mode other than DISABLED counts as logging, whether or not it anonymizes.
        return ipLoggingMode != IpAnonymizer.Mode.DISABLED;
    }

    /**
     * Check if IP is anonymized (hashed or truncated).
     *
     * @return true if the IP is anonymized before storage
     */
    public boolean isIpAnonymized() {
        // The anonymizing modes are listed by name, so a new Mode constant counts as logging but
        // not anonymized until it is added here.
        return ipLoggingMode == IpAnonymizer.Mode.TRUNCATED ||
               ipLoggingMode == IpAnonymizer.Mode.HASHED;
    }

    /**
     * Builder for creating PrivacyConfig instances.
     */
    public static class Builder {
        /**
         * IP logging stays off unless the builder is given a mode.
         */
        private IpAnonymizer.Mode ipLoggingMode = IpAnonymizer.Mode.DISABLED;
        private int saltRotationHours = DEFAULT_SALT_ROTATION_HOURS;

        private Builder() {
        }

        public Builder ipLoggingMode(IpAnonymizer.Mode ipLoggingMode) {
            this.ipLoggingMode = ipLoggingMode;
            return this;
        }

        public Builder saltRotationHours(int saltRotationHours) {
            this.saltRotationHours = saltRotationHours;
            return this;
        }

        public PrivacyConfig build() {
            return new PrivacyConfig(ipLoggingMode, saltRotationHours);
        }
    }
}
