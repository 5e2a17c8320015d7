/*
 * Persists log entries in one SQL table through JDBC, running its asynchronous operations on a
 * private pool of four daemon threads and handing back CompletableFutures. initialize creates the
 * table and its indexes, and only after both succeed sets the flag that isAvailable combines with
 * the pool's running state. Each write or query takes a connection from the pool for its own
 * duration, binds parameters to one of the fixed statements below, and turns rows back into
 * LogEntry objects through the shared helpers at the end. SQLExceptions are wrapped in
 * StorageException, so the returned future completes exceptionally. close clears the flag and
 * stops the executor but leaves the pool running.
 */
package com.ralnevex.infrastructure.storage;

import com.ralnevex.api.LogEntry;
import com.ralnevex.api.LogType;
import com.ralnevex.infrastructure.database.ConnectionPool;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * SQL-based storage provider using JDBC with prepared statements.
 *
 * <p>Uses the {@link ConnectionPool} for connection management.
 * All operations are asynchronous.
 */
public class SqlStorageProvider implements StorageProvider {

    /**
     * Identifier returned by getStorageType for this backend.
     */
    private static final String STORAGE_TYPE = "SQL";

    /** SQL for creating the logs table. */
    private static final String CREATE_TABLE_SQL = """
        CREATE TABLE IF NOT EXISTS ralnevex_logs (
            id INTEGER PRIMARY KEY AUTOINCREMENT,
            type VARCHAR(20) NOT NULL,
            player_uuid VARCHAR(36) NOT NULL,
            player_name VARCHAR(64) NOT NULL,
            content TEXT NOT NULL,
            world VARCHAR(64) NOT NULL,
            x INTEGER NOT NULL,
            y INTEGER NOT NULL,
            z INTEGER NOT NULL,
            ip VARCHAR(45),
            timestamp BIGINT NOT NULL
        )
        """;

    /** SQL for creating indexes. */
    private static final String CREATE_INDEXES_SQL = """
        CREATE INDEX IF NOT EXISTS idx_player_name ON ralnevex_logs(player_name);
        CREATE INDEX IF NOT EXISTS idx_player_uuid ON ralnevex_logs(player_uuid);
        CREATE INDEX IF NOT EXISTS idx_type ON ralnevex_logs(type);
        CREATE INDEX IF NOT EXISTS idx_timestamp ON ralnevex_logs(timestamp);
        """;

    /**
     * The ten placeholders follow this column order, and setInsertParameters binds them by
     * position 1 to 10, so a new column means changing both places. id is left out because the
     * database generates it.
     */
    private static final String INSERT_SQL = """
        INSERT INTO ralnevex_logs (type, player_uuid, player_name, content, world, x, y, z, ip, timestamp)
        VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?)
        """;

    /**
     * Lowering both sides makes the name match case-insensitive, so a search for "Steve" finds
     * rows stored as "steve". Results come newest first; the parameters are name, limit and
     * offset.
     */
    private static final String SELECT_BY_PLAYER_SQL = """
        SELECT * FROM ralnevex_logs WHERE LOWER(player_name) = LOWER(?)
        ORDER BY timestamp DESC LIMIT ? OFFSET ?
        """;

    /**
     * UUIDs are stored as their 36-character text form, so this is an exact string comparison.
     */
    private static final String SELECT_BY_UUID_SQL = """
        SELECT * FROM ralnevex_logs WHERE player_uuid = ?
        ORDER BY timestamp DESC LIMIT ? OFFSET ?
        """;

    /**
     * type holds the enum constant name written by setInsertParameters.
     */
    private static final String SELECT_BY_TYPE_SQL = """
        SELECT * FROM ralnevex_logs WHERE type = ?
        ORDER BY timestamp DESC LIMIT ? OFFSET ?
        """;

    /**
     * Half-open range over epoch milliseconds: with start 1000 and end 2000, a row at 1000 is
     * returned and a row at 2000 is not.
     */
    private static final String SELECT_BY_DATE_RANGE_SQL = """
        SELECT * FROM ralnevex_logs WHERE timestamp >= ? AND timestamp < ?
        ORDER BY timestamp DESC LIMIT ? OFFSET ?
        """;

    /**
     * The caller supplies the bare term and findByContent adds the surrounding % signs; lowering
     * both sides makes the substring match case-insensitive.
     */
    private static final String SELECT_BY_CONTENT_SQL = """
        SELECT * FROM ralnevex_logs WHERE LOWER(content) LIKE LOWER(?)
        ORDER BY timestamp DESC LIMIT ? OFFSET ?
        """;

    /**
     * Returns a single row whose first column is the total.
     */
    private static final String COUNT_ALL_SQL = "SELECT COUNT(*) FROM ralnevex_logs";

    /**
     * Uses the same case-insensitive rule as SELECT_BY_PLAYER_SQL, so the count matches the rows
     * that paging through findByPlayer can reach.
     */
    private static final String COUNT_BY_PLAYER_SQL = """
        SELECT COUNT(*) FROM ralnevex_logs WHERE LOWER(player_name) = LOWER(?)
        """;

    private static final String COUNT_BY_TYPE_SQL = """
        SELECT COUNT(*) FROM ralnevex_logs WHERE type = ?
        """;

    /**
     * Strict less-than, so an entry stamped exactly at the cutoff is kept.
     */
    private static final String DELETE_OLDER_THAN_SQL = """
        DELETE FROM ralnevex_logs WHERE timestamp < ?
        """;

    private final ConnectionPool pool;
    /**
     * Runs every asynchronous task of this provider, so at most four database operations from it
     * are in flight at once; further tasks queue.
     */
    private final ExecutorService executor;
    /**
     * False until initialize succeeds, and set back to false by close.
     */
    private final AtomicBoolean available;

    /**
     * Creates a new SQL storage provider.
     *
     * @param pool the connection pool to use
     */
    public SqlStorageProvider(ConnectionPool pool) {
        this.pool = Objects.requireNonNull(pool, "pool must not be null");
        // Daemon threads do not keep the JVM alive if close is never called; all four share the
        // same thread name.
        this.executor = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "RalneVex-SqlStorage");
            t.setDaemon(true);
            return t;
        });
        this.available = new AtomicBoolean(false);
    }

    @Override
    public CompletableFuture<Void> initialize() {
        // Passing executor keeps schema creation off the common ForkJoinPool, as in every other
        // operation here.
        return CompletableFuture.runAsync(() -> {
            try (Connection conn = pool.getConnection();
                 Statement stmt = conn.createStatement()) {
                // Create table; MySQL and MariaDB spell SQLite's AUTOINCREMENT as AUTO_INCREMENT.
                boolean mysql = pool.getJdbcUrl().startsWith("jdbc:mysql:");
                // replace rewrites every occurrence, and the keyword appears only in the id
                // column; any URL not starting with jdbc:mysql: gets the text unchanged.
                stmt.execute(mysql ? CREATE_TABLE_SQL.replace("AUTOINCREMENT", "AUTO_INCREMENT") : CREATE_TABLE_SQL);

                // Create indexes
                for (String indexSql : CREATE_INDEXES_SQL.split(";")) {
                    // The index statements are run one at a time. The piece after the last
                    // semicolon is only whitespace, so trimming makes it empty and the check below
                    // skips it.
                    String trimmed = indexSql.trim();
                    if (!trimmed.isEmpty()) {
                        stmt.execute(trimmed);
                    }
                }

                // Reached only when the table and all indexes were created; any failure leaves the
                // flag false.
                available.set(true);
            } catch (SQLException e) {
                // StorageException has to be unchecked to leave the Runnable; the future then
                // completes exceptionally with it as the cause.
                throw new StorageException("Failed to initialize database schema", e);
            }
        }, executor);
    }

    @Override
    public CompletableFuture<Void> store(LogEntry entry) {
        // Checking before runAsync makes a null entry fail on the caller's thread instead of
        // inside the future.
        Objects.requireNonNull(entry, "entry must not be null");
        return CompletableFuture.runAsync(() -> {
            try (Connection conn = pool.getConnection();
                 PreparedStatement stmt = conn.prepareStatement(INSERT_SQL)) {
                setInsertParameters(stmt, entry);
                stmt.executeUpdate();
            } catch (SQLException e) {
                throw new StorageException("Failed to store log entry", e);
            }
        }, executor);
    }

    @Override
    public CompletableFuture<Void> storeBatch(List<LogEntry> entries) {
        Objects.requireNonNull(entries, "entries must not be null");
        // An empty list finishes at once, without using the executor or a connection.
        if (entries.isEmpty()) {
            return CompletableFuture.completedFuture(null);
        }
        return CompletableFuture.runAsync(() -> {
            try (Connection conn = pool.getConnection();
                 PreparedStatement stmt = conn.prepareStatement(INSERT_SQL)) {
                // With auto-commit off, the rows become visible together at commit, or not at all.
                conn.setAutoCommit(false);
                try {
                    for (LogEntry entry : entries) {
                        setInsertParameters(stmt, entry);
                        stmt.addBatch();
                    }
                    // Sends all queued rows in one round of execution; nothing is durable until
                    // the commit that follows.
                    stmt.executeBatch();
                    conn.commit();
                } catch (SQLException e) {
                    // Discards any rows already inserted in this transaction, then rethrows so the
                    // outer catch wraps the same exception.
                    conn.rollback();
                    throw e;
                } finally {
                    // Runs on both success and failure, so later use of this connection starts in
                    // the default auto-commit mode.
                    conn.setAutoCommit(true);
                }
            } catch (SQLException e) {
                throw new StorageException("Failed to store batch entries", e);
            }
        }, executor);
    }

    @Override
    public CompletableFuture<List<LogEntry>> findByPlayer(String playerName, int limit, int offset) {
        Objects.requireNonNull(playerName, "playerName must not be null");
        return CompletableFuture.supplyAsync(() -> {
            try (Connection conn = pool.getConnection();
                 PreparedStatement stmt = conn.prepareStatement(SELECT_BY_PLAYER_SQL)) {
                stmt.setString(1, playerName);
                // limit and offset go to the database unchanged; no range check happens here.
                stmt.setInt(2, limit);
                stmt.setInt(3, offset);
                return executeQuery(stmt);
            } catch (SQLException e) {
                throw new StorageException("Failed to find entries by player", e);
            }
        }, executor);
    }

    @Override
    public CompletableFuture<List<LogEntry>> findByPlayerUuid(UUID uuid, int limit, int offset) {
        Objects.requireNonNull(uuid, "uuid must not be null");
        return CompletableFuture.supplyAsync(() -> {
            try (Connection conn = pool.getConnection();
                 PreparedStatement stmt = conn.prepareStatement(SELECT_BY_UUID_SQL)) {
                // Matches the text form written by setInsertParameters.
                stmt.setString(1, uuid.toString());
                stmt.setInt(2, limit);
                stmt.setInt(3, offset);
                return executeQuery(stmt);
            } catch (SQLException e) {
                throw new StorageException("Failed to find entries by UUID", e);
            }
        }, executor);
    }

    @Override
    public CompletableFuture<List<LogEntry>> findByType(LogType type, int limit, int offset) {
        Objects.requireNonNull(type, "type must not be null");
        return CompletableFuture.supplyAsync(() -> {
            try (Connection conn = pool.getConnection();
                 PreparedStatement stmt = conn.prepareStatement(SELECT_BY_TYPE_SQL)) {
                // name() is the same form setInsertParameters stores and mapResultSet reads back
                // with valueOf.
                stmt.setString(1, type.name());
                stmt.setInt(2, limit);
                stmt.setInt(3, offset);
                return executeQuery(stmt);
            } catch (SQLException e) {
                throw new StorageException("Failed to find entries by type", e);
            }
        }, executor);
    }

    @Override
    public CompletableFuture<List<LogEntry>> findByDateRange(Instant start, Instant end, int limit, int offset) {
        Objects.requireNonNull(start, "start must not be null");
        Objects.requireNonNull(end, "end must not be null");
        return CompletableFuture.supplyAsync(() -> {
            try (Connection conn = pool.getConnection();
                 PreparedStatement stmt = conn.prepareStatement(SELECT_BY_DATE_RANGE_SQL)) {
                // Instants become epoch milliseconds, the unit the timestamp column holds.
                stmt.setLong(1, start.toEpochMilli());
                stmt.setLong(2, end.toEpochMilli());
                stmt.setInt(3, limit);
                stmt.setInt(4, offset);
                return executeQuery(stmt);
            } catch (SQLException e) {
                throw new StorageException("Failed to find entries by date range", e);
            }
        }, executor);
    }

    @Override
    public CompletableFuture<List<LogEntry>> findByContent(String searchTerm, int limit, int offset) {
        Objects.requireNonNull(searchTerm, "searchTerm must not be null");
        return CompletableFuture.supplyAsync(() -> {
            try (Connection conn = pool.getConnection();
                 PreparedStatement stmt = conn.prepareStatement(SELECT_BY_CONTENT_SQL)) {
                // A term of "fire" becomes "%fire%", matching it anywhere in the content.
                stmt.setString(1, "%" + searchTerm + "%");
                stmt.setInt(2, limit);
                stmt.setInt(3, offset);
                return executeQuery(stmt);
            } catch (SQLException e) {
                throw new StorageException("Failed to find entries by content", e);
            }
        }, executor);
    }

    @Override
    public CompletableFuture<Long> count() {
        return CompletableFuture.supplyAsync(() -> {
            try (Connection conn = pool.getConnection();
                 PreparedStatement stmt = conn.prepareStatement(COUNT_ALL_SQL);
                 ResultSet rs = stmt.executeQuery()) {
                // An empty result set yields 0 rather than an exception.
                return rs.next() ? rs.getLong(1) : 0L;
            } catch (SQLException e) {
                throw new StorageException("Failed to count entries", e);
            }
        }, executor);
    }

    @Override
    public CompletableFuture<Long> countByPlayer(String playerName) {
        Objects.requireNonNull(playerName, "playerName must not be null");
        return CompletableFuture.supplyAsync(() -> {
            try (Connection conn = pool.getConnection();
                 PreparedStatement stmt = conn.prepareStatement(COUNT_BY_PLAYER_SQL)) {
                stmt.setString(1, playerName);
                // The inner try closes the result set before the statement and connection are
                // closed.
                try (ResultSet rs = stmt.executeQuery()) {
                    return rs.next() ? rs.getLong(1) : 0L;
                }
            } catch (SQLException e) {
                throw new StorageException("Failed to count entries by player", e);
            }
        }, executor);
    }

    @Override
    public CompletableFuture<Long> countByType(LogType type) {
        Objects.requireNonNull(type, "type must not be null");
        return CompletableFuture.supplyAsync(() -> {
            try (Connection conn = pool.getConnection();
                 PreparedStatement stmt = conn.prepareStatement(COUNT_BY_TYPE_SQL)) {
                stmt.setString(1, type.name());
                try (ResultSet rs = stmt.executeQuery()) {
                    return rs.next() ? rs.getLong(1) : 0L;
                }
            } catch (SQLException e) {
                throw new StorageException("Failed to count entries by type", e);
            }
        }, executor);
    }

    @Override
    public CompletableFuture<Long> deleteOlderThan(Instant cutoff) {
        Objects.requireNonNull(cutoff, "cutoff must not be null");
        return CompletableFuture.supplyAsync(() -> {
            try (Connection conn = pool.getConnection();
                 PreparedStatement stmt = conn.prepareStatement(DELETE_OLDER_THAN_SQL)) {
                stmt.setLong(1, cutoff.toEpochMilli());
                // executeUpdate reports the deleted row count as an int, widened here to fit the
                // Long future.
                return (long) stmt.executeUpdate();
            } catch (SQLException e) {
                throw new StorageException("Failed to delete old entries", e);
            }
        }, executor);
    }

    @Override
    public boolean isAvailable() {
        // Both must hold: the schema was created and the pool is still running.
        return available.get() && pool.isRunning();
    }

    @Override
    public String getStorageType() {
        return STORAGE_TYPE;
    }

    @Override
    public void close() {
        // Cleared first so isAvailable reports false while the executor drains.
        available.set(false);
        // shutdown lets queued tasks finish; if they take longer than five seconds, shutdownNow
        // interrupts them.
        executor.shutdown();
        try {
            if (!executor.awaitTermination(5, TimeUnit.SECONDS)) {
                executor.shutdownNow();
            }
        } catch (InterruptedException e) {
            executor.shutdownNow();
            // Restores the interrupt status that awaitTermination cleared, so the caller can still
            // see it.
            Thread.currentThread().interrupt();
        }
    }

    // ---- Internal helpers ----

    private void setInsertParameters(PreparedStatement stmt, LogEntry entry) throws SQLException {
        // Positions must follow the column order in INSERT_SQL.
        stmt.setString(1, entry.type().name());
        stmt.setString(2, entry.playerUuid().toString());
        stmt.setString(3, entry.playerName());
        stmt.setString(4, entry.content());
        stmt.setString(5, entry.world());
        stmt.setInt(6, entry.x());
        stmt.setInt(7, entry.y());
        stmt.setInt(8, entry.z());
        // A null ip is written as SQL NULL with an explicit VARCHAR type, since the column is the
        // only nullable one.
        if (entry.ip() != null) {
            stmt.setString(9, entry.ip());
        } else {
            stmt.setNull(9, Types.VARCHAR);
        }
        // Only milliseconds are stored, so an Instant of 1.0005 seconds is read back as 1.000
        // seconds.
        stmt.setLong(10, entry.timestamp().toEpochMilli());
    }

    /**
     * Reads every row the statement returns; no rows gives an empty list, never null.
     */
    private List<LogEntry> executeQuery(PreparedStatement stmt) throws SQLException {
        List<LogEntry> entries = new ArrayList<>();
        try (ResultSet rs = stmt.executeQuery()) {
            while (rs.next()) {
                entries.add(mapResultSet(rs));
            }
        }
        return entries;
    }

    private LogEntry mapResultSet(ResultSet rs) throws SQLException {
        // Columns are read by name, so the SELECT * queries work whatever the column order.
        // valueOf and UUID.fromString throw if the stored type or UUID text is not recognised, and
        // a NULL ip comes back as null.
        return LogEntry.builder()
            .type(LogType.valueOf(rs.getString("type")))
            .playerUuid(UUID.fromString(rs.getString("player_uuid")))
            .playerName(rs.getString("player_name"))
            .content(rs.getString("content"))
            .world(rs.getString("world"))
            .x(rs.getInt("x"))
            .y(rs.getInt("y"))
            .z(rs.getInt("z"))
            .ip(rs.getString("ip"))
            .timestamp(Instant.ofEpochMilli(rs.getLong("timestamp")))
            .build();
    }
}
