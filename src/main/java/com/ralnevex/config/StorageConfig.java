/*
 * Holds the settings for one of five storage backends as a single immutable record, with the
 * fields for every backend present side by side whichever type is chosen. StorageType.fromString
 * turns configuration text into a backend and falls back to FILE when the text is empty or
 * unknown. Both defaults() and the Builder start from the DEFAULT_ constants. As a result, a
 * builder with no setters called builds a record equal to defaults() under record equality. Every
 * instance passes through the canonical constructor, so its null and port checks apply to built
 * and default configs alike.
 */
package com.ralnevex.config;

import java.util.Objects;

/**
 * Storage configuration for log persistence.
 * Supports File, SQLite, MySQL, MongoDB, and Redis backends.
 * <p>
 * This config uses a flat structure with database-specific fields grouped by prefix.
 *
 * @param type Storage backend type
 * @param fileDirectory File storage directory (for legacy mode)
 * @param sqliteFile SQLite database filename
 * @param mysqlHost MySQL connection host
 * @param mysqlPort MySQL connection port
 * @param mysqlDatabase MySQL database name
 * @param mysqlUsername MySQL username
 * @param mysqlPassword MySQL password
 * @param poolMinIdle Minimum idle connections in pool
 * @param poolMaxSize Maximum connections in pool
 * @param poolConnectionTimeout Connection timeout in milliseconds
 * @param poolIdleTimeout Idle connection timeout in milliseconds
 */
public record StorageConfig(
        StorageType type,
        String fileDirectory,
        String sqliteFile,
        String mysqlHost,
        int mysqlPort,
        String mysqlDatabase,
        String mysqlUsername,
        String mysqlPassword,
        int poolMinIdle,
        int poolMaxSize,
        int poolConnectionTimeout,
        int poolIdleTimeout,
        String mongoConnectionString,
        String mongoDatabase,
        String mongoCollection,
        String redisHost,
        int redisPort,
        String redisPassword,
        int redisDatabase,
        boolean redisCacheEnabled,
        int redisCacheTtlSeconds
) {
    /**
     * Storage backend types.
     */
    public enum StorageType {
        /** Legacy file-based storage */
        FILE,
        /** SQLite database - single-file no-install */
        SQLITE,
        /** MySQL database with connection pooling */
        MYSQL,
        /** MongoDB document database */
        MONGODB,
        /** Redis (Memory database) */
        REDIS;

        /**
         * Parse from string (case-insensitive).
         *
         * @param value string value
         * @return storage type, or FILE if not recognized
         */
        public static StorageType fromString(String value) {
            // The null and empty test comes first so that toUpperCase is never called on null. An
            // empty string is treated the same as a missing value.
            if (value == null || value.isEmpty()) {
                return FILE;
            }
            // Upper-casing lets "mysql", "MySql" and "MYSQL" all resolve to MYSQL. valueOf still
            // needs the exact constant name after that, so input such as " mysql" with a space, or
            // "my-sql", throws and is caught below.
            try {
                return StorageType.valueOf(value.toUpperCase());
            } catch (IllegalArgumentException e) {
                // Unrecognised names, for example "postgres", map to FILE rather than failing. A
                // misspelt type therefore yields file storage with no error raised.
                return FILE;
            }
        }
    }

    // Default constants

    public static final String DEFAULT_FILE_DIRECTORY = "logs";

    /**
     * Pairs with fileDirectory; which field is read depends on the chosen StorageType, and the
     * unused one keeps its default.
     */
    public static final String DEFAULT_SQLITE_FILE = "ralnevex.db";

    public static final String DEFAULT_MYSQL_HOST = "localhost";
    public static final int DEFAULT_MYSQL_PORT = 3306;
    public static final String DEFAULT_MYSQL_DATABASE = "ralnevex";
    public static final String DEFAULT_MYSQL_USERNAME = "root";
    public static final String DEFAULT_MYSQL_PASSWORD = "";

    public static final int DEFAULT_POOL_MIN_IDLE = 2;
    public static final int DEFAULT_POOL_MAX_SIZE = 10;
    /**
     * Pool timeouts are in milliseconds: 30000 is thirty seconds to obtain a connection and 600000
     * is ten minutes before an idle one is released.
     */
    public static final int DEFAULT_POOL_CONNECTION_TIMEOUT = 30000;
    public static final int DEFAULT_POOL_IDLE_TIMEOUT = 600000;

    public static final String DEFAULT_MONGO_CONNECTION_STRING = "mongodb://localhost:27017";
    public static final String DEFAULT_MONGO_DATABASE = "ralnevex";
    public static final String DEFAULT_MONGO_COLLECTION = "logs";

    public static final String DEFAULT_REDIS_HOST = "localhost";
    public static final int DEFAULT_REDIS_PORT = 6379;
    public static final String DEFAULT_REDIS_PASSWORD = "";
    public static final int DEFAULT_REDIS_DATABASE = 0;
    /**
     * The Redis cache is off by default. When it is turned on, the TTL below of 3600 seconds keeps
     * an entry for one hour.
     */
    public static final boolean DEFAULT_REDIS_CACHE_ENABLED = false;
    public static final int DEFAULT_REDIS_CACHE_TTL_SECONDS = 3600;

    /**
     * Only the type and the five file, SQLite and MySQL strings are null-checked here. The Mongo
     * and Redis strings and all the pool and Redis numbers are stored as given.
     */
    public StorageConfig {
        Objects.requireNonNull(type, "type must not be null");
        Objects.requireNonNull(fileDirectory, "fileDirectory must not be null");
        Objects.requireNonNull(sqliteFile, "sqliteFile must not be null");
        Objects.requireNonNull(mysqlHost, "mysqlHost must not be null");
        Objects.requireNonNull(mysqlDatabase, "mysqlDatabase must not be null");
        Objects.requireNonNull(mysqlUsername, "mysqlUsername must not be null");
        Objects.requireNonNull(mysqlPassword, "mysqlPassword must not be null");

        // The range check accepts ports 1 through 65535. For example, 3306 passes, while 0 or
        // 70000 throws when the record is created.
        if (mysqlPort < 1 || mysqlPort > 65535) {
            throw new IllegalArgumentException("MySQL port must be between 1 and 65535");
        }
    }

    /**
     * Create default storage configuration (File-based).
     *
     * @return default storage configuration
     */
    public static StorageConfig defaults() {
        // Arguments are positional and must follow the record component order exactly. Several
        // neighbours share a type, so swapping two Strings or two ints would still compile.
        return new StorageConfig(
                StorageType.FILE,
                DEFAULT_FILE_DIRECTORY,
                DEFAULT_SQLITE_FILE,
                DEFAULT_MYSQL_HOST,
                DEFAULT_MYSQL_PORT,
                DEFAULT_MYSQL_DATABASE,
                DEFAULT_MYSQL_USERNAME,
                DEFAULT_MYSQL_PASSWORD,
                DEFAULT_POOL_MIN_IDLE,
                DEFAULT_POOL_MAX_SIZE,
                DEFAULT_POOL_CONNECTION_TIMEOUT,
                DEFAULT_POOL_IDLE_TIMEOUT,
                DEFAULT_MONGO_CONNECTION_STRING,
                DEFAULT_MONGO_DATABASE,
                DEFAULT_MONGO_COLLECTION,
                DEFAULT_REDIS_HOST,
                DEFAULT_REDIS_PORT,
                DEFAULT_REDIS_PASSWORD,
                DEFAULT_REDIS_DATABASE,
                DEFAULT_REDIS_CACHE_ENABLED,
                DEFAULT_REDIS_CACHE_TTL_SECONDS
        );
    }

    /**
     * Create a builder for StorageConfig.
     *
     * @return a new builder instance
     */
    public static Builder builder() {
        // Each call returns a fresh builder seeded with the defaults, so separate callers never
        // share builder state.
        return new Builder();
    }

    /**
     * Check if the storage type is file-based.
     *
     * @return true if using file storage
     */
    public boolean isFileStorage() {
        // Equality against the enum constant means only FILE returns true; the other four types
        // return false.
        return type == StorageType.FILE;
    }

    /**
     * Check if the storage type is a database (SQLite or MySQL).
     * Note: MongoDB and Redis are not counted here.
     *
     * @return true if using database storage
     */
    public boolean isDatabaseStorage() {
        // For MONGODB and REDIS both this method and isFileStorage return false, so a caller
        // branching on the two sees neither case.
        return type == StorageType.SQLITE || type == StorageType.MYSQL;
    }

    /**
     * Builder for creating StorageConfig instances.
     */
    public static class Builder {
        /**
         * These initialisers mirror the arguments of defaults() one for one. Keep the two in step
         * when adding a field, or an empty builder will stop matching defaults().
         */
        private StorageType type = StorageType.FILE;
        private String fileDirectory = DEFAULT_FILE_DIRECTORY;
        private String sqliteFile = DEFAULT_SQLITE_FILE;
        private String mysqlHost = DEFAULT_MYSQL_HOST;
        private int mysqlPort = DEFAULT_MYSQL_PORT;
        private String mysqlDatabase = DEFAULT_MYSQL_DATABASE;
        private String mysqlUsername = DEFAULT_MYSQL_USERNAME;
        private String mysqlPassword = DEFAULT_MYSQL_PASSWORD;
        private int poolMinIdle = DEFAULT_POOL_MIN_IDLE;
        private int poolMaxSize = DEFAULT_POOL_MAX_SIZE;
        private int poolConnectionTimeout = DEFAULT_POOL_CONNECTION_TIMEOUT;
        private int poolIdleTimeout = DEFAULT_POOL_IDLE_TIMEOUT;
        private String mongoConnectionString = DEFAULT_MONGO_CONNECTION_STRING;
        private String mongoDatabase = DEFAULT_MONGO_DATABASE;
        private String mongoCollection = DEFAULT_MONGO_COLLECTION;
        private String redisHost = DEFAULT_REDIS_HOST;
        private int redisPort = DEFAULT_REDIS_PORT;
        private String redisPassword = DEFAULT_REDIS_PASSWORD;
        private int redisDatabase = DEFAULT_REDIS_DATABASE;
        private boolean redisCacheEnabled = DEFAULT_REDIS_CACHE_ENABLED;
        private int redisCacheTtlSeconds = DEFAULT_REDIS_CACHE_TTL_SECONDS;

        private Builder() {
        }

        public Builder type(StorageType type) {
            this.type = type;
            return this;
        }

        public Builder fileDirectory(String fileDirectory) {
            this.fileDirectory = fileDirectory;
            return this;
        }

        public Builder sqliteFile(String sqliteFile) {
            this.sqliteFile = sqliteFile;
            return this;
        }

        public Builder mysqlHost(String mysqlHost) {
            this.mysqlHost = mysqlHost;
            return this;
        }

        public Builder mysqlPort(int mysqlPort) {
            // The port is checked as soon as the setter is called, with the same message as the
            // constructor. A bad value therefore fails at the call site rather than later at
            // build().
            if (mysqlPort < 1 || mysqlPort > 65535) {
                throw new IllegalArgumentException("MySQL port must be between 1 and 65535");
            }
            this.mysqlPort = mysqlPort;
            return this;
        }

        public Builder mysqlDatabase(String mysqlDatabase) {
            this.mysqlDatabase = mysqlDatabase;
            return this;
        }

        public Builder mysqlUsername(String mysqlUsername) {
            this.mysqlUsername = mysqlUsername;
            return this;
        }

        public Builder mysqlPassword(String mysqlPassword) {
            this.mysqlPassword = mysqlPassword;
            return this;
        }

        public Builder poolMinIdle(int poolMinIdle) {
            this.poolMinIdle = poolMinIdle;
            return this;
        }

        public Builder poolMaxSize(int poolMaxSize) {
            this.poolMaxSize = poolMaxSize;
            return this;
        }

        public Builder poolConnectionTimeout(int poolConnectionTimeout) {
            this.poolConnectionTimeout = poolConnectionTimeout;
            return this;
        }

        public Builder poolIdleTimeout(int poolIdleTimeout) {
            this.poolIdleTimeout = poolIdleTimeout;
            return this;
        }

        public Builder mongoConnectionString(String mongoConnectionString) {
            this.mongoConnectionString = mongoConnectionString;
            return this;
        }

        public Builder mongoDatabase(String mongoDatabase) {
            this.mongoDatabase = mongoDatabase;
            return this;
        }

        public Builder mongoCollection(String mongoCollection) {
            this.mongoCollection = mongoCollection;
            return this;
        }

        public Builder redisHost(String redisHost) {
            this.redisHost = redisHost;
            return this;
        }

        public Builder redisPort(int redisPort) {
            // Unlike mysqlPort, this setter stores any int; neither it nor the constructor checks
            // the Redis port range.
            this.redisPort = redisPort;
            return this;
        }

        public Builder redisPassword(String redisPassword) {
            this.redisPassword = redisPassword;
            return this;
        }

        public Builder redisDatabase(int redisDatabase) {
            this.redisDatabase = redisDatabase;
            return this;
        }

        public Builder redisCacheEnabled(boolean redisCacheEnabled) {
            this.redisCacheEnabled = redisCacheEnabled;
            return this;
        }

        public Builder redisCacheTtlSeconds(int redisCacheTtlSeconds) {
            this.redisCacheTtlSeconds = redisCacheTtlSeconds;
            return this;
        }

        public StorageConfig build() {
            // Setters accept null without checks, so a null type or MySQL string surfaces as a
            // NullPointerException here at build() rather than at the setter.
            return new StorageConfig(
                    type,
                    fileDirectory,
                    sqliteFile,
                    mysqlHost, mysqlPort, mysqlDatabase, mysqlUsername, mysqlPassword,
                    poolMinIdle, poolMaxSize, poolConnectionTimeout, poolIdleTimeout,
                    mongoConnectionString, mongoDatabase, mongoCollection,
                    redisHost, redisPort, redisPassword, redisDatabase,
                    redisCacheEnabled, redisCacheTtlSeconds
            );
        }
    }
}
