package com.ralnevex.web.auth;

/**
 * Interface for JWT authentication handling.
 * 
 * <p>Implementations of this interface handle JWT token generation and validation.</p>
 */
public interface AuthHandler {
    
    /**
     * Generates a JWT token for the specified username.
     * 
     * @param username the username to include in the token
     * @param expirationSeconds the expiration time in seconds
     * @return the generated JWT token
     */
    String generateToken(String username, long expirationSeconds);
    
    /**
     * Validates a JWT token and returns the authentication result.
     * This method is safe from timing attacks and provides generic error messages.
     * 
     * @param token the JWT token to validate
     * @return the authentication result
     */
    AuthResult validateToken(String token);
    
    /**
     * Checks if authentication is enabled.
     * 
     * @return true if authentication is enabled, false otherwise
     */
    boolean isEnabled();
}
