package com.ralnevex.domain;

import com.ralnevex.config.PrivacyConfig;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.Instant;
import java.util.HexFormat;
import java.util.Locale;

/**
 * Turns a player's IP address into what privacy.ip-logging allows to be stored.
 */
public class IpAnonymizer {

    /**
     * Hex characters kept of the SHA-256 digest, within the 45 characters of the SQL ip column.
     */
    private static final int HASH_LENGTH = 40;

    /** IPv6 keeps its first three groups (six bytes) when truncated. */
    private static final int IPV6_KEPT_BYTES = 6;

    /**
     * How IP addresses are stored.
     */
    public enum Mode {
        /** No IP is stored. */
        DISABLED,
        /** The address is stored as it is. */
        FULL,
        /** IPv4 loses its last octet, IPv6 all but its first three groups. */
        TRUNCATED,
        /** A salted SHA-256 of the address; the salt is renewed every saltRotationHours. */
        HASHED;

        /**
         * Parses a mode ignoring case; null, empty and unknown names give DISABLED.
         */
        public static Mode fromString(String value) {
            if (value == null || value.isBlank()) {
                return DISABLED;
            }
            try {
                return valueOf(value.trim().toUpperCase(Locale.ROOT));
            } catch (IllegalArgumentException e) {
                return DISABLED;
            }
        }
    }

    private final Mode mode;
    private final Duration saltRotation;
    private final SecureRandom random = new SecureRandom();
    private byte[] salt;
    private Instant saltCreated;

    public IpAnonymizer(PrivacyConfig config) {
        this.mode = config.ipLoggingMode();
        this.saltRotation = Duration.ofHours(config.saltRotationHours());
    }

    /**
     * @param ip a validated IPv4 or IPv6 address
     * @return what may be stored for it, or null when nothing may
     */
    public String anonymize(String ip) {
        return switch (mode) {
            case DISABLED -> null;
            case FULL -> ip;
            case TRUNCATED -> truncate(ip);
            case HASHED -> hash(ip);
        };
    }

    private String truncate(String ip) {
        try {
            byte[] bytes = InetAddress.getByName(ip).getAddress();
            int kept = bytes.length == 4 ? 3 : IPV6_KEPT_BYTES;
            for (int i = kept; i < bytes.length; i++) {
                bytes[i] = 0;
            }
            return InetAddress.getByAddress(bytes).getHostAddress();
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException("Not an IP address: " + ip, e);
        }
    }

    private String hash(String ip) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(currentSalt());
            byte[] hash = digest.digest(ip.getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(hash).substring(0, HASH_LENGTH);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 is not available", e);
        }
    }

    /**
     * The salt of the current period; a rotation of 0 hours keeps one salt for the process.
     */
    private synchronized byte[] currentSalt() {
        Instant now = Instant.now();
        boolean expired = !saltRotation.isZero()
                && saltCreated != null
                && !now.isBefore(saltCreated.plus(saltRotation));
        if (salt == null || expired) {
            salt = new byte[16];
            random.nextBytes(salt);
            saltCreated = now;
        }
        return salt;
    }
}
