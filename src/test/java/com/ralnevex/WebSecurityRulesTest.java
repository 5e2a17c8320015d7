/*
 * Checks that JwtAuthHandler accepts tokens it issued and rejects altered, re-headered, unsigned,
 * truncated, malformed, null and foreign tokens, all with one shared error. It also checks that
 * the handler refuses unsafe usernames and a zero lifetime, and that RateLimiter gives each client
 * its own budget in a sliding window.
 */
package com.ralnevex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralnevex.web.auth.AuthResult;
import com.ralnevex.web.auth.JwtAuthHandler;
import com.ralnevex.web.middleware.RateLimiter;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;

import org.junit.jupiter.api.Test;

class WebSecurityRulesTest {

    private static final String SECRET = "0123456789abcdef0123456789abcdef";

    private final JwtAuthHandler handler = new JwtAuthHandler(SECRET, "RalneVex", true);

    @Test
    void acceptsOwnTokenAndRejectsForgedOnes() {
        String token = handler.generateToken("admin", 60);
        AuthResult valid = handler.validateToken(token);
        assertTrue(valid.valid());
        assertEquals("admin", valid.username());

        // split takes a regex, so the dot is escaped; the three parts are header, payload and
        // signature, each in Base64url.
        String[] parts = token.split("\\.");
        String payload = decode(parts[1]);
        String otherAlgorithm = encode("{\"alg\":\"HS256\",\"typ\":\"JWT\"}");
        String noAlgorithm = encode("{\"alg\":\"none\",\"typ\":\"JWT\"}");
        // Only the subject changes while the issued header and signature are kept, so only the
        // signature check can catch it.
        String tampered = encode(payload.replace("\"sub\":\"admin\"", "\"sub\":\"root\""));

        assertRejected(parts[0] + "." + tampered + "." + parts[2]);
        // Payload and signature are the handler's own, so the test expects a swapped header alone
        // to make the token fail.
        assertRejected(otherAlgorithm + "." + parts[1] + "." + parts[2]);
        // The trailing dot keeps an empty third part, the shape of an unsigned token whose alg is
        // none.
        assertRejected(noAlgorithm + "." + parts[1] + ".");
        assertRejected(parts[0] + "." + parts[1]);
        assertRejected("not-a-token");
        assertRejected(null);
        // Same secret but another issuer, then same issuer but a key with each '0' turned to '1';
        // both must fail against the shared handler.
        assertRejected(new JwtAuthHandler(SECRET, "Other", true).generateToken("admin", 60));
        assertRejected(new JwtAuthHandler(SECRET.replace('0', '1'), "RalneVex", true).generateToken("admin", 60));
    }

    @Test
    void refusesUnsafeUsernamesAndLifetimes() {
        // The name holds a double quote and a closing brace, the characters that end a JSON string
        // and object, so it must be refused.
        assertThrows(IllegalArgumentException.class, () -> handler.generateToken("admin\"}", 60));
        assertThrows(IllegalArgumentException.class, () -> handler.generateToken("admin", 0));
    }

    @Test
    void rateLimiterCountsEachClientWithinItsWindow() throws Exception {
        // Two allowed requests per 300 ms window, counted separately for each client key.
        RateLimiter limiter = new RateLimiter(2, Duration.ofMillis(300));
        assertTrue(limiter.isAllowed("a"));
        assertTrue(limiter.isAllowed("a"));
        assertFalse(limiter.isAllowed("a"));
        assertTrue(limiter.isAllowed("b"), "clients have separate budgets");
        assertEquals(0, limiter.getRemainingRequests("a"));
        // 350 ms is past the 300 ms window, so a's two earlier requests no longer count against
        // it.
        Thread.sleep(350);
        assertTrue(limiter.isAllowed("a"), "the window slides");
    }

    private void assertRejected(String token) {
        AuthResult result = handler.validateToken(token);
        assertFalse(result.valid());
        // Every cause yields the same message, so a caller cannot tell which check failed.
        assertEquals("Authentication failed", result.error());
    }

    private static String encode(String json) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(json.getBytes(StandardCharsets.UTF_8));
    }

    private static String decode(String part) {
        return new String(Base64.getUrlDecoder().decode(part), StandardCharsets.UTF_8);
    }
}
