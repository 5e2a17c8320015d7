package com.ralnevex.shared.types;

import java.time.Instant;
import java.util.Objects;

/**
 * Sealed interface representing authentication and authorization errors.
 * <p>
 * This type provides compile-time exhaustive pattern matching for all auth error cases.
 * </p>
 * 
 */
public sealed interface AuthError permits 
    AuthError.InvalidCredentials,
    AuthError.TokenExpired,
    AuthError.TokenInvalid,
    AuthError.TokenMissing,
    AuthError.PermissionDenied,
    AuthError.RateLimited,
    AuthError.AccountLocked,
    AuthError.Unexpected {

    /**
     * Returns a human-readable description of the error.
     *
     * @return Error description string
     */
    String describe();

    /**
     * Returns the HTTP status code appropriate for this error.
     *
     * @return HTTP status code as integer
     */
    int httpStatus();

    /**
     * Invalid username or password.
     */
    record InvalidCredentials(
        String attemptedUsername
    ) implements AuthError {
        
        /**
         * Only the username is checked. A null would otherwise print as "null" in describe().
         */
        public InvalidCredentials {
            Objects.requireNonNull(attemptedUsername, "attemptedUsername must not be null");
        }
        
        /**
         * Creates an InvalidCredentials error with default username.
         */
        public InvalidCredentials() {
            // Falls back to the literal "unknown", so describe() reads "Invalid credentials for
            // user: unknown".
            this("unknown");
        }

        @Override
        public String describe() {
            return "Invalid credentials for user: " + attemptedUsername;
        }

        @Override
        public int httpStatus() {
            // All credential and token failures share 401, so callers must switch on the record
            // type, not the status, to tell them apart.
            return 401; // Unauthorized
        }
    }

    /**
     * JWT token has expired.
     */
    record TokenExpired(
        Instant expiredAt
    ) implements AuthError {
        
        /**
         * expiredAt is required because describe() always prints it, in Instant's ISO-8601 form.
         */
        public TokenExpired {
            Objects.requireNonNull(expiredAt, "expiredAt must not be null");
        }

        @Override
        public String describe() {
            return "Token expired at: " + expiredAt;
        }

        @Override
        public int httpStatus() {
            return 401; // Unauthorized
        }
    }

    /**
     * JWT token is malformed or invalid.
     */
    record TokenInvalid(
        String reason
    ) implements AuthError {
        
        public TokenInvalid {
            Objects.requireNonNull(reason, "reason must not be null");
        }

        @Override
        public String describe() {
            return "Invalid token: " + reason;
        }

        @Override
        public int httpStatus() {
            return 401; // Unauthorized
        }
    }

    /**
     * No authentication token was provided.
     */
    record TokenMissing() implements AuthError {
        @Override
        public String describe() {
            return "Authentication token is missing";
        }

        @Override
        public int httpStatus() {
            return 401; // Unauthorized
        }
    }

    /**
     * User doesn't have sufficient permissions for the requested operation.
     */
    record PermissionDenied(
        String requiredPermission,
        String userPermissions
    ) implements AuthError {
        
        /**
         * userPermissions is not checked and may be null. describe() never shows it and names only
         * the required permission.
         */
        public PermissionDenied {
            Objects.requireNonNull(requiredPermission, "requiredPermission must not be null");
        }
        
        /**
         * Creates a PermissionDenied error with minimal information.
         *
         * @param requiredPermission The permission that was required
         */
        public PermissionDenied(String requiredPermission) {
            // Fills userPermissions with an empty string rather than null.
            this(requiredPermission, "");
        }

        @Override
        public String describe() {
            return "Permission denied: requires " + requiredPermission;
        }

        @Override
        public int httpStatus() {
            // 403 rather than 401 because the caller was identified but lacks the permission.
            return 403; // Forbidden
        }
    }

    /**
     * Too many authentication attempts in a short time.
     */
    record RateLimited(
        long retryAfterSeconds,
        int limit,
        int windowSeconds
    ) implements AuthError {
        
        /**
         * retryAfterSeconds may be zero. limit and window must be positive because describe()
         * presents them as a rate of "limit requests per window".
         */
        public RateLimited {
            if (retryAfterSeconds < 0) {
                throw new IllegalArgumentException("retryAfterSeconds must be non-negative");
            }
            if (limit <= 0) {
                throw new IllegalArgumentException("limit must be positive");
            }
            if (windowSeconds <= 0) {
                throw new IllegalArgumentException("windowSeconds must be positive");
            }
        }

        @Override
        public String describe() {
            // For limit 5, window 60 and retry 30 this gives "Rate limit exceeded: 5 requests per
            // 60 seconds. Retry after 30 seconds".
            return String.format(
                "Rate limit exceeded: %d requests per %d seconds. Retry after %d seconds",
                limit, windowSeconds, retryAfterSeconds
            );
        }

        @Override
        public int httpStatus() {
            return 429; // Too Many Requests
        }
    }

    /**
     * Account is temporarily locked.
     */
    record AccountLocked(
        String reason,
        Instant lockedUntil
    ) implements AuthError {
        
        /**
         * lockedUntil is optional. A null means no known end time and drops the "(until ...)"
         * suffix in describe().
         */
        public AccountLocked {
            Objects.requireNonNull(reason, "reason must not be null");
        }
        
        /**
         * Creates an AccountLocked error without an end time.
         *
         * @param reason The reason for the lock
         */
        public AccountLocked(String reason) {
            this(reason, null);
        }

        @Override
        public String describe() {
            if (lockedUntil != null) {
                return "Account locked: " + reason + " (until " + lockedUntil + ")";
            }
            return "Account locked: " + reason;
        }

        @Override
        public int httpStatus() {
            // Locked accounts share 403 with PermissionDenied, so the status alone does not
            // distinguish them.
            return 403; // Forbidden
        }
    }

    /**
     * Unexpected authentication error.
     */
    record Unexpected(
        String message,
        Throwable cause
    ) implements AuthError {
        
        /**
         * cause may be null. describe() shows only the message, never the cause.
         */
        public Unexpected {
            Objects.requireNonNull(message, "message must not be null");
        }
        
        /**
         * Creates an Unexpected error with a message only.
         *
         * @param message The error message
         */
        public Unexpected(String message) {
            this(message, null);
        }

        @Override
        public String describe() {
            return "Authentication error: " + message;
        }

        @Override
        public int httpStatus() {
            // 500 marks a server-side failure rather than a problem with the caller's credentials.
            return 500; // Internal Server Error
        }
    }
}
