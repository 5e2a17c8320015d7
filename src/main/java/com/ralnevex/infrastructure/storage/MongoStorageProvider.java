package com.ralnevex.infrastructure.storage;

import com.ralnevex.api.LogEntry;
import com.ralnevex.api.LogType;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Indexes;
import com.mongodb.client.model.Sorts;
import com.mongodb.client.result.DeleteResult;

import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.bson.Document;

/**
 * MongoDB implementation of StorageProvider.
 * 
 * <p>Uses the MongoDB Java driver with blocking operations
 * wrapped in CompletableFuture.</p>
 * 
 * <h2>Usage:</h2>
 * <pre>{@code
 * StorageProvider provider = new MongoStorageProvider(
 *     "mongodb://localhost:27017",
 *     "ralnevex",
 *     "logs"
 * );
 * provider.initialize().join();
 * }</pre>
 */
public class MongoStorageProvider implements StorageProvider {
    
    /**
     * These names are used by the writer, the reader, the indexes and every filter; renaming one
     * leaves documents already stored under the old name unreadable by fromDocument and invisible
     * to the filters.
     */
    private static final String FIELD_TYPE = "type";
    private static final String FIELD_PLAYER_UUID = "playerUuid";
    private static final String FIELD_PLAYER_NAME = "playerName";
    private static final String FIELD_CONTENT = "content";
    private static final String FIELD_WORLD = "world";
    private static final String FIELD_X = "x";
    private static final String FIELD_Y = "y";
    private static final String FIELD_Z = "z";
    private static final String FIELD_IP = "ip";
    private static final String FIELD_TIMESTAMP = "timestamp";
    
    /**
     * These three are read only by initialize to open the connection.
     */
    private final String connectionString;
    private final String databaseName;
    private final String collectionName;
    /**
     * Created in the constructor so it exists before initialize submits to it; once close shuts it
     * down, runAsync and supplyAsync reject new tasks.
     */
    private final ExecutorService executor;
    
    /**
     * These stay null until initialize runs on a pool thread.
     */
    private MongoClient client;
    private MongoDatabase database;
    private MongoCollection<Document> collection;
    /**
     * Volatile so that isAvailable, called from any thread, sees the value written by initialize
     * or close.
     */
    private volatile boolean available;
    
    /**
     * Creates a new MongoStorageProvider.
     * 
     * @param connectionString the MongoDB connection string
     * @param databaseName the database name
     * @param collectionName the collection name
     */
    public MongoStorageProvider(String connectionString, String databaseName, String collectionName) {
        this.connectionString = Objects.requireNonNull(connectionString, "connectionString");
        this.databaseName = Objects.requireNonNull(databaseName, "databaseName");
        this.collectionName = Objects.requireNonNull(collectionName, "collectionName");
        // With more than four concurrent calls, the extra tasks wait in the pool's queue instead
        // of opening more parallel driver work.
        this.executor = Executors.newFixedThreadPool(4);
        this.available = false;
    }
    
    @Override
    public CompletableFuture<Void> initialize() {
        // The task runs on the provider's own pool rather than the common pool, so blocking
        // connection setup does not hold shared threads.
        return CompletableFuture.runAsync(() -> {
            try {
                client = MongoClients.create(connectionString);
                database = client.getDatabase(databaseName);
                collection = database.getCollection(collectionName);
                
                // Create indexes for faster queries
                createIndexes();
                
                // Set only after every index call succeeds, so any failure during setup leaves the
                // provider reported as unavailable.
                available = true;
            } catch (Exception e) {
                // Throwing here completes the future exceptionally, and join then throws a
                // CompletionException wrapping this StorageException.
                throw new StorageException("Failed to initialize MongoDB storage", e);
            }
        }, executor);
    }
    
    /**
     * Creating an index that already exists with the same key is a no-op in MongoDB, so repeated
     * initialize calls are harmless. The descending timestamp index matches the sort used by every
     * find method.
     */
    private void createIndexes() {
        collection.createIndex(Indexes.ascending(FIELD_PLAYER_NAME));
        collection.createIndex(Indexes.ascending(FIELD_PLAYER_UUID));
        collection.createIndex(Indexes.ascending(FIELD_TYPE));
        collection.createIndex(Indexes.descending(FIELD_TIMESTAMP));
    }
    
    @Override
    public CompletableFuture<Void> store(LogEntry entry) {
        // Null checks run on the caller's thread, so a null argument throws at once instead of
        // through the future.
        Objects.requireNonNull(entry, "entry");
        return CompletableFuture.runAsync(() -> {
            try {
                Document doc = toDocument(entry);
                collection.insertOne(doc);
            } catch (Exception e) {
                throw new StorageException("Failed to store log entry", e);
            }
        }, executor);
    }
    
    @Override
    public CompletableFuture<Void> storeBatch(List<LogEntry> entries) {
        Objects.requireNonNull(entries, "entries");
        // An empty list returns an already completed future without using the pool or the
        // collection.
        if (entries.isEmpty()) {
            return CompletableFuture.completedFuture(null);
        }
        
        return CompletableFuture.runAsync(() -> {
            try {
                // Every entry is converted before the insert, so a conversion failure in any entry
                // aborts the batch before anything is sent.
                List<Document> docs = entries.stream()
                        .map(this::toDocument)
                        .toList();
                collection.insertMany(docs);
            } catch (Exception e) {
                throw new StorageException("Failed to store batch", e);
            }
        }, executor);
    }
    
    @Override
    public CompletableFuture<List<LogEntry>> findByPlayer(String playerName, int limit, int offset) {
        Objects.requireNonNull(playerName, "playerName");
        return CompletableFuture.supplyAsync(() -> {
            try {
                // The pattern is anchored, quoted and case-insensitive, so "Steve" matches a
                // stored "steve" or "STEVE" but not "Steve2". Pattern.quote keeps characters such
                // as "." from acting as wildcards.
                Pattern pattern = Pattern.compile("^" + Pattern.quote(playerName) + "$", Pattern.CASE_INSENSITIVE);
                // Results are sorted newest first, then skipped and limited. For example, offset
                // 20 with limit 10 returns the 21st to 30th newest matches. A limit of 0 means no
                // limit to MongoDB, so every remaining match is returned.
                return collection.find(Filters.regex(FIELD_PLAYER_NAME, pattern))
                        .sort(Sorts.descending(FIELD_TIMESTAMP))
                        .skip(offset)
                        .limit(limit)
                        .map(this::fromDocument)
                        .into(new ArrayList<>());
            } catch (Exception e) {
                throw new StorageException("Failed to find by player", e);
            }
        }, executor);
    }
    
    @Override
    public CompletableFuture<List<LogEntry>> findByPlayerUuid(UUID uuid, int limit, int offset) {
        Objects.requireNonNull(uuid, "uuid");
        return CompletableFuture.supplyAsync(() -> {
            try {
                return collection.find(Filters.eq(FIELD_PLAYER_UUID, uuid.toString()))
                        .sort(Sorts.descending(FIELD_TIMESTAMP))
                        .skip(offset)
                        .limit(limit)
                        .map(this::fromDocument)
                        .into(new ArrayList<>());
            } catch (Exception e) {
                throw new StorageException("Failed to find by player UUID", e);
            }
        }, executor);
    }
    
    @Override
    public CompletableFuture<List<LogEntry>> findByType(LogType type, int limit, int offset) {
        Objects.requireNonNull(type, "type");
        return CompletableFuture.supplyAsync(() -> {
            try {
                // The enum constant's name is the stored form; renaming a constant hides older
                // documents from this filter and makes fromDocument throw on them.
                return collection.find(Filters.eq(FIELD_TYPE, type.name()))
                        .sort(Sorts.descending(FIELD_TIMESTAMP))
                        .skip(offset)
                        .limit(limit)
                        .map(this::fromDocument)
                        .into(new ArrayList<>());
            } catch (Exception e) {
                throw new StorageException("Failed to find by type", e);
            }
        }, executor);
    }
    
    @Override
    public CompletableFuture<List<LogEntry>> findByDateRange(Instant start, Instant end, int limit, int offset) {
        Objects.requireNonNull(start, "start");
        Objects.requireNonNull(end, "end");
        return CompletableFuture.supplyAsync(() -> {
            try {
                // The range is half-open: start 1000 and end 2000 include 1000 and 1999 but not
                // 2000.
                return collection.find(Filters.and(
                                Filters.gte(FIELD_TIMESTAMP, start.toEpochMilli()),
                                Filters.lt(FIELD_TIMESTAMP, end.toEpochMilli())
                        ))
                        .sort(Sorts.descending(FIELD_TIMESTAMP))
                        .skip(offset)
                        .limit(limit)
                        .map(this::fromDocument)
                        .into(new ArrayList<>());
            } catch (Exception e) {
                throw new StorageException("Failed to find by date range", e);
            }
        }, executor);
    }
    
    @Override
    public CompletableFuture<List<LogEntry>> findByContent(String searchTerm, int limit, int offset) {
        Objects.requireNonNull(searchTerm, "searchTerm");
        return CompletableFuture.supplyAsync(() -> {
            try {
                // The pattern is not anchored, so it finds the term anywhere in the content,
                // case-insensitively and taken literally. No index covers content, so the match is
                // checked across the whole collection.
                Pattern pattern = Pattern.compile(Pattern.quote(searchTerm), Pattern.CASE_INSENSITIVE);
                return collection.find(Filters.regex(FIELD_CONTENT, pattern))
                        .sort(Sorts.descending(FIELD_TIMESTAMP))
                        .skip(offset)
                        .limit(limit)
                        .map(this::fromDocument)
                        .into(new ArrayList<>());
            } catch (Exception e) {
                throw new StorageException("Failed to find by content", e);
            }
        }, executor);
    }
    
    @Override
    public CompletableFuture<Long> count() {
        return CompletableFuture.supplyAsync(() -> {
            try {
                // With no filter, every document in the collection is counted.
                return collection.countDocuments();
            } catch (Exception e) {
                throw new StorageException("Failed to count documents", e);
            }
        }, executor);
    }
    
    @Override
    public CompletableFuture<Long> countByPlayer(String playerName) {
        Objects.requireNonNull(playerName, "playerName");
        return CompletableFuture.supplyAsync(() -> {
            try {
                // The pattern is built the same way as in findByPlayer, so this count equals the
                // total that paging through findByPlayer would return.
                Pattern pattern = Pattern.compile("^" + Pattern.quote(playerName) + "$", Pattern.CASE_INSENSITIVE);
                return collection.countDocuments(Filters.regex(FIELD_PLAYER_NAME, pattern));
            } catch (Exception e) {
                throw new StorageException("Failed to count by player", e);
            }
        }, executor);
    }
    
    @Override
    public CompletableFuture<Long> countByType(LogType type) {
        Objects.requireNonNull(type, "type");
        return CompletableFuture.supplyAsync(() -> {
            try {
                return collection.countDocuments(Filters.eq(FIELD_TYPE, type.name()));
            } catch (Exception e) {
                throw new StorageException("Failed to count by type", e);
            }
        }, executor);
    }
    
    @Override
    public CompletableFuture<Long> deleteOlderThan(Instant cutoff) {
        Objects.requireNonNull(cutoff, "cutoff");
        return CompletableFuture.supplyAsync(() -> {
            try {
                // The comparison is strictly less than, so an entry stamped exactly at the cutoff
                // is kept.
                DeleteResult result = collection.deleteMany(
                        Filters.lt(FIELD_TIMESTAMP, cutoff.toEpochMilli())
                );
                return result.getDeletedCount();
            } catch (Exception e) {
                throw new StorageException("Failed to delete old entries", e);
            }
        }, executor);
    }
    
    @Override
    public boolean isAvailable() {
        return available;
    }
    
    @Override
    public String getStorageType() {
        return "MONGODB";
    }
    
    @Override
    public void close() {
        // The flag is cleared before the wait, so isAvailable reports false while queued tasks
        // drain.
        available = false;
        executor.shutdown();
        try {
            // Queued tasks get up to five seconds to finish; after that, shutdownNow interrupts
            // the ones still running.
            if (!executor.awaitTermination(5, TimeUnit.SECONDS)) {
                executor.shutdownNow();
            }
        } catch (InterruptedException e) {
            executor.shutdownNow();
            // The interrupt flag is restored so the caller can still see the interruption.
            Thread.currentThread().interrupt();
        }
        // The client is null if initialize never ran or failed before MongoClients.create
        // returned.
        if (client != null) {
            client.close();
        }
    }
    
    private Document toDocument(LogEntry entry) {
        Document doc = new Document();
        doc.put(FIELD_TYPE, entry.type().name());
        doc.put(FIELD_PLAYER_UUID, entry.playerUuid().toString());
        doc.put(FIELD_PLAYER_NAME, entry.playerName());
        doc.put(FIELD_CONTENT, entry.content());
        doc.put(FIELD_WORLD, entry.world());
        doc.put(FIELD_X, entry.x());
        doc.put(FIELD_Y, entry.y());
        doc.put(FIELD_Z, entry.z());
        doc.put(FIELD_IP, entry.ip());
        // Stored as a long of epoch milliseconds; fromDocument reads it back with getLong, so both
        // sides must keep this numeric form.
        doc.put(FIELD_TIMESTAMP, entry.timestamp().toEpochMilli());
        return doc;
    }
    
    /**
     * This runs inside the driver's mapped iteration. An unknown type name makes valueOf throw,
     * and a malformed id makes UUID.fromString throw; either one fails the whole query through its
     * StorageException.
     */
    private LogEntry fromDocument(Document doc) {
        return LogEntry.builder()
                .type(LogType.valueOf(doc.getString(FIELD_TYPE)))
                .playerUuid(UUID.fromString(doc.getString(FIELD_PLAYER_UUID)))
                .playerName(doc.getString(FIELD_PLAYER_NAME))
                .content(doc.getString(FIELD_CONTENT))
                .world(doc.getString(FIELD_WORLD))
                .x(doc.getInteger(FIELD_X))
                .y(doc.getInteger(FIELD_Y))
                .z(doc.getInteger(FIELD_Z))
                .ip(doc.getString(FIELD_IP))
                .timestamp(Instant.ofEpochMilli(doc.getLong(FIELD_TIMESTAMP)))
                .build();
    }
}
