package com.ralnevex.adapters.out.persistence;

import com.ralnevex.api.LogEntry;
import com.ralnevex.api.LogType;
import com.ralnevex.core.domain.model.PlayerName;
import com.ralnevex.core.ports.out.persistence.LogQueryRepository;
import com.ralnevex.core.ports.out.persistence.LogRepository;
import com.ralnevex.infrastructure.storage.StorageProvider;

import java.time.Instant;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;

/**
 * Outbound adapter that bridges the existing {@link StorageProvider} implementations
 * to the hexagonal {@link LogRepository} and {@link LogQueryRepository} ports.
 *
 * <p>This adapter delegates directly to the underlying {@code StorageProvider},
 * mapping any type differences between the domain and infrastructure layers.
 * All I/O operations return {@link CompletableFuture}s.
 *
 * <p>This is intentionally a thin proxy: it does not duplicate storage logic,
 * it only provides a port-conforming facade over the existing storage implementations.
 */
public class StorageProviderAdapter implements LogRepository, LogQueryRepository {

    /**
     * Fixed at construction; every port call is forwarded to this one provider.
     */
    private final StorageProvider delegate;

    /**
     * Creates a new adapter wrapping the given storage provider.
     *
     * @param delegate the underlying storage provider
     * @throws NullPointerException in case the delegate is null
     */
    public StorageProviderAdapter(StorageProvider delegate) {
        // Fails fast at wiring time rather than on the first storage call.
        this.delegate = Objects.requireNonNull(delegate, "Storage provider must not be null");
    }

    // -------------------------------------------------------------------------
    // LogRepository — write operations
    // -------------------------------------------------------------------------

    @Override
    public CompletableFuture<Void> initialize() {
        return delegate.initialize();
    }

    @Override
    public CompletableFuture<Void> save(LogEntry entry) {
        // The port names differ from the provider's: save maps to store and saveAll maps to
        // storeBatch. The future is returned unchanged.
        return delegate.store(entry);
    }

    @Override
    public CompletableFuture<Void> saveAll(List<LogEntry> entries) {
        return delegate.storeBatch(entries);
    }

    @Override
    public CompletableFuture<Long> deleteOlderThan(Instant cutoff) {
        return delegate.deleteOlderThan(cutoff);
    }

    @Override
    public void close() {
        // Unlike the other operations, close is synchronous and returns no future.
        delegate.close();
    }

    // -------------------------------------------------------------------------
    // LogQueryRepository — read operations
    // -------------------------------------------------------------------------

    @Override
    public CompletableFuture<List<LogEntry>> findByPlayer(PlayerName playerName, int limit, int offset) {
        // PlayerName is unwrapped to its raw string for the provider. The null check gives a clear
        // message before value() is reached. The other finders pass their arguments through
        // unchecked, so their null handling is the provider's.
        Objects.requireNonNull(playerName, "Player name must not be null");
        return delegate.findByPlayer(playerName.value(), limit, offset);
    }

    @Override
    public CompletableFuture<List<LogEntry>> findByPlayerUuid(UUID playerUuid, int limit, int offset) {
        return delegate.findByPlayerUuid(playerUuid, limit, offset);
    }

    @Override
    public CompletableFuture<List<LogEntry>> findByType(LogType type, int limit, int offset) {
        return delegate.findByType(type, limit, offset);
    }

    @Override
    public CompletableFuture<List<LogEntry>> findByDateRange(Instant start, Instant end, int limit, int offset) {
        return delegate.findByDateRange(start, end, limit, offset);
    }

    @Override
    public CompletableFuture<List<LogEntry>> findByContent(String searchTerm, int limit, int offset) {
        return delegate.findByContent(searchTerm, limit, offset);
    }

    @Override
    public CompletableFuture<Long> count() {
        return delegate.count();
    }

    @Override
    public CompletableFuture<Long> countByPlayer(PlayerName playerName) {
        // Same unwrapping and null check as findByPlayer.
        Objects.requireNonNull(playerName, "Player name must not be null");
        return delegate.countByPlayer(playerName.value());
    }

    @Override
    public CompletableFuture<Long> countByType(LogType type) {
        return delegate.countByType(type);
    }

    @Override
    public boolean isAvailable() {
        return delegate.isAvailable();
    }

    @Override
    public String getStorageType() {
        return delegate.getStorageType();
    }

    // -------------------------------------------------------------------------
    // Additional pass-through helpers
    // -------------------------------------------------------------------------

    /**
     * Returns the underlying storage provider for cases where direct access is required.
     *
     * @return the delegated storage provider
     */
    public StorageProvider getDelegate() {
        // Calls made through the returned provider bypass this adapter, including the PlayerName
        // checks.
        return delegate;
    }
}
