package com.ralnevex.web.auth;

/**
 * Interface for checking if a JWT token has been revoked.
 * 
 * <p>Implementations can store revoked token IDs in memory, database,
 * or any other persistence mechanism.</p>
 */
@FunctionalInterface
public interface TokenRevocationChecker {
    
    /**
     * A revocation checker that never revokes any token.
     * Useful as a default when revocation is not needed.
     */
    TokenRevocationChecker ALLOW_ALL = jti -> false;
    
    /**
     * Checks if the token with the given ID has been revoked.
     * 
     * <p>This method should be efficient as it's called on every
     * token validation. Consider caching if using external storage.</p>
     * 
     * @param jti the JWT ID (jti claim value)
     * @return true if the token is revoked, false otherwise
     */
    boolean isRevoked(String jti);
}
