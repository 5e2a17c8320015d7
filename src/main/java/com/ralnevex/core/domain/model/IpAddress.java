package com.ralnevex.core.domain.model;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Locale;
import java.util.Objects;
import java.util.Optional;

/**
 * Value Object representing an IP address.
 *
 * <p>This value object encapsulates IP address validation and provides
 * convenience methods for checking address types (IPv4/IPv6, private/public).
 *
 */
public record IpAddress(String value) {

    /** Private IPv4 address ranges. */
    private static final String[] PRIVATE_PREFIXES = {
        "10.",           // 10.0.0.0/8
        "172.16.",       // 172.16.0.0/12 (partial)
        "172.17.",
        "172.18.",
        "172.19.",
        "172.20.",
        "172.21.",
        "172.22.",
        "172.23.",
        "172.24.",
        "172.25.",
        "172.26.",
        "172.27.",
        "172.28.",
        "172.29.",
        "172.30.",
        "172.31.",
        "192.168.",      // 192.168.0.0/16
        "127.",          // 127.0.0.0/8 (loopback)
    };

    /**
     * Compact constructor with validation.
     *
     * @param value the IP address string
     * @throws NullPointerException if value is null
     * @throws IllegalArgumentException if value is blank or has invalid format
     */
    public IpAddress {
        // Null is rejected before isBlank so null input gives NullPointerException rather than
        // IllegalArgumentException.
        Objects.requireNonNull(value, "IP address must not be null");
        if (value.isBlank()) {
            throw new IllegalArgumentException("IP address must not be blank");
        }
        // Every instance holds text that passed isValidIpAddress; the query methods below only
        // inspect that text.
        if (!isValidIpAddress(value)) {
            throw new IllegalArgumentException("Invalid IP address format: " + value);
        }
    }

    /**
     * Creates an IpAddress from the given string.
     *
     * @param ip the IP address string
     * @return a new IpAddress instance
     * @throws NullPointerException if ip is null
     * @throws IllegalArgumentException if ip is blank or has invalid format
     */
    public static IpAddress of(String ip) {
        return new IpAddress(ip);
    }

    /**
     * Creates an IpAddress if the given string is a valid IP address.
     *
     * @param ip the IP address string (may be null)
     * @return an Optional containing the IpAddress, or empty if invalid/null
     */
    public static Optional<IpAddress> ofNullable(String ip) {
        if (ip == null || ip.isBlank()) {
            return Optional.empty();
        }
        try {
            // Only IllegalArgumentException becomes empty; null and blank input never reach the
            // constructor.
            return Optional.of(new IpAddress(ip));
        } catch (IllegalArgumentException e) {
            return Optional.empty();
        }
    }

    /**
     * Checks if this is a private/internal IP address.
     *
     * @return true if the address is in a private range
     */
    public boolean isPrivate() {
        for (String prefix : PRIVATE_PREFIXES) {
            if (value.startsWith(prefix)) {
                return true;
            }
        }
        // Check IPv6 private ranges
        // fc00::/7 - Unique local addresses
        // fe80::/10 - Link-local addresses
        String lower = value.toLowerCase(Locale.ROOT);
        if (lower.startsWith("fc") || lower.startsWith("fd")) {
            return true;
        }
        if (lower.startsWith("fe80:")) {
            return true;
        }
        return false;
    }

    /**
     * Checks if this is a loopback address.
     *
     * @return true if the address is a loopback address
     */
    public boolean isLoopback() {
        // Compared as text, so for IPv6 only the exact string ::1 counts.
        return value.startsWith("127.") || value.equals("::1");
    }

    /**
     * Checks if this is an IPv4 address.
     *
     * @return true if the address is IPv4
     */
    public boolean isIpv4() {
        // If it contains dots and no colons, it's IPv4
        return value.contains(".") && !value.contains(":");
    }

    /**
     * Checks if this is an IPv6 address.
     *
     * @return true if the address is IPv6
     */
    public boolean isIpv6() {
        // IPv6 contains colons
        return value.contains(":");
    }

    @Override
    public String toString() {
        return value;
    }

    /**
     * Validates if the given string is a valid IP address (IPv4 or IPv6).
     *
     * @param ip the IP address string
     * @return true if the string is a valid IP address
     */
    private static boolean isValidIpAddress(String ip) {
        // Only literals reach getByName: a host name, which has no colon, would be looked up.
        if (!ip.contains(":") && !isValidIpv4(ip)) {
            return false;
        }
        try {
            // Use Java's built-in IP address parsing
            InetAddress addr = InetAddress.getByName(ip);
            
            // getByName can return an Inet4Address for an IPv4-mapped IPv6 literal, so the
            // original string decides which format check applies.
            if (addr instanceof Inet4Address) {
                // IPv4 - accept if original string had colons (IPv6-mapped IPv4)
                if (ip.contains(":")) {
                    // Input in the ::ffff: mapped form skips the dotted-quad check, and isIpv6
                    // reports true for it because it contains colons.
                    return true;
                }
                // Also verify it looks like IPv4 format (4 parts separated by dots)
                return isValidIpv4(ip);
            } else if (addr instanceof Inet6Address) {
                // It's IPv6 - Java accepted it
                return true;
            }
            return true; // Other address types
        } catch (UnknownHostException e) {
            // Any string the parser rejects counts as invalid, so the constructor throws
            // IllegalArgumentException.
            return false;
        }
    }

    /**
     * Validates if the given string is a valid IPv4 address format.
     * Checks that it has exactly 4 octets and each octet is 0-255.
     */
    private static boolean isValidIpv4(String ip) {
        String[] parts = ip.split("\\.");
        if (parts.length != 4) {
            return false;
        }
        for (String part : parts) {
            try {
                // parseInt rejects empty parts, so "1..2.3" fails here.
                int value = Integer.parseInt(part);
                if (value < 0 || value > 255) {
                    return false;
                }
                // Reject leading zeros (strict IPv4 format)
                if (part.length() > 1 && part.startsWith("0")) {
                    return false;
                }
            } catch (NumberFormatException e) {
                return false;
            }
        }
        return true;
    }
}
