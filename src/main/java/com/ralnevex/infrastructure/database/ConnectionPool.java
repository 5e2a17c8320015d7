package com.ralnevex.infrastructure.database;

import com.ralnevex.config.StorageConfig;
import com.zaxxer.hikari.HikariConfig;
import com.zaxxer.hikari.HikariDataSource;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Connection pool implementation using HikariCP.
 * <p>
 * This class provides a connection pool for MySQL and SQLite databases.
 * <p>
 * Example usage:
 * <pre>{@code
 * ConnectionPool pool = new ConnectionPool(storageConfig);
 * pool.initialize();
 *
 * try (Connection conn = pool.getConnection()) {
 *     // Use connection
 * }
 *
 * pool.close();
 * }</pre>
 *
 * @see StorageConfig
 */
public class ConnectionPool implements AutoCloseable {

    private final StorageConfig config;
    private HikariDataSource dataSource;
    private final AtomicBoolean initialized;

    /**
     * Creates a new connection pool with the given configuration.
     *
     * @param config the storage configuration
     * @throws NullPointerException if config is null
     */
    public ConnectionPool(StorageConfig config) {
        // Only the configuration is fixed here; no connections exist until initialize() builds the
        // data source.
        this.config = Objects.requireNonNull(config, "config must not be null");
        this.initialized = new AtomicBoolean(false);
    }

    /**
     * Initializes the connection pool.
     * <p>
     * This method must be called before using the pool.
     * It creates the HikariCP data source with the configured settings.
     * Calling it again while initialized does nothing.
     */
    public synchronized void initialize() {
        // The method is synchronized, so concurrent first calls still create at most one data
        // source.
        if (initialized.get()) {
            return;
        }

        HikariConfig hikariConfig = new HikariConfig();

        // Pool sizing first so the SQLite configuration can restrict it
        hikariConfig.setMinimumIdle(config.poolMinIdle());
        hikariConfig.setMaximumPoolSize(config.poolMaxSize());

        // Configure based on storage type
        switch (config.type()) {
            case SQLITE -> {
                // SQLite overwrites the pool sizes set above with 1, so the configured minimum
                // idle and maximum size have no effect for this type.
                configureSqlite(hikariConfig);
            }
            case MYSQL -> {
                configureMysql(hikariConfig);
            }
            // Throwing here leaves dataSource unset and initialized false, so a later call starts
            // over.
            default -> throw new IllegalArgumentException(
                "Unsupported storage type for SQL: " + config.type()
            );
        }

        // Common pool settings
        hikariConfig.setConnectionTimeout(config.poolConnectionTimeout());
        hikariConfig.setIdleTimeout(config.poolIdleTimeout());
        hikariConfig.setPoolName("RalneVex-Pool");

        dataSource = new HikariDataSource(hikariConfig);
        // The flag is set only after the data source was built; if the constructor throws, the
        // pool stays uninitialized.
        initialized.set(true);
    }

    /**
     * Configures the pool for SQLite.
     */
    private void configureSqlite(HikariConfig hikariConfig) {
        String file = config.sqliteFile();
        String jdbcUrl;

        if (":memory:".equals(file)) {
            jdbcUrl = "jdbc:sqlite::memory:";
            // The database lives only as long as its connection, so the pool never retires it.
            hikariConfig.setMaxLifetime(0);
        } else {
            jdbcUrl = "jdbc:sqlite:" + file;
        }

        hikariConfig.setJdbcUrl(jdbcUrl);
        hikariConfig.setDriverClassName("org.sqlite.JDBC");

        // SQLite-specific settings: a single connection
        hikariConfig.setMaximumPoolSize(1);
        // With one pooled connection, callers of getConnection wait up to the connection timeout
        // while it is held. For ":memory:" the database lives only as long as that connection, so
        // keeping it idle keeps the data.
        hikariConfig.setMinimumIdle(1);

        // Enable WAL mode via connection pool customization
        hikariConfig.addDataSourceProperty("journal_mode", "WAL");
        hikariConfig.addDataSourceProperty("synchronous", "NORMAL");
    }

    /**
     * Configures the pool for MySQL.
     */
    private void configureMysql(HikariConfig hikariConfig) {
        String jdbcUrl = String.format(
            "jdbc:mysql://%s:%d/%s",
            config.mysqlHost(),
            config.mysqlPort(),
            config.mysqlDatabase()
        );

        hikariConfig.setJdbcUrl(jdbcUrl);
        hikariConfig.setUsername(config.mysqlUsername());
        hikariConfig.setPassword(config.mysqlPassword());
        hikariConfig.setDriverClassName("com.mysql.cj.jdbc.Driver");

        // MySQL-specific optimizations
        hikariConfig.addDataSourceProperty("cachePrepStmts", "true");
        hikariConfig.addDataSourceProperty("prepStmtCacheSize", "250");
        hikariConfig.addDataSourceProperty("prepStmtCacheSqlLimit", "2048");
        hikariConfig.addDataSourceProperty("useServerPrepStmts", "true");
        hikariConfig.addDataSourceProperty("useLocalSessionState", "true");
        hikariConfig.addDataSourceProperty("rewriteBatchedStatements", "true");
        hikariConfig.addDataSourceProperty("cacheResultSetMetadata", "true");
        hikariConfig.addDataSourceProperty("cacheServerConfiguration", "true");
        hikariConfig.addDataSourceProperty("elideSetAutoCommits", "true");
        hikariConfig.addDataSourceProperty("maintainTimeStats", "false");
    }

    /**
     * Gets a connection from the pool.
     * <p>
     * The connection must be closed after use to return it to the pool.
     *
     * @return a database connection
     * @throws IllegalStateException if the pool is not initialized
     * @throws SQLException          if a connection cannot be obtained
     */
    public Connection getConnection() throws SQLException {
        // After close() the data source is still set but initialized is false, so this rejects use
        // of a closed pool.
        if (!initialized.get() || dataSource == null) {
            throw new IllegalStateException("Connection pool is not initialized");
        }
        return dataSource.getConnection();
    }

    /**
     * Checks if the pool is running and available.
     *
     * @return true if the pool is running
     */
    public boolean isRunning() {
        // After close() dataSource stays non-null, so isClosed() is what reports a closed pool.
        return initialized.get() && dataSource != null && !dataSource.isClosed();
    }

    /**
     * Gets the total number of connections in the pool.
     *
     * @return total pool size
     */
    public int getTotalConnections() {
        if (dataSource == null) {
            return 0;
        }
        // Before initialize() and while the pool bean is unavailable, this reports 0 rather than
        // throwing.
        return dataSource.getHikariPoolMXBean() != null
                ? dataSource.getHikariPoolMXBean().getTotalConnections()
                : 0;
    }

    /**
     * Gets the number of idle connections in the pool.
     *
     * @return idle connection count
     */
    public int getIdleConnections() {
        if (dataSource == null) {
            return 0;
        }
        return dataSource.getHikariPoolMXBean() != null
                ? dataSource.getHikariPoolMXBean().getIdleConnections()
                : 0;
    }

    /**
     * Gets the number of active connections in the pool.
     *
     * @return active connection count
     */
    public int getActiveConnections() {
        if (dataSource == null) {
            return 0;
        }
        return dataSource.getHikariPoolMXBean() != null
                ? dataSource.getHikariPoolMXBean().getActiveConnections()
                : 0;
    }

    /**
     * Gets the JDBC URL of the database.
     *
     * @return JDBC connection string
     */
    public String getJdbcUrl() {
        if (dataSource == null) {
            // Null until initialize() has run.
            return null;
        }
        return dataSource.getJdbcUrl();
    }

    /**
     * Closes the connection pool and all connections.
     */
    @Override
    public synchronized void close() {
        // Closing twice does nothing; resetting the flag lets a later initialize() build a fresh
        // data source.
        if (dataSource != null && !dataSource.isClosed()) {
            dataSource.close();
        }
        initialized.set(false);
    }
}
