package com.ralnevex.web.auth;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.Arrays;
import java.util.Base64;
import java.util.Objects;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Secure implementation of JWT authentication handler.
 * 
 * <p>This implementation provides defense-in-depth security measures to prevent
 * JWT forgery attacks:</p>
 * <ul>
 *   <li>HS512 (HMAC-SHA512) signing with automatic header validation</li>
 *   <li>HKDF key derivation for enhanced secret material handling (RFC 5869)</li>
 *   <li>Constant-time signature comparison to prevent timing attacks</li>
 *   <li>JWT ID (jti) claim for token revocation capability</li>
 *   <li>Comprehensive claim validation (iss, aud, exp, iat, nbf, sub, jti)</li>
 *   <li>Configurable clock skew tolerance for distributed systems</li>
 *   <li>Input size limits to prevent DoS attacks</li>
 *   <li>Generic error messages to prevent information leakage</li>
 * </ul>
 * 
 * <p><b>Payload Encryption Note:</b> This implementation provides integrity and authenticity
 * guarantees through HMAC-SHA512 signing. Claim data is not encrypted; its confidentiality
 * depends on the transport layer (TLS/HTTPS).
 * </p>
 */
public class JwtAuthHandler implements AuthHandler {
    
    private static final Logger LOGGER = Logger.getLogger(JwtAuthHandler.class.getName());
    
    // JWT algorithm - automatically validated in header
    private static final String HMAC_ALGORITHM = "HmacSHA512";
    private static final String HKDF_ALGORITHM = "HmacSHA256";
    
    // Key derivation constants
    private static final int DERIVED_KEY_LENGTH = 64; // 512 bits for HS512
    private static final int MIN_SECRET_LENGTH = 32;  // Minimum 256-bit secret
    
    // Security limits
    private static final int MAX_TOKEN_LENGTH = 8192;      // Prevent DoS via large tokens
    private static final int MAX_CLAIM_LENGTH = 256;       // Maximum length for string claims
    private static final long DEFAULT_CLOCK_SKEW_SECONDS = 60; // 60 second tolerance
    private static final int JTI_BYTES = 16;               // 128-bit for unique token ID
    
    // Expected JWT header - pre-encoded at initialization
    // This prevents accepting tokens with different headers (e.g., "none" algorithm)
    private static final String EXPECTED_HEADER_JSON = "{\"alg\":\"HS512\",\"typ\":\"JWT\"}";
    /**
     * Generated tokens always carry exactly this encoded header, so they take the fast path in
     * verifyHeader.
     */
    private static final String JWT_HEADER = base64UrlEncode(EXPECTED_HEADER_JSON);
    
    // HKDF salt and info parameters for domain separation
    private static final byte[] HKDF_SALT = "RalneVex-JWT-Salt-v1".getBytes(StandardCharsets.UTF_8);
    private static final byte[] HKDF_INFO = "jwt-signing-key".getBytes(StandardCharsets.UTF_8);
    
    // Generic error messages to prevent information leakage
    private static final String GENERIC_AUTH_ERROR = "Authentication failed";
    
    /**
     * Holds the 64-byte key derived from the secret. The raw secret is not kept.
     */
    private final byte[] derivedKey;
    private final String issuer;
    private final String audience;
    private final boolean enabled;
    private final long clockSkewSeconds;
    private final TokenRevocationChecker revocationChecker;
    private final SecureRandom secureRandom;
    private final Gson gson;
    
    /**
     * Creates a new JwtAuthHandler with the specified configuration.
     * 
     * @param secret the signing secret (minimum 32 characters / 256 bits)
     * @param issuer the expected token issuer
     * @param audience the expected token audience (can be null to use issuer)
     * @param enabled whether authentication is enabled
     * @param clockSkewSeconds allowed clock skew in seconds (0 or less for default 60s)
     * @param revocationChecker checker for revoked tokens (null for no revocation support)
     * @throws IllegalArgumentException if secret is too short
     */
    public JwtAuthHandler(String secret, String issuer, String audience, 
                          boolean enabled, long clockSkewSeconds, 
                          TokenRevocationChecker revocationChecker) {
        
        Objects.requireNonNull(secret, "secret must not be null");
        Objects.requireNonNull(issuer, "issuer must not be null");
        
        // The minimum counts characters, not UTF-8 bytes, and is enforced before key derivation.
        if (secret.length() < MIN_SECRET_LENGTH) {
            throw new IllegalArgumentException(
                "Secret must be at least " + MIN_SECRET_LENGTH + " characters for security");
        }
        
        // Derive key using HKDF for enhanced security
        this.derivedKey = deriveKey(secret.getBytes(StandardCharsets.UTF_8));
        this.issuer = issuer;
        // A null audience falls back to the issuer, so tokens then carry aud equal to iss.
        this.audience = audience != null ? audience : issuer;
        this.enabled = enabled;
        // Zero or negative skew falls back to 60 seconds.
        this.clockSkewSeconds = clockSkewSeconds > 0 ? clockSkewSeconds : DEFAULT_CLOCK_SKEW_SECONDS;
        // Null becomes ALLOW_ALL, so the revocation check never needs a null test.
        this.revocationChecker = revocationChecker != null ? revocationChecker : TokenRevocationChecker.ALLOW_ALL;
        this.secureRandom = new SecureRandom();
        this.gson = new Gson();
    }
    
    /**
     * Creates a new JwtAuthHandler with minimal configuration.
     * Uses default values for clock skew and no revocation checking.
     * 
     * @param secret the signing secret (minimum 32 characters)
     * @param issuer the expected token issuer
     * @param enabled whether authentication is enabled
     */
    public JwtAuthHandler(String secret, String issuer, boolean enabled) {
        // This form uses the issuer as audience and does no revocation checking.
        this(secret, issuer, issuer, enabled, DEFAULT_CLOCK_SKEW_SECONDS, null);
    }
    
    @Override
    public String generateToken(String username, long expirationSeconds) {
        validateUsername(username);
        
        if (expirationSeconds <= 0) {
            throw new IllegalArgumentException("Expiration must be positive");
        }
        
        long now = Instant.now().getEpochSecond();
        String jti = generateJti();
        
        // Build JWT payload
        JsonObject payload = new JsonObject();
        payload.addProperty("sub", username);
        payload.addProperty("iss", issuer);
        payload.addProperty("aud", audience);
        payload.addProperty("iat", now);
        payload.addProperty("nbf", now);
        // With now 1000 and expirationSeconds 3600, exp is 4600. iat and nbf both equal now.
        payload.addProperty("exp", now + expirationSeconds);
        payload.addProperty("jti", jti);
        
        String encodedPayload = base64UrlEncode(gson.toJson(payload));
        String dataToSign = JWT_HEADER + "." + encodedPayload;
        String signature = sign(dataToSign);
        
        return dataToSign + "." + signature;
    }
    
    @Override
    public AuthResult validateToken(String token) {
        // Null and empty check
        if (token == null || token.isEmpty()) {
            logSecurityEvent("Token validation failed: null or empty token");
            return AuthResult.failure(GENERIC_AUTH_ERROR);
        }
        
        // DoS protection: limit token size before processing
        if (token.length() > MAX_TOKEN_LENGTH) {
            logSecurityEvent("Token validation failed: exceeds maximum length");
            return AuthResult.failure(GENERIC_AUTH_ERROR);
        }
        
        // Parse token structure - using limit=-1 to preserve trailing empty strings
        String[] parts = token.split("\\.", -1);
        // With the -1 limit, "h.p." yields three parts with an empty signature, which then fails
        // comparison. "h.p.c.d" yields four parts and is rejected here.
        if (parts.length != 3) {
            logSecurityEvent("Token validation failed: malformed structure");
            return AuthResult.failure(GENERIC_AUTH_ERROR);
        }
        
        String header = parts[0];
        String payload = parts[1];
        String signature = parts[2];
        
        // Validate header matches expected algorithm (prevents algorithm confusion attacks)
        if (!verifyHeader(header)) {
            logSecurityEvent("Token validation failed: invalid header/algorithm");
            return AuthResult.failure(GENERIC_AUTH_ERROR);
        }
        
        // Verify signature using constant-time comparison
        String expectedSignature = sign(header + "." + payload);
        // The signature is checked before the payload is decoded, so claims are never parsed from
        // a payload this key did not sign. It is recomputed over the header and payload text
        // exactly as received.
        if (!constantTimeEquals(signature, expectedSignature)) {
            logSecurityEvent("Token validation failed: invalid signature");
            return AuthResult.failure(GENERIC_AUTH_ERROR);
        }
        
        // Decode and validate payload claims
        try {
            String decodedPayload = base64UrlDecode(payload);
            
            // DoS protection: limit decoded payload size
            if (decodedPayload.length() > MAX_TOKEN_LENGTH) {
                logSecurityEvent("Token validation failed: payload too large");
                return AuthResult.failure(GENERIC_AUTH_ERROR);
            }
            
            // getAsJsonObject throws for a non-object payload such as an array. The generic catch
            // below turns that into a failure.
            JsonObject claims = JsonParser.parseString(decodedPayload).getAsJsonObject();
            return validateClaims(claims);
            
        } catch (IllegalArgumentException e) {
            logSecurityEvent("Token validation failed: base64 decode error");
            return AuthResult.failure(GENERIC_AUTH_ERROR);
        } catch (JsonSyntaxException e) {
            logSecurityEvent("Token validation failed: JSON parse error");
            return AuthResult.failure(GENERIC_AUTH_ERROR);
        } catch (Exception e) {
            logSecurityEvent("Token validation failed: unexpected error - " + e.getClass().getSimpleName());
            return AuthResult.failure(GENERIC_AUTH_ERROR);
        }
    }
    
    @Override
    public boolean isEnabled() {
        return enabled;
    }
    
    /**
     * Validates all claims in the JWT payload.
     * 
     * @param claims the JWT claims object
     * @return the authentication result
     */
    private AuthResult validateClaims(JsonObject claims) {
        // One timestamp serves every time check, so the checks agree with each other.
        long now = Instant.now().getEpochSecond();
        
        // Validate JWT ID (jti) for revocation check
        if (!claims.has("jti")) {
            logSecurityEvent("Token validation failed: missing jti claim");
            return AuthResult.failure(GENERIC_AUTH_ERROR);
        }
        String jti = getStringClaim(claims, "jti");
        if (jti == null) {
            logSecurityEvent("Token validation failed: invalid jti claim");
            return AuthResult.failure(GENERIC_AUTH_ERROR);
        }
        // Revocation is checked before expiry, so a revoked jti fails whatever its time claims
        // say.
        if (revocationChecker.isRevoked(jti)) {
            logSecurityEvent("Token validation failed: token revoked (jti=" + jti + ")");
            return AuthResult.failure(GENERIC_AUTH_ERROR);
        }
        
        // Validate expiration (with clock skew tolerance)
        if (!claims.has("exp")) {
            logSecurityEvent("Token validation failed: missing exp claim");
            return AuthResult.failure(GENERIC_AUTH_ERROR);
        }
        // A non-numeric exp throws here, and validateToken turns that into a failure result.
        long exp = claims.get("exp").getAsLong();
        // Skew extends the lifetime. With exp 4600 and skew 60, the token is accepted up to now =
        // 4660.
        if (now > exp + clockSkewSeconds) {
            logSecurityEvent("Token validation failed: expired");
            return AuthResult.failure(GENERIC_AUTH_ERROR);
        }
        
        // Validate not-before (nbf) if present
        if (claims.has("nbf")) {
            long nbf = claims.get("nbf").getAsLong();
            // nbf is optional. When present, the token is accepted from nbf minus the skew.
            if (now < nbf - clockSkewSeconds) {
                logSecurityEvent("Token validation failed: not yet valid (nbf)");
                return AuthResult.failure(GENERIC_AUTH_ERROR);
            }
        }
        
        // Validate issued-at (iat) if present - prevent tokens from the future
        if (claims.has("iat")) {
            // iat is optional. A value more than the skew ahead of now is rejected.
            long iat = claims.get("iat").getAsLong();
            // Allow some clock skew for iat validation
            if (iat > now + clockSkewSeconds) {
                logSecurityEvent("Token validation failed: issued in future (clock manipulation?)");
                return AuthResult.failure(GENERIC_AUTH_ERROR);
            }
        }
        
        // Validate issuer
        String tokenIssuer = getStringClaim(claims, "iss");
        // A missing, JSON null or over-length iss comes back null. equals(null) is false, so such
        // a token is rejected.
        if (!issuer.equals(tokenIssuer)) {
            logSecurityEvent("Token validation failed: invalid issuer");
            return AuthResult.failure(GENERIC_AUTH_ERROR);
        }
        
        // Validate audience
        String tokenAudience = getStringClaim(claims, "aud");
        // The same applies to aud. It must equal the configured audience, which defaults to the
        // issuer.
        if (!audience.equals(tokenAudience)) {
            logSecurityEvent("Token validation failed: invalid audience");
            return AuthResult.failure(GENERIC_AUTH_ERROR);
        }
        
        // Validate subject (username) exists
        String username = getStringClaim(claims, "sub");
        if (username == null || username.isEmpty()) {
            logSecurityEvent("Token validation failed: missing or empty subject");
            return AuthResult.failure(GENERIC_AUTH_ERROR);
        }
        
        return AuthResult.success(username, jti);
    }
    
    /**
     * Safely retrieves a string claim with length validation.
     */
    private String getStringClaim(JsonObject claims, String name) {
        // Returns null for a missing claim, a JSON null, a value over 256 characters, or one that
        // cannot be read as a string. Callers treat null as invalid.
        if (!claims.has(name) || claims.get(name).isJsonNull()) {
            return null;
        }
        try {
            String value = claims.get(name).getAsString();
            if (value.length() > MAX_CLAIM_LENGTH) {
                logSecurityEvent("Claim '" + name + "' exceeds maximum length");
                return null;
            }
            return value;
        } catch (Exception e) {
            return null;
        }
    }
    
    /**
     * Validates username format and length.
     */
    private void validateUsername(String username) {
        // Usernames are 1 to 256 characters of ASCII letters, digits, dot, underscore or hyphen
        // only.
        if (username == null || username.isEmpty()) {
            throw new IllegalArgumentException("Username must not be null or empty");
        }
        if (username.length() > MAX_CLAIM_LENGTH) {
            throw new IllegalArgumentException("Username exceeds maximum length");
        }
        // Prevent injection attacks - only allow safe characters
        if (!username.matches("^[a-zA-Z0-9._-]+$")) {
            throw new IllegalArgumentException("Username contains invalid characters");
        }
    }
    
    /**
     * Verifies the JWT header matches expected algorithm.
     * This prevents algorithm confusion attacks where an attacker
     * changes the algorithm to "none" or a weaker algorithm.
     * 
     * Uses pre-computed expected header for fast path, with JSON parsing
     * as fallback for validation.
     */
    private boolean verifyHeader(String encodedHeader) {
        // Fast path: check if it matches our pre-encoded header exactly
        if (JWT_HEADER.equals(encodedHeader)) {
            return true;
        }
        
        // Slow path: decode and validate header structure
        try {
            // Any other encoding of a header with alg "HS512" and typ "JWT" is accepted, for
            // example with reordered keys or extra fields, which are ignored. The signature still
            // covers the header text as sent.
            String decodedHeader = base64UrlDecode(encodedHeader);
            JsonObject headerJson = JsonParser.parseString(decodedHeader).getAsJsonObject();
            
            String alg = headerJson.has("alg") ? headerJson.get("alg").getAsString() : null;
            String typ = headerJson.has("typ") ? headerJson.get("typ").getAsString() : null;
            
            // Must be HS512 algorithm and JWT type
            return "HS512".equals(alg) && "JWT".equals(typ);
            
        } catch (Exception e) {
            // Bad base64, non-object JSON, or non-string alg or typ values all end here as a
            // rejection.
            return false;
        }
    }
    
    /**
     * Generates a cryptographically secure JWT ID (jti).
     */
    private String generateJti() {
        byte[] bytes = new byte[JTI_BYTES];
        // 16 random bytes encode to 22 base64url characters without padding.
        secureRandom.nextBytes(bytes);
        return base64UrlEncodeBytes(bytes);
    }
    
    /**
     * Signs the given data using HMAC-SHA512.
     */
    private String sign(String data) {
        try {
            // A fresh Mac per call avoids sharing Mac state across threads, since Mac instances
            // are not thread-safe.
            Mac mac = Mac.getInstance(HMAC_ALGORITHM);
            mac.init(new SecretKeySpec(derivedKey, HMAC_ALGORITHM));
            byte[] signature = mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
            // A 64-byte HMAC-SHA512 tag encodes to 86 characters without padding.
            return base64UrlEncodeBytes(signature);
        } catch (NoSuchAlgorithmException | InvalidKeyException e) {
            // This exception is unchecked, and sign runs outside the try in validateToken. It
            // therefore propagates to the caller instead of becoming a failure result.
            throw new SecurityException("Failed to sign JWT", e);
        }
    }
    
    /**
     * Derives a key using HKDF (RFC 5869).
     * This provides cryptographically stronger key material from the input secret.
     * 
     * @param inputKeyMaterial the original secret material
     * @return derived key of appropriate length for HS512
     */
    private static byte[] deriveKey(byte[] inputKeyMaterial) {
        try {
            // HKDF-Extract step
            Mac extractMac = Mac.getInstance(HKDF_ALGORITHM);
            // In the extract step the fixed salt is the HMAC key and the secret is the message.
            extractMac.init(new SecretKeySpec(HKDF_SALT, HKDF_ALGORITHM));
            byte[] prk = extractMac.doFinal(inputKeyMaterial);
            
            // HKDF-Expand step
            Mac expandMac = Mac.getInstance(HKDF_ALGORITHM);
            expandMac.init(new SecretKeySpec(prk, HKDF_ALGORITHM));
            
            byte[] output = new byte[DERIVED_KEY_LENGTH];
            byte[] t = new byte[0];
            int offset = 0;
            int i = 1;
            
            // HmacSHA256 yields 32 bytes per round, so two rounds fill the 64-byte key. The
            // counter is cast to a byte, which holds for this key length.
            while (offset < DERIVED_KEY_LENGTH) {
                expandMac.reset();
                // The chained block is empty in the first round and the previous block afterwards.
                expandMac.update(t);
                expandMac.update(HKDF_INFO);
                expandMac.update((byte) i);
                t = expandMac.doFinal();
                
                int toCopy = Math.min(t.length, DERIVED_KEY_LENGTH - offset);
                System.arraycopy(t, 0, output, offset, toCopy);
                offset += toCopy;
                i++;
            }
            
            // Securely clear intermediate values
            Arrays.fill(prk, (byte) 0);
            Arrays.fill(t, (byte) 0);
            
            return output;
            
        } catch (NoSuchAlgorithmException | InvalidKeyException e) {
            throw new SecurityException("Failed to derive key", e);
        }
    }
    
    /**
     * Logs a security event for auditing purposes.
     * Never logs the token itself, only event descriptions.
     */
    private void logSecurityEvent(String message) {
        // Events are logged at FINE, which the default INFO level does not show. Revocation
        // failures include the jti, but the token itself is never logged.
        LOGGER.log(Level.FINE, "[JWT-Security] {0}", message);
    }
    
    /**
     * Base64 URL-safe encoding without padding.
     */
    private static String base64UrlEncode(String data) {
        return base64UrlEncodeBytes(data.getBytes(StandardCharsets.UTF_8));
    }
    
    /**
     * Base64 URL-safe encoding of bytes without padding.
     */
    private static String base64UrlEncodeBytes(byte[] data) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(data);
    }
    
    /**
     * Base64 URL-safe decoding to UTF-8 string.
     */
    private static String base64UrlDecode(String data) {
        // Invalid base64 throws IllegalArgumentException, which callers catch. Invalid UTF-8 bytes
        // are replaced rather than rejected.
        return new String(Base64.getUrlDecoder().decode(data), StandardCharsets.UTF_8);
    }
    
    /**
     * Constant-time string comparison to prevent timing attacks.
     * Uses byte-by-byte comparison that takes the same time regardless
     * of where strings differ.
     * 
     * @param a first string
     * @param b second string
     * @return true if strings are equal
     */
    private static boolean constantTimeEquals(String a, String b) {
        if (a == null || b == null) {
            return false;
        }
        // MessageDigest.isEqual takes time independent of where the bytes differ. Arrays of
        // different length are simply unequal.
        return MessageDigest.isEqual(
            a.getBytes(StandardCharsets.UTF_8),
            b.getBytes(StandardCharsets.UTF_8)
        );
    }
}
