/*
 * Runs the plugin and every storage provider against real backends: a MySQL-compatible server and
 * Redis on local default ports, and MongoDB in an in-process server started once for the class.
 * The plugin test first seeds an old entry through a provider, then starts the plugin on the same
 * backend with one-day auto-archive, so "ccl clear" archives and deletes only that entry. The
 * provider test checks finds, counts and deletes for every StorageType. provider() and close()
 * share the pool field, so each provider must be closed before the next one is built.
 */
package com.ralnevex;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoClients;
import com.ralnevex.api.LogEntry;
import com.ralnevex.api.LogType;
import com.ralnevex.config.StorageConfig;
import com.ralnevex.config.StorageConfig.StorageType;
import com.ralnevex.domain.LogFormatter;
import com.ralnevex.infrastructure.database.ConnectionPool;
import com.ralnevex.infrastructure.storage.FileStorageProvider;
import com.ralnevex.infrastructure.storage.MongoStorageProvider;
import com.ralnevex.infrastructure.storage.RedisStorageProvider;
import com.ralnevex.infrastructure.storage.SqlStorageProvider;
import com.ralnevex.infrastructure.storage.StorageProvider;

import de.bwaldvogel.mongo.MongoServer;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.Instant;
import java.util.List;
import java.util.UUID;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

import redis.clients.jedis.Jedis;
import standin.mongo.MongoStandIn;

/**
 * Each backend on its real server: MariaDB and Redis on this machine, MongoDB in the stand-in.
 */
class StorageBackendsTest {

    /**
     * This URL names no database, so startServers can create the database before anything connects
     * to it.
     */
    private static final String MYSQL_URL = "jdbc:mysql://127.0.0.1:3306/";
    private static final String DATABASE = "ralnevex_test";
    /**
     * Index 1 keeps flushDB in reset limited to this test's Redis database.
     */
    private static final int REDIS_DATABASE = 1;

    private static MongoServer mongo;
    /**
     * Read once after the server picks its port, and used both in the plugin config and for
     * providers built directly.
     */
    private static String mongoUri;

    @TempDir
    Path root;

    private ConnectionPool pool;

    @BeforeAll
    static void startServers() throws Exception {
        // Port 0 lets the server choose a free port.
        mongo = MongoStandIn.start(0);
        mongoUri = mongo.getConnectionString();
        try (Connection connection = DriverManager.getConnection(MYSQL_URL, "root", "");
             Statement statement = connection.createStatement()) {
            // IF NOT EXISTS lets repeated runs reuse the database.
            statement.execute("CREATE DATABASE IF NOT EXISTS " + DATABASE);
        }
    }

    @AfterAll
    static void stopServers() {
        mongo.shutdownNow();
    }

    @ParameterizedTest
    @EnumSource(value = StorageType.class, names = {"SQLITE", "MYSQL", "REDIS", "MONGODB"})
    void pluginLogsCountsAndClearsOnEachBackend(StorageType type) throws Exception {
        reset(type);
        StorageProvider provider = provider(type);
        // get() blocks until the seeded entry is stored, so it exists before the plugin opens the
        // same backend.
        provider.storeBatch(List.of(entry("Old", LogType.CHAT, "old hello", "2020-01-01T00:00:00Z"))).get();
        // The test's connection and any pool are released before the plugin opens its own.
        close(provider);

        // The mysql, redis and mongodb sections are filled in for every type, so one text serves
        // each run. auto-archive-days 1 makes the 2020 entry old enough to clear.
        String config = """
                storage:
                  type: %s
                  mysql: {host: 127.0.0.1, database: %s}
                  redis: {host: 127.0.0.1, database: %d}
                  mongodb: {connection-string: '%s', database: %s}
                archive:
                  auto-archive-days: 1
                """.formatted(type, DATABASE, REDIS_DATABASE, mongoUri, DATABASE);
        try (PluginServer server = PluginServer.start(root, config)) {
            server.await("Storage: " + (type == StorageType.REDIS || type == StorageType.MONGODB ? type : "SQL"));
            server.line("join Steve");
            server.line("join Alex");
            server.line("chat Steve hello world");
            server.line("chat Alex hello");
            server.line("as Steve spawn home");

            // The count is 3: "old hello" from the seed plus the chats "hello world" and "hello".
            // awaitReply retries because the newest entries may not be stored yet.
            awaitReply(server, "ccl count hello", "Word 'hello' was used 3 time(s) globally.");
            awaitReply(server, "ccl count spawn", "Word 'spawn' was used 1 time(s) globally.");
            // Filtering by player leaves only Steve's "hello world".
            server.line("ccl count hello Steve");
            server.await("Word 'hello' was used 1 time(s) by Steve.");

            server.line("ccl clear");
            // clear moves the one entry older than a day to an archive file whose name starts with
            // this prefix, then deletes it, so the hello count drops from 3 to 2.
            server.await("Archived 1 entries to ralnevex-archive-");
            server.await("Deleted 1 entries.");
            awaitReply(server, "ccl count hello", "Word 'hello' was used 2 time(s) globally.");
        }
        // Reading the table directly after shutdown should find the five entries for Steve and
        // Alex: two joins, two chats and one command.
        if (type == StorageType.MYSQL) {
            try (Connection connection = DriverManager.getConnection(MYSQL_URL + DATABASE, "root", "");
                 ResultSet rows = connection.createStatement().executeQuery(
                         "SELECT COUNT(*) FROM ralnevex_logs WHERE player_name IN ('Steve', 'Alex')")) {
                rows.next();
                assertEquals(5, rows.getInt(1));
            }
        }
    }

    @ParameterizedTest
    @EnumSource(StorageType.class)
    void providerFindsCountsAndDeletes(StorageType type) throws Exception {
        reset(type);
        StorageProvider provider = provider(type);
        try {
            LogEntry steveChat = entry("Steve", LogType.CHAT, "Hello there", "2020-01-01T00:00:00Z");
            // The fractional-second timestamp checks that milliseconds survive a round trip, since
            // the results are compared with equals.
            LogEntry steveCommand = entry("Steve", LogType.COMMAND, "/spawn", "2021-01-01T00:00:00.250Z");
            // The '|' inside the content checks that the character used as a field separator in
            // log lines is stored and read back unchanged.
            LogEntry alexChat = entry("Alex", LogType.CHAT, "hello | again", "2022-01-01T00:00:00Z");
            // This entry reuses alexChat's UUID so that the UUID lookup finds both, and it adds an
            // address and a negative coordinate that the entry() helper never sets.
            LogEntry alexLogin = new LogEntry(LogType.LOGIN, alexChat.playerUuid(), "Alex", "Alex joined the server",
                    "world_nether", -12, 64, 300, "203.0.113.42", Instant.parse("2023-01-01T00:00:00Z"));
            provider.store(steveChat).get();
            provider.storeBatch(List.of(steveCommand, alexChat, alexLogin)).get();

            // The lower-case name still matches "Steve", and the results come newest first.
            assertEquals(List.of(steveCommand, steveChat), provider.findByPlayer("steve", 10, 0).get());
            assertEquals(List.of(alexLogin, alexChat), provider.findByPlayerUuid(alexChat.playerUuid(), 10, 0).get());
            assertEquals(List.of(alexChat, steveChat), provider.findByType(LogType.CHAT, 10, 0).get());
            // Limit 1 with offset 1 skips the newest chat, Alex's, and returns Steve's.
            assertEquals(List.of(steveChat), provider.findByType(LogType.CHAT, 1, 1).get());
            // The range starts at steveCommand and ends at alexLogin, but alexLogin is missing
            // from the result, so the start is inclusive and the end exclusive.
            assertEquals(List.of(alexChat, steveCommand),
                    provider.findByDateRange(steveCommand.timestamp(), alexLogin.timestamp(), 10, 0).get());
            // The search ignores case: "HELLO" matches "Hello there" and "hello | again" but not
            // "/spawn".
            assertEquals(List.of(alexChat, steveChat), provider.findByContent("HELLO", 10, 0).get());

            assertEquals(4L, provider.count().get());
            assertEquals(2L, provider.countByPlayer("ALEX").get());
            assertEquals(1L, provider.countByType(LogType.LOGIN).get());

            // The cutoff is alexChat's time, so only the 2020 and 2021 entries are removed, and
            // alexChat itself stays.
            assertEquals(2L, provider.deleteOlderThan(alexChat.timestamp()).get());
            assertEquals(List.of(alexLogin, alexChat), provider.findByDateRange(Instant.EPOCH, Instant.now(), 10, 0).get());
        } finally {
            close(provider);
        }
    }

    /**
     * Resends the command up to 100 times, 100 ms apart, until a reply line contains the expected
     * text. Clearing the output first stops an earlier reply from matching. An
     * IllegalStateException from await ends the retries and leads to the failure.
     */
    private static void awaitReply(PluginServer server, String command, String reply) throws InterruptedException {
        for (int attempt = 0; attempt < 100; attempt++) {
            server.server.clearOutput();
            server.line(command);
            try {
                server.server.await("Word '", PluginServer.TIMEOUT_MILLIS);
                if (server.server.output().stream().anyMatch(line -> line.contains(reply))) {
                    return;
                }
            } catch (IllegalStateException e) {
                break;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("never answered \"" + reply + "\": " + server.server.output());
    }

    /**
     * nameUUIDFromBytes gives the same UUID for the same name every time. Entries built here have
     * no address and a fixed location.
     */
    private static LogEntry entry(String player, LogType type, String content, String time) {
        return new LogEntry(type, UUID.nameUUIDFromBytes(player.getBytes()), player, content, "world", 1, 2, 3,
                null, Instant.parse(time));
    }

    /** The provider as RalneVexPlugin builds it for the test's config. */
    private StorageProvider provider(StorageType type) throws Exception {
        // Builds the provider that the plugin would create for this type. The SQL types also keep
        // their pool in the field so that close() can release it.
        StorageProvider provider = switch (type) {
            case FILE -> new FileStorageProvider(root.resolve("plugins/RalneVex"), new LogFormatter("%content"), true);
            case SQLITE, MYSQL -> {
                StorageConfig config = StorageConfig.builder().type(type).mysqlHost("127.0.0.1").mysqlDatabase(DATABASE)
                        .sqliteFile(root.resolve("plugins/RalneVex").toFile().getAbsolutePath() + "/ralnevex.db")
                        .build();
                // The folder must exist before the pool initializes, so that the SQLite file can
                // be created in it.
                root.resolve("plugins/RalneVex").toFile().mkdirs();
                pool = new ConnectionPool(config);
                pool.initialize();
                yield new SqlStorageProvider(pool);
            }
            case REDIS -> new RedisStorageProvider("127.0.0.1", 6379, "", REDIS_DATABASE);
            case MONGODB -> new MongoStorageProvider(mongoUri, DATABASE, "logs");
        };
        // Blocks until initialization finishes, so a backend that cannot be reached fails here and
        // not in a later call.
        provider.initialize().get();
        return provider;
    }

    private void close(StorageProvider provider) {
        provider.close();
        // Only the SQL types set pool. Resetting it to null stops a later close from closing the
        // same pool again.
        if (pool != null) {
            pool.close();
            pool = null;
        }
    }

    /**
     * SQLite and FILE need no cleanup because each test gets a fresh temporary root.
     */
    private static void reset(StorageType type) throws Exception {
        switch (type) {
            case MYSQL -> {
                try (Connection connection = DriverManager.getConnection(MYSQL_URL + DATABASE, "root", "");
                     Statement statement = connection.createStatement()) {
                    statement.execute("DROP TABLE IF EXISTS ralnevex_logs");
                }
            }
            case REDIS -> {
                try (Jedis jedis = new Jedis("127.0.0.1", 6379)) {
                    jedis.select(REDIS_DATABASE);
                    // flushDB clears only the database chosen by select.
                    jedis.flushDB();
                }
            }
            case MONGODB -> {
                try (MongoClient client = MongoClients.create(mongoUri)) {
                    client.getDatabase(DATABASE).drop();
                }
            }
            default -> {
            }
        }
    }
}
