package com.ralnevex.web.auth;

/**
 * Outcome of validating a token.
 *
 * @param valid whether the token was accepted
 * @param username the token's subject when valid, else null
 * @param jti the token's ID when valid, else null
 * @param error the message for the client when not valid, else null
 */
public record AuthResult(boolean valid, String username, String jti, String error) {

    public static AuthResult success(String username, String jti) {
        return new AuthResult(true, username, jti, null);
    }

    public static AuthResult failure(String error) {
        return new AuthResult(false, null, null, error);
    }
}
