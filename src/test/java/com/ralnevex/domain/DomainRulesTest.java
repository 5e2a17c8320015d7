/*
 * Checks the domain rules under default or built configs: command blacklist matching, the IP
 * storage modes and their parsing, and IpAddress taking only literals. It also checks which
 * entries NotificationChecker flags and with what result. The host-name case depends on
 * TestResolverProvider resolving one test name to ::1.
 */
package com.ralnevex.domain;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralnevex.api.LogEntry;
import com.ralnevex.api.LogType;
import com.ralnevex.config.BlacklistConfig;
import com.ralnevex.config.NotificationConfig;
import com.ralnevex.config.PrivacyConfig;
import com.ralnevex.core.domain.model.IpAddress;
import com.ralnevex.domain.IpAnonymizer.Mode;

import java.time.Instant;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import org.junit.jupiter.api.Test;

class DomainRulesTest {

    @Test
    void blacklistMatchesWholeLabelIgnoringCase() {
        CommandBlacklist blacklist = new CommandBlacklist(BlacklistConfig.defaults());
        // "/l" is hidden while "/lx" and "/lobby" are logged, so the whole first word must equal a
        // listed label, in any case.
        for (String hidden : List.of("/login secret", "/LOGIN secret", "/register a b", "/logout", "/l")) {
            assertTrue(blacklist.isBlacklisted(hidden), hidden);
        }
        // "/helpme" is logged, so a label is not matched by prefix.
        for (String logged : List.of("/spawn home", "/lobby", "/helpme", "/lx")) {
            assertFalse(blacklist.isBlacklisted(logged), logged);
        }
    }

    @Test
    void ipModesStoreWhatPrivacyAllows() {
        // DISABLED stores no address at all.
        assertNull(anonymizer(Mode.DISABLED).anonymize("203.0.113.42"));
        assertEquals("203.0.113.42", anonymizer(Mode.FULL).anonymize("203.0.113.42"));
        IpAnonymizer truncated = anonymizer(Mode.TRUNCATED);
        // IPv4 keeps three octets and zeroes the last. IPv6 keeps the first three groups, zeroes
        // the other five and prints them uncompressed.
        assertEquals("203.0.113.0", truncated.anonymize("203.0.113.42"));
        assertEquals("2001:db8:85a3:0:0:0:0:0", truncated.anonymize("2001:db8:85a3:8d3:1319:8a2e:370:7348"));

        IpAnonymizer hashed = anonymizer(Mode.HASHED);
        String hash = hashed.anonymize("203.0.113.42");
        assertEquals(hash, hashed.anonymize("203.0.113.42"), "one address hashes alike within a period");
        assertNotEquals(hash, hashed.anonymize("203.0.113.43"));
        // A second HASHED anonymizer gives another hash for the same address, so the hash depends
        // on each instance's salt.
        assertNotEquals(hash, anonymizer(Mode.HASHED).anonymize("203.0.113.42"), "the salt is random");
        assertTrue(hash.matches("[0-9a-f]{1,45}"), hash);
    }

    @Test
    void ipAddressTakesLiteralsOnly() {
        assertTrue(IpAddress.ofNullable("203.0.113.42").isPresent());
        assertTrue(IpAddress.ofNullable("2001:db8::1").isPresent());
        // The test resolver maps this name to ::1, so a lookup would have produced an address; the
        // empty result shows none is made.
        assertTrue(IpAddress.ofNullable(TestResolverProvider.IPV6_NAME).isEmpty(), "a host name is not looked up");
    }

    @Test
    void ipModeParsingFallsBackToDisabled() {
        assertEquals(Mode.HASHED, Mode.fromString("hashed"));
        assertEquals(Mode.TRUNCATED, Mode.fromString("Truncated"));
        // Parsing ignores case, and unknown, empty and null text all fall back to DISABLED, which
        // stores nothing.
        assertEquals(Mode.DISABLED, Mode.fromString("nope"));
        assertEquals(Mode.DISABLED, Mode.fromString(""));
        assertEquals(Mode.DISABLED, Mode.fromString(null));
    }

    @Test
    void checkerFindsKeywordsInChatAndTriggersAtCommandStart() {
        NotificationChecker checker = new NotificationChecker(NotificationConfig.defaults());
        // Chat is searched for keywords anywhere, ignoring case, and the result carries the
        // matched keywords in lowercase.
        assertEquals(Optional.of(new NotificationChecker.Result(NotificationChecker.Type.KEYWORD, Set.of("hack", "cheat"))),
                checker.check(entry(LogType.CHAT, "I HACK and cheat")));
        // A command matches a trigger by its label, ignoring case, and the trigger is reported in
        // lowercase.
        assertEquals(Optional.of(new NotificationChecker.Result(NotificationChecker.Type.COMMAND, Set.of("/gamemode"))),
                checker.check(entry(LogType.COMMAND, "/GameMode creative")));
        // A keyword inside a command is not flagged, and /say is not a trigger.
        assertEquals(Optional.empty(), checker.check(entry(LogType.COMMAND, "/say hack")));
        assertEquals(Optional.empty(), checker.check(entry(LogType.CHAT, "hello")));
        // Login entries are not searched for keywords.
        assertEquals(Optional.empty(), checker.check(entry(LogType.LOGIN, "hack joined the server")));
    }

    private static IpAnonymizer anonymizer(Mode mode) {
        return new IpAnonymizer(PrivacyConfig.builder().ipLoggingMode(mode).build());
    }

    private static LogEntry entry(LogType type, String content) {
        return new LogEntry(type, UUID.randomUUID(), "Steve", content, "world", 0, 64, 0, null, Instant.now());
    }
}
