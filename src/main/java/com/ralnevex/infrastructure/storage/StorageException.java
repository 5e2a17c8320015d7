package com.ralnevex.infrastructure.storage;

/**
 * Unchecked failure of a storage backend. Providers throw it inside their futures, so callers
 * see it as the cause of a failed future.
 */
public class StorageException extends RuntimeException {

    public StorageException(String message, Throwable cause) {
        super(message, cause);
    }
}
