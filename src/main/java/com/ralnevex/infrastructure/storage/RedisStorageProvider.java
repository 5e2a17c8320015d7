/*
 * Stores each log entry in Redis as a JSON string under a numbered key, and keeps four sorted sets
 * of those ids scored by timestamp milliseconds: a global one, one per lower-cased player name,
 * one per UUID and one per type. A paged query becomes a reverse score-range read on one set,
 * followed by a GET for each returned id. initialize builds the connection pool and pings the
 * server; every other operation borrows a connection from that pool, so it must run first.
 * Blocking Jedis calls run on a private four-thread pool, with failures wrapped in
 * StorageException. Content search has no index and walks the global set, and deleteOlderThan
 * reads each JSON value to find the per-entry index keys it must clean.
 */
package com.ralnevex.infrastructure.storage;

import com.ralnevex.api.LogEntry;
import com.ralnevex.api.LogType;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import redis.clients.jedis.Jedis;
import redis.clients.jedis.JedisPool;
import redis.clients.jedis.JedisPoolConfig;
import redis.clients.jedis.Pipeline;
import redis.clients.jedis.resps.Tuple;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Redis implementation of StorageProvider.
 * 
 * <p>Uses Jedis client library.</p>
 * 
 * <h2>Data Structure:</h2>
 * <ul>
 *   <li>{@code ralnevex:log:{id}} - JSON string containing log entry data</li>
 *   <li>{@code ralnevex:idx:timestamp} - Sorted set for time-based queries</li>
 *   <li>{@code ralnevex:idx:player:{name}} - Sorted set for player queries</li>
 *   <li>{@code ralnevex:idx:uuid:{uuid}} - Sorted set for player UUID queries</li>
 *   <li>{@code ralnevex:idx:type:{type}} - Sorted set for type queries</li>
 * </ul>
 */
public class RedisStorageProvider implements StorageProvider {

    /**
     * INCR on a missing key starts at 1, so ids begin at 1 and stay unique across every writer
     * sharing this Redis database.
     */
    private static final String KEY_ID_COUNTER = "ralnevex:id_counter";
    /**
     * The full key is this prefix followed by the numeric id; index members hold only the bare id.
     */
    private static final String KEY_LOGS_PREFIX = "ralnevex:log:";
    private static final String KEY_INDEX_TIMESTAMP = "ralnevex:idx:timestamp";
    /**
     * The player name is lower-cased before being appended, so one set holds every casing of a
     * name.
     */
    private static final String KEY_INDEX_PLAYER_PREFIX = "ralnevex:idx:player:";
    private static final String KEY_INDEX_UUID_PREFIX = "ralnevex:idx:uuid:";
    private static final String KEY_INDEX_TYPE_PREFIX = "ralnevex:idx:type:";

    private final String host;
    private final int port;
    /**
     * Null or empty both mean no password; initialize checks both.
     */
    private final String password;
    /**
     * The database number is passed to the pool, so every borrowed connection works in this
     * database.
     */
    private final int database;
    private final ExecutorService executor;
    private final Gson gson;

    /**
     * Stays null until initialize; an operation called earlier dereferences null and fails with a
     * StorageException.
     */
    private JedisPool pool;
    private volatile boolean available;

    /**
     * Creates a new RedisStorageProvider.
     * 
     * @param host the Redis server host
     * @param port the Redis server port
     * @param password the Redis password (can be null)
     * @param database the database number
     */
    public RedisStorageProvider(String host, int port, String password, int database) {
        this.host = Objects.requireNonNull(host, "host");
        this.port = port;
        this.password = password;
        this.database = database;
        this.executor = Executors.newFixedThreadPool(4);
        // Gson maps RedisLogEntry fields by their names, so renaming one of those fields breaks
        // reading of JSON already stored.
        this.gson = new GsonBuilder().create();
        this.available = false;
    }

    @Override
    public CompletableFuture<Void> initialize() {
        return CompletableFuture.runAsync(() -> {
            try {
                JedisPoolConfig config = new JedisPoolConfig();
                // Only the four executor threads borrow connections, so this provider holds at
                // most four connections at once, below the cap of ten.
                config.setMaxTotal(10);
                config.setMaxIdle(5);
                config.setMinIdle(1);

                if (password != null && !password.isEmpty()) {
                    // The 2000 is the connection and socket timeout in milliseconds.
                    pool = new JedisPool(config, host, port, 2000, password, database);
                } else {
                    pool = new JedisPool(config, host, port, 2000, null, database);
                }

                // Test connection
                try (Jedis jedis = pool.getResource()) {
                    // Building the pool may not open a connection, so the ping makes an
                    // unreachable server or a wrong password fail here instead of on the first
                    // store.
                    jedis.ping();
                }

                // Set only after the ping succeeds; any failure leaves the provider reported as
                // unavailable.
                available = true;
            } catch (Exception e) {
                throw new StorageException("Failed to initialize Redis storage", e);
            }
        }, executor);
    }

    @Override
    public CompletableFuture<Void> store(LogEntry entry) {
        Objects.requireNonNull(entry, "entry");
        return CompletableFuture.runAsync(() -> {
            try (Jedis jedis = pool.getResource()) {
                storeEntry(jedis, entry);
            } catch (Exception e) {
                throw new StorageException("Failed to store log entry", e);
            }
        }, executor);
    }

    private void storeEntry(Jedis jedis, LogEntry entry) {
        // The id comes from the shared counter before any write, so concurrent stores never share
        // a key.
        long id = jedis.incr(KEY_ID_COUNTER);
        String logKey = KEY_LOGS_PREFIX + id;
        
        // Store as JSON
        String json = gson.toJson(new RedisLogEntry(entry));
        // The JSON is written first and the index entries after it; queries find entries only
        // through the indexes.
        jedis.set(logKey, json);

        // Add to indexes
        double score = entry.timestamp().toEpochMilli();
        Pipeline pipeline = jedis.pipelined();
        pipeline.zadd(KEY_INDEX_TIMESTAMP, score, String.valueOf(id));
        pipeline.zadd(KEY_INDEX_PLAYER_PREFIX + entry.playerName().toLowerCase(), score, String.valueOf(id));
        pipeline.zadd(KEY_INDEX_UUID_PREFIX + entry.playerUuid().toString(), score, String.valueOf(id));
        pipeline.zadd(KEY_INDEX_TYPE_PREFIX + entry.type().name(), score, String.valueOf(id));
        // sync sends the four ZADD commands in one round trip and waits for all of the replies.
        pipeline.sync();
    }

    @Override
    public CompletableFuture<Void> storeBatch(List<LogEntry> entries) {
        Objects.requireNonNull(entries, "entries");
        if (entries.isEmpty()) {
            return CompletableFuture.completedFuture(null);
        }

        return CompletableFuture.runAsync(() -> {
            // One connection serves the whole batch, and entries are stored one after another; a
            // failure midway leaves the earlier entries stored.
            try (Jedis jedis = pool.getResource()) {
                for (LogEntry entry : entries) {
                    storeEntry(jedis, entry);
                }
            } catch (Exception e) {
                throw new StorageException("Failed to store batch", e);
            }
        }, executor);
    }

    @Override
    public CompletableFuture<List<LogEntry>> findByPlayer(String playerName, int limit, int offset) {
        Objects.requireNonNull(playerName, "playerName");
        return CompletableFuture.supplyAsync(() -> {
            try (Jedis jedis = pool.getResource()) {
                // The name is lower-cased to match the key that storeEntry wrote.
                String indexKey = KEY_INDEX_PLAYER_PREFIX + playerName.toLowerCase();
                return findByIndex(jedis, indexKey, limit, offset);
            } catch (Exception e) {
                throw new StorageException("Failed to find by player", e);
            }
        }, executor);
    }

    @Override
    public CompletableFuture<List<LogEntry>> findByPlayerUuid(UUID uuid, int limit, int offset) {
        Objects.requireNonNull(uuid, "uuid");
        return CompletableFuture.supplyAsync(() -> {
            try (Jedis jedis = pool.getResource()) {
                String indexKey = KEY_INDEX_UUID_PREFIX + uuid.toString();
                return findByIndex(jedis, indexKey, limit, offset);
            } catch (Exception e) {
                throw new StorageException("Failed to find by player UUID", e);
            }
        }, executor);
    }

    @Override
    public CompletableFuture<List<LogEntry>> findByType(LogType type, int limit, int offset) {
        Objects.requireNonNull(type, "type");
        return CompletableFuture.supplyAsync(() -> {
            try (Jedis jedis = pool.getResource()) {
                String indexKey = KEY_INDEX_TYPE_PREFIX + type.name();
                return findByIndex(jedis, indexKey, limit, offset);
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
            try (Jedis jedis = pool.getResource()) {
                double minScore = start.toEpochMilli();
                // Score bounds in Redis are inclusive, so subtracting 1 makes end exclusive. For
                // example, start 1000 and end 2000 read scores 1000 to 1999.
                double maxScore = end.toEpochMilli() - 1;
                // The reverse call takes the maximum score before the minimum; Redis then applies
                // offset and limit to the newest-first order.
                List<Tuple> tuples = jedis.zrevrangeByScoreWithScores(KEY_INDEX_TIMESTAMP, maxScore, minScore, offset, limit);
                return loadEntries(jedis, tuples);
            } catch (Exception e) {
                throw new StorageException("Failed to find by date range", e);
            }
        }, executor);
    }

    @Override
    public CompletableFuture<List<LogEntry>> findByContent(String searchTerm, int limit, int offset) {
        Objects.requireNonNull(searchTerm, "searchTerm");
        return CompletableFuture.supplyAsync(() -> {
            try (Jedis jedis = pool.getResource()) {
                // Content search scans the timestamp index and loads entries one by one
                String lowerSearchTerm = searchTerm.toLowerCase();
                // Every id in the global set is fetched, and then each entry is loaded with its
                // own GET, so the cost grows with the whole store rather than with the limit. The
                // bounds exclude any negative timestamps.
                List<Tuple> allTuples = jedis.zrevrangeByScoreWithScores(KEY_INDEX_TIMESTAMP, Double.MAX_VALUE, 0);
                
                List<LogEntry> matching = new ArrayList<>();
                int skipped = 0;
                
                for (Tuple tuple : allTuples) {
                    // A limit of 0 breaks on the first pass and returns an empty list.
                    if (matching.size() >= limit) break;
                    
                    String logKey = KEY_LOGS_PREFIX + tuple.getElement();
                    String json = jedis.get(logKey);
                    // A missing JSON value is skipped and counts neither toward the offset nor
                    // toward the limit.
                    if (json != null) {
                        RedisLogEntry redisEntry = gson.fromJson(json, RedisLogEntry.class);
                        LogEntry entry = redisEntry.toLogEntry();
                        // The offset counts matching entries only: offset 2 skips the two newest
                        // matches and collects from the third.
                        if (entry.content().toLowerCase().contains(lowerSearchTerm)) {
                            if (skipped >= offset) {
                                matching.add(entry);
                            } else {
                                skipped++;
                            }
                        }
                    }
                }
                return matching;
            } catch (Exception e) {
                throw new StorageException("Failed to find by content", e);
            }
        }, executor);
    }

    @Override
    public CompletableFuture<Long> count() {
        return CompletableFuture.supplyAsync(() -> {
            try (Jedis jedis = pool.getResource()) {
                // The total is the size of the global index, so an entry whose index writes never
                // ran is not counted.
                return jedis.zcard(KEY_INDEX_TIMESTAMP);
            } catch (Exception e) {
                throw new StorageException("Failed to count", e);
            }
        }, executor);
    }

    @Override
    public CompletableFuture<Long> countByPlayer(String playerName) {
        Objects.requireNonNull(playerName, "playerName");
        return CompletableFuture.supplyAsync(() -> {
            try (Jedis jedis = pool.getResource()) {
                String indexKey = KEY_INDEX_PLAYER_PREFIX + playerName.toLowerCase();
                // This reads the same lower-cased set as findByPlayer, so the count covers every
                // casing of the name.
                return jedis.zcard(indexKey);
            } catch (Exception e) {
                throw new StorageException("Failed to count by player", e);
            }
        }, executor);
    }

    @Override
    public CompletableFuture<Long> countByType(LogType type) {
        Objects.requireNonNull(type, "type");
        return CompletableFuture.supplyAsync(() -> {
            try (Jedis jedis = pool.getResource()) {
                String indexKey = KEY_INDEX_TYPE_PREFIX + type.name();
                return jedis.zcard(indexKey);
            } catch (Exception e) {
                throw new StorageException("Failed to count by type", e);
            }
        }, executor);
    }

    @Override
    public CompletableFuture<Long> deleteOlderThan(Instant cutoff) {
        Objects.requireNonNull(cutoff, "cutoff");
        return CompletableFuture.supplyAsync(() -> {
            try (Jedis jedis = pool.getResource()) {
                // Subtracting 1 keeps an entry stamped exactly at the cutoff. The lower bound of 0
                // leaves any negative scores untouched.
                double maxScore = cutoff.toEpochMilli() - 1;
                List<Tuple> oldTuples = jedis.zrangeByScoreWithScores(KEY_INDEX_TIMESTAMP, 0, maxScore);
                
                long deleted = 0;
                for (Tuple tuple : oldTuples) {
                    String id = tuple.getElement();
                    String logKey = KEY_LOGS_PREFIX + id;
                    
                    // Get entry for index cleanup
                    String json = jedis.get(logKey);
                    if (json != null) {
                        RedisLogEntry redisEntry = gson.fromJson(json, RedisLogEntry.class);
                        // The key and its four index memberships are removed in one round trip per
                        // entry. An id whose JSON is already gone stays in the indexes and is not
                        // counted as deleted.
                        Pipeline pipeline = jedis.pipelined();
                        pipeline.del(logKey);
                        pipeline.zrem(KEY_INDEX_TIMESTAMP, id);
                        // These keys are rebuilt the same way storeEntry built them: lower-cased
                        // name, UUID string and type name.
                        pipeline.zrem(KEY_INDEX_PLAYER_PREFIX + redisEntry.playerName.toLowerCase(), id);
                        pipeline.zrem(KEY_INDEX_UUID_PREFIX + redisEntry.playerUuid, id);
                        pipeline.zrem(KEY_INDEX_TYPE_PREFIX + redisEntry.type, id);
                        pipeline.sync();
                        deleted++;
                    }
                }
                return deleted;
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
        return "REDIS";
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
            Thread.currentThread().interrupt();
        }
        // The pool is null if initialize never ran or failed before the pool was built.
        if (pool != null) {
            pool.close();
        }
    }

    private List<LogEntry> findByIndex(Jedis jedis, String indexKey, int limit, int offset) {
        // Members are returned newest first, and Redis applies offset and limit to that order, so
        // paging matches the other find methods.
        List<Tuple> tuples = jedis.zrevrangeByScoreWithScores(indexKey, Double.MAX_VALUE, 0, offset, limit);
        return loadEntries(jedis, tuples);
    }

    /**
     * Each id costs one GET, and ids whose JSON is missing are dropped, so a page can be shorter
     * than the limit even when more entries exist.
     */
    private List<LogEntry> loadEntries(Jedis jedis, List<Tuple> tuples) {
        if (tuples.isEmpty()) {
            return Collections.emptyList();
        }
        
        List<LogEntry> entries = new ArrayList<>(tuples.size());
        for (Tuple tuple : tuples) {
            String logKey = KEY_LOGS_PREFIX + tuple.getElement();
            String json = jedis.get(logKey);
            if (json != null) {
                RedisLogEntry redisEntry = gson.fromJson(json, RedisLogEntry.class);
                entries.add(redisEntry.toLogEntry());
            }
        }
        return entries;
    }

    /**
     * Internal class for JSON serialization.
     */
    private static class RedisLogEntry {
        /**
         * These field names are the JSON keys in stored values; type holds the enum name and
         * timestamp holds epoch milliseconds.
         */
        String type;
        String playerUuid;
        String playerName;
        String content;
        String world;
        int x, y, z;
        String ip;
        long timestamp;

        /**
         * Gson uses this when it builds instances from stored JSON.
         */
        RedisLogEntry() {}

        RedisLogEntry(LogEntry entry) {
            this.type = entry.type().name();
            this.playerUuid = entry.playerUuid().toString();
            this.playerName = entry.playerName();
            this.content = entry.content();
            this.world = entry.world();
            this.x = entry.x();
            this.y = entry.y();
            this.z = entry.z();
            this.ip = entry.ip();
            this.timestamp = entry.timestamp().toEpochMilli();
        }

        /**
         * An unknown type name makes valueOf throw, and that one entry then fails the whole query
         * that loaded it.
         */
        LogEntry toLogEntry() {
            return LogEntry.builder()
                    .type(LogType.valueOf(type))
                    .playerUuid(UUID.fromString(playerUuid))
                    .playerName(playerName)
                    .content(content)
                    .world(world)
                    .x(x).y(y).z(z)
                    .ip(ip)
                    .timestamp(Instant.ofEpochMilli(timestamp))
                    .build();
        }
    }
}
