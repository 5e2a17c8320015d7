package com.ralnevex.shared.types;

import java.util.Objects;

/**
 * Sealed interface representing storage-related errors.
 * <p>
 * This type provides compile-time exhaustive pattern matching for all storage error cases.
 * </p>
 * 
 */
public sealed interface StorageError permits 
    StorageError.ConnectionFailed,
    StorageError.QueryFailed,
    StorageError.WriteFailed,
    StorageError.NotFound,
    StorageError.CapacityExceeded,
    StorageError.Timeout,
    StorageError.InvalidData,
    StorageError.Unexpected {

    /**
     * Returns a human-readable description of the error.
     *
     * @return Error description string
     */
    String describe();

    /**
     * Connection to storage backend failed.
     */
    record ConnectionFailed(
        String message,
        Throwable cause
    ) implements StorageError {
        
        /**
         * Only message is required. cause may be null and describe() never prints it.
         */
        public ConnectionFailed {
            Objects.requireNonNull(message, "message must not be null");
        }
        
        /**
         * Creates a ConnectionFailed error with a message only.
         *
         * @param message The error message
         */
        public ConnectionFailed(String message) {
            this(message, null);
        }

        @Override
        public String describe() {
            return "Connection failed: " + message;
        }
    }

    /**
     * Query execution failed.
     */
    record QueryFailed(
        String query,
        Throwable cause
    ) implements StorageError {
        
        /**
         * The query text itself is what describe() reports, so it must not be null.
         */
        public QueryFailed {
            Objects.requireNonNull(query, "query must not be null");
        }
        
        /**
         * Creates a QueryFailed error with a query only.
         *
         * @param query The query that failed
         */
        public QueryFailed(String query) {
            this(query, null);
        }

        @Override
        public String describe() {
            return "Query failed: " + query;
        }
    }

    /**
     * Write operation failed.
     */
    record WriteFailed(
        String operation,
        Throwable cause
    ) implements StorageError {
        
        /**
         * operation is required because describe() reports it. cause is optional.
         */
        public WriteFailed {
            Objects.requireNonNull(operation, "operation must not be null");
        }
        
        /**
         * Creates a WriteFailed error with an operation only.
         *
         * @param operation The write operation that failed
         */
        public WriteFailed(String operation) {
            this(operation, null);
        }

        @Override
        public String describe() {
            return "Write failed during: " + operation;
        }
    }

    /**
     * Requested data was not found in storage.
     */
    record NotFound(
        String resource
    ) implements StorageError {
        
        public NotFound {
            Objects.requireNonNull(resource, "resource must not be null");
        }

        @Override
        public String describe() {
            return "Not found: " + resource;
        }
    }

    /**
     * Storage capacity has been exceeded.
     */
    record CapacityExceeded(
        long currentSize,
        long maxSize,
        String unit
    ) implements StorageError {
        
        /**
         * Only maxSize is range-checked. currentSize is accepted as given.
         */
        public CapacityExceeded {
            Objects.requireNonNull(unit, "unit must not be null");
            if (maxSize <= 0) {
                throw new IllegalArgumentException("maxSize must be positive");
            }
        }

        @Override
        public String describe() {
            // currentSize 120, maxSize 100 and unit "MB" give "Capacity exceeded: 120/100 MB".
            return String.format("Capacity exceeded: %d/%d %s", currentSize, maxSize, unit);
        }
    }

    /**
     * Operation timed out.
     */
    record Timeout(
        String operation,
        long timeoutMs
    ) implements StorageError {
        
        public Timeout {
            Objects.requireNonNull(operation, "operation must not be null");
            // A zero or negative timeout is rejected. For 5000 the text reads "Timeout after
            // 5000ms during: " followed by the operation.
            if (timeoutMs <= 0) {
                throw new IllegalArgumentException("timeoutMs must be positive");
            }
        }

        @Override
        public String describe() {
            return String.format("Timeout after %dms during: %s", timeoutMs, operation);
        }
    }

    /**
     * Data integrity or validation error.
     */
    record InvalidData(
        String reason,
        String details
    ) implements StorageError {
        
        /**
         * details is optional. A null drops the " - details" suffix in describe().
         */
        public InvalidData {
            Objects.requireNonNull(reason, "reason must not be null");
        }
        
        /**
         * Creates an InvalidData error with a reason only.
         *
         * @param reason The reason for invalidity
         */
        public InvalidData(String reason) {
            this(reason, null);
        }

        @Override
        public String describe() {
            if (details != null) {
                return "Invalid data: " + reason + " - " + details;
            }
            return "Invalid data: " + reason;
        }
    }

    /**
     * Unexpected storage error.
     */
    record Unexpected(
        String message,
        Throwable cause
    ) implements StorageError {
        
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
            // Same shape as AuthError.Unexpected but a separate type with its own prefix.
            return "Unexpected error: " + message;
        }
    }
}
