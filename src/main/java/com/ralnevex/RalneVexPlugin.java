/*
 * Bukkit plugin entry point that turns config.yml into an immutable RalneVexConfig, opens the
 * storage backend chosen by storage.type, and wires everything else through an Avaje BeanScope.
 * onEnable runs a fixed order: load configuration, open storage, build the bean scope from the
 * config and the storage adapter, pull the event listeners out of it, then defer command setup to
 * the next tick. The web dashboard and bStats metrics start only when their config flags allow it.
 * The nullable fields are shared between startup and onDisable, which closes whatever was created,
 * so a partial startup still shuts down.
 */
package com.ralnevex;

import com.ralnevex.adapters.in.bukkit.listeners.ChatEventListener;
import com.ralnevex.adapters.in.bukkit.listeners.CommandEventListener;
import com.ralnevex.adapters.in.bukkit.listeners.ConnectionEventListener;
import com.ralnevex.adapters.out.persistence.StorageProviderAdapter;
import com.ralnevex.api.TestingAPI;
import com.ralnevex.commands.RalneVexCommandExecutor;
import com.ralnevex.commands.Subcommand;
import com.ralnevex.commands.subcommands.ClearSubcommand;
import com.ralnevex.commands.subcommands.CountSubcommand;
import com.ralnevex.commands.subcommands.ReloadSubcommand;
import com.ralnevex.config.ArchiveConfig;
import com.ralnevex.config.BlacklistConfig;
import com.ralnevex.config.RalneVexConfig;
import com.ralnevex.config.LoggingConfig;
import com.ralnevex.config.NotificationConfig;
import com.ralnevex.config.PrivacyConfig;
import com.ralnevex.config.StorageConfig;
import com.ralnevex.core.ports.in.archive.ArchiveLogsUseCase;
import com.ralnevex.core.ports.in.logging.LogEventUseCase;
import com.ralnevex.core.ports.in.query.QueryLogsUseCase;
import com.ralnevex.core.ports.out.persistence.LogQueryRepository;
import com.ralnevex.core.ports.out.persistence.LogRepository;
import com.ralnevex.di.RalnevexModule;
import com.ralnevex.domain.IpAnonymizer;
import com.ralnevex.domain.LogFormatter;
import com.ralnevex.infrastructure.database.ConnectionPool;
import com.ralnevex.infrastructure.storage.FileStorageProvider;
import com.ralnevex.infrastructure.storage.MongoStorageProvider;
import com.ralnevex.infrastructure.storage.RedisStorageProvider;
import com.ralnevex.infrastructure.storage.SqlStorageProvider;
import com.ralnevex.infrastructure.storage.StorageProvider;
import io.avaje.inject.BeanScope;
import org.bstats.bukkit.Metrics;
import io.jooby.Jooby;
import io.jooby.Server;
import io.jooby.ServerOptions;
import io.jooby.netty.NettyServer;
import com.ralnevex.web.WebDashboardController;
import com.ralnevex.web.WebDashboardService;
import com.ralnevex.web.auth.JwtAuthHandler;
import com.ralnevex.web.middleware.RateLimiter;

import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import java.util.logging.Level;

import org.bukkit.command.PluginCommand;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.java.JavaPlugin;

/**
 * Main plugin class for RalneVex.
 * Wires together all hexagonal architecture components using Avaje Inject.
 */
public class RalneVexPlugin extends JavaPlugin {

    /**
     * Project identifier handed to the bStats Metrics constructor in initializeMetrics.
     */
    private static final int BSTATS_PLUGIN_ID = 28211;

    /**
     * Rebuilt by loadConfiguration on enable and on every reload; reassigning it does not change
     * the instance already registered in beanScope, nor the formatter or storage built from it.
     */
    private RalneVexConfig config;
    /**
     * Backend picked by the switch in initializeStorage; the web dashboard service also uses it
     * directly, and onDisable closes it.
     */
    private StorageProvider storageProvider;
    /**
     * Wraps storageProvider and is bound to both LogRepository and LogQueryRepository in the bean
     * scope.
     */
    private StorageProviderAdapter storageAdapter;
    /**
     * Set only for SQLITE and MYSQL storage and stays null for the other types, hence the null
     * check in onDisable.
     */
    private ConnectionPool connectionPool;
    /**
     * Stays null unless initializeWebDashboard reaches the point of creating the Netty server.
     */
    private Server webServer;
    /**
     * Holds the listeners and use cases; it can only be built after storageAdapter exists.
     */
    private BeanScope beanScope;

    /**
     * The order matters: storage must exist before initializeServices binds the adapter, and the
     * scope must exist before listeners and commands are fetched from it; any exception disables
     * the plugin, which runs onDisable on the partly set fields.
     */
    @Override
    public void onEnable() {
        // Writes the bundled config.yml only when the data folder has none yet, so user edits are
        // kept.
        saveDefaultConfig();

        try {
            loadConfiguration();
            initializeStorage();
            initializeServices();
            registerListeners();
            registerCommands();

            // Initialize web dashboard if enabled
            if (getConfig().getBoolean("web.enabled", false)) {
                // Dashboard failures are caught inside initializeWebDashboard, so they never
                // disable the plugin.
                initializeWebDashboard();
            }

            // Metrics are on unless metrics.enabled is explicitly false.
            if (getConfig().getBoolean("metrics.enabled", true)) {
                initializeMetrics();
            }

            getLogger().info("RalneVex v" + getDescription().getVersion() + " has been enabled!");
            // storageAdapter is non-null here because initializeStorage either assigned it or
            // threw.
            getLogger().info("Storage: " + storageAdapter.getStorageType());
        } catch (Exception e) {
            getLogger().log(Level.SEVERE, "Failed to enable RalneVex", e);
            getServer().getPluginManager().disablePlugin(this);
        }
    }

    /**
     * Shuts down in order: web server, bean scope, storage provider, then the connection pool the
     * SQL provider draws from.
     */
    @Override
    public void onDisable() {
        // Stop web dashboard first
        if (webServer != null) {
            try {
                // A failed stop is only logged, so the bean scope, storage and pool are still
                // closed afterwards.
                webServer.stop();
                getLogger().info("Web dashboard stopped.");
            } catch (Exception e) {
                getLogger().log(Level.WARNING, "Failed to stop web dashboard", e);
            }
        }

        if (beanScope != null) {
            beanScope.close();
        }

        if (storageProvider != null) {
            storageProvider.close();
        }

        if (connectionPool != null) {
            connectionPool.close();
        }

        getLogger().info("RalneVex has been disabled.");
    }

    /**
     * reloadConfig re-reads config.yml from disk, so a reload sees file edits; the field is
     * assigned only after every section builds, so a throwing section leaves the previous
     * RalneVexConfig in place.
     */
    private void loadConfiguration() {
        reloadConfig();
        config = RalneVexConfig.builder()
                .storage(buildStorageConfig())
                .logging(buildLoggingConfig())
                .blacklist(buildBlacklistConfig())
                .notifications(buildNotificationConfig())
                .privacy(buildPrivacyConfig())
                .archive(buildArchiveConfig())
                .build();
    }

    private StorageConfig buildStorageConfig() {
        // Falls back to FILE when storage.type is absent.
        String type = getConfig().getString("storage.type", "FILE");

        return StorageConfig.builder()
                .type(StorageConfig.StorageType.fromString(type))
                .fileDirectory(getConfig().getString("storage.file.directory", "logs"))
                .sqliteFile(getConfig().getString("storage.sqlite.file", "ralnevex.db"))
                .mysqlHost(getConfig().getString("storage.mysql.host", "localhost"))
                .mysqlPort(getConfig().getInt("storage.mysql.port", StorageConfig.DEFAULT_MYSQL_PORT))
                .mysqlDatabase(getConfig().getString("storage.mysql.database", "ralnevex"))
                .mysqlUsername(getConfig().getString("storage.mysql.username", "root"))
                .mysqlPassword(getConfig().getString("storage.mysql.password", ""))
                .poolMaxSize(getConfig().getInt("storage.mysql.pool.maximum-size", StorageConfig.DEFAULT_POOL_MAX_SIZE))
                .build();
    }

    /**
     * Each toggle defaults to true; the format string is later handed to LogFormatter when storage
     * is opened.
     */
    private LoggingConfig buildLoggingConfig() {
        return LoggingConfig.builder()
                .chatEnabled(getConfig().getBoolean("logging.toggle.chat", true))
                .commandsEnabled(getConfig().getBoolean("logging.toggle.commands", true))
                .loginEnabled(getConfig().getBoolean("logging.toggle.login", true))
                .logoutEnabled(getConfig().getBoolean("logging.toggle.logout", true))
                .globalLogsEnabled(getConfig().getBoolean("logging.global-logs", true))
                .playerLogsEnabled(getConfig().getBoolean("logging.player-logs", true))
                .format(getConfig().getString("logging.format", "[%date][%world: %x,%y,%z] %name: %content"))
                .dateFormat(getConfig().getString("logging.date-format", "yyyy-MM-dd HH:mm:ss"))
                .build();
    }

    private BlacklistConfig buildBlacklistConfig() {
        // Bukkit returns an empty list for a missing key; an empty list also falls back to the
        // defaults, so the blacklist cannot be configured to be empty.
        List<String> commands = getConfig().getStringList("blacklist.commands");
        if (commands.isEmpty()) {
            commands = BlacklistConfig.DEFAULT_COMMANDS;
        }
        return new BlacklistConfig(commands);
    }

    /**
     * Missing keyword or trigger lists arrive as empty lists.
     */
    private NotificationConfig buildNotificationConfig() {
        return NotificationConfig.builder()
                .enabled(getConfig().getBoolean("notifications.enabled", true))
                .chatKeywords(getConfig().getStringList("notifications.chat-keywords"))
                .commandTriggers(getConfig().getStringList("notifications.command-triggers"))
                .inGame(getConfig().getBoolean("notifications.in-game", true))
                .logToFile(getConfig().getBoolean("notifications.log-to-file", false))
                .build();
    }

    private PrivacyConfig buildPrivacyConfig() {
        // IP logging mode defaults to DISABLED when privacy.ip-logging is absent.
        String mode = getConfig().getString("privacy.ip-logging", "DISABLED");
        return PrivacyConfig.builder()
                .ipLoggingMode(IpAnonymizer.Mode.fromString(mode))
                .build();
    }

    private ArchiveConfig buildArchiveConfig() {
        // The name is upper-cased before valueOf, so "zip" matches ZIP; an unknown name throws
        // IllegalArgumentException, which disables the plugin on enable or makes
        // reloadConfiguration return false.
        String format = getConfig().getString("archive.format", "ZIP");
        return ArchiveConfig.builder()
                .autoArchiveDays(getConfig().getInt("archive.auto-archive-days", 0))
                .deleteAfterArchive(getConfig().getBoolean("archive.delete-after-archive", true))
                .format(ArchiveConfig.ArchiveFormat.valueOf(format.toUpperCase()))
                .build();
    }

    /**
     * Called once on enable; the formatter and backend built here are not rebuilt by a later
     * reload.
     */
    private void initializeStorage() throws Exception {
        Path dataFolder = getDataFolder().toPath();
        LogFormatter formatter = new LogFormatter(config.logging().format());

        switch (config.storage().type()) {
            case FILE -> {
                // The player-logs flag is passed so the file backend knows whether to write
                // per-player logs.
                storageProvider = new FileStorageProvider(dataFolder, formatter, config.logging().playerLogsEnabled());
            }
            case SQLITE -> {
                // SQLite gets a fresh StorageConfig holding only the type and the file path
                // resolved against the data folder. For example, "ralnevex.db" becomes the
                // absolute path of <dataFolder>/ralnevex.db. The MySQL fields are not carried
                // over.
                StorageConfig sqliteConfig = StorageConfig.builder()
                        .type(StorageConfig.StorageType.SQLITE)
                        .sqliteFile(dataFolder.resolve(config.storage().sqliteFile()).toAbsolutePath().toString())
                        .build();
                // The pool is initialized before SqlStorageProvider receives it.
                connectionPool = new ConnectionPool(sqliteConfig);
                connectionPool.initialize();
                storageProvider = new SqlStorageProvider(connectionPool);
            }
            case MYSQL -> {
                // MySQL passes the full StorageConfig, including host, credentials and pool size.
                connectionPool = new ConnectionPool(config.storage());
                connectionPool.initialize();
                storageProvider = new SqlStorageProvider(connectionPool);
            }
            case MONGODB -> {
                // MongoDB settings are read straight from the raw config and are not held in
                // StorageConfig.
                String connectionString = getConfig().getString("storage.mongodb.connection-string", "mongodb://localhost:27017");
                String database = getConfig().getString("storage.mongodb.database", "ralnevex");
                String collection = getConfig().getString("storage.mongodb.collection", "logs");
                storageProvider = new MongoStorageProvider(connectionString, database, collection);
            }
            case REDIS -> {
                // Redis settings also bypass StorageConfig, apart from the default port and
                // database constants.
                String host = getConfig().getString("storage.redis.host", "localhost");
                int port = getConfig().getInt("storage.redis.port", StorageConfig.DEFAULT_REDIS_PORT);
                String password = getConfig().getString("storage.redis.password", "");
                int database = getConfig().getInt("storage.redis.database", StorageConfig.DEFAULT_REDIS_DATABASE);
                storageProvider = new RedisStorageProvider(host, port, password, database);
            }
        }

        // Blocks the server thread until the backend's initialization future completes; a failure
        // surfaces from get as an exception and aborts onEnable.
        storageProvider.initialize().get();
        // The adapter is created only after the provider is ready.
        storageAdapter = new StorageProviderAdapter(storageProvider);
    }

    /**
     * Combines the generated module with four supplied beans; the same adapter instance serves
     * both repository interfaces.
     */
    private void initializeServices() {
        beanScope = BeanScope.builder()
                .modules(new RalnevexModule())
                .bean(RalneVexConfig.class, config)
                .bean(LogRepository.class, storageAdapter)
                .bean(LogQueryRepository.class, storageAdapter)
                .bean(Plugin.class, this)
                .build();
    }

    /**
     * Each listener comes fully wired from the bean scope and is registered under this plugin.
     */
    private void registerListeners() {
        // Get listeners from DI container
        ChatEventListener chatListener = beanScope.get(ChatEventListener.class);
        CommandEventListener commandListener = beanScope.get(CommandEventListener.class);
        ConnectionEventListener connectionListener = beanScope.get(ConnectionEventListener.class);

        getServer().getPluginManager().registerEvents(chatListener, this);
        getServer().getPluginManager().registerEvents(commandListener, this);
        getServer().getPluginManager().registerEvents(connectionListener, this);
    }

    private void registerCommands() {
        // runTask defers setup to the next server tick on the main thread, so neither command has
        // an executor until then.
        getServer().getScheduler().runTask(this, this::setupCommandExecutors);
    }

    private void setupCommandExecutors() {
        // Get use cases from DI container
        QueryLogsUseCase queryLogsUseCase = beanScope.get(QueryLogsUseCase.class);
        ArchiveLogsUseCase archiveLogsUseCase = beanScope.get(ArchiveLogsUseCase.class);

        // Create subcommands
        List<Subcommand> subcommands = List.of(
                new ReloadSubcommand(this::reloadConfiguration),
                new CountSubcommand(queryLogsUseCase),
                new ClearSubcommand(archiveLogsUseCase)
        );

        RalneVexCommandExecutor executor = new RalneVexCommandExecutor(subcommands);

        // getCommand returns null when the command is not declared in plugin.yml, and the command
        // is then skipped.
        PluginCommand ralnevexCmd = getCommand("ralnevex");
        if (ralnevexCmd != null) {
            ralnevexCmd.setExecutor(executor);
            ralnevexCmd.setTabCompleter(executor);
        }

        // Register standalone reload command
        PluginCommand ccreloadCmd = getCommand("ccreload");
        if (ccreloadCmd != null) {
            // Always returns true, so Bukkit never prints the usage text, whatever the outcome.
            ccreloadCmd.setExecutor((sender, cmd, label, args) -> {
                if (!sender.hasPermission("ralnevex.reload")) {
                    sender.sendMessage("§c[RalneVex] You don't have permission.");
                    return true;
                }
                if (reloadConfiguration()) {
                    sender.sendMessage("§a[RalneVex] Configuration reloaded.");
                } else {
                    sender.sendMessage("§c[RalneVex] Failed to reload configuration.");
                }
                return true;
            });
        }
    }

    /**
     * Reports success as a boolean for the command callers; on failure the Bukkit config already
     * holds the new file while the config field keeps the last good build.
     */
    private boolean reloadConfiguration() {
        try {
            loadConfiguration();
            getLogger().info("Configuration reloaded.");
            return true;
        } catch (Exception e) {
            getLogger().log(Level.SEVERE, "Failed to reload configuration", e);
            return false;
        }
    }

    private void initializeMetrics() {
        new Metrics(this, BSTATS_PLUGIN_ID);
        getLogger().info("bStats metrics enabled.");
    }

    /**
     * Two checks on the credentials and secret can end setup before anything starts; otherwise it
     * builds the service, JWT handler, rate limiter, controller and Jooby app, then starts Netty;
     * any exception is logged only.
     */
    private void initializeWebDashboard() {
        try {
            String host = getConfig().getString("web.host", "0.0.0.0");
            int port = getConfig().getInt("web.port", 8080);
            String jwtSecret = getConfig().getString("web.auth.jwt-secret", "CHANGE-THIS-TO-A-SECURE-SECRET");
            String username = getConfig().getString("web.auth.username", "admin");
            String password = getConfig().getString("web.auth.password", "admin");
            int rateLimit = getConfig().getInt("web.security.rate-limit", 100);

            // Refuse default credentials
            if ("admin".equals(username) && "admin".equals(password)) {
                // These checks run before the server starts, and either one keeps it stopped.
                // Only the exact pair admin/admin triggers this one.
                getLogger().warning("SECURITY: Web dashboard not started: default admin/admin credentials!");
                getLogger().warning("SECURITY: Change web.auth.username and web.auth.password in config.yml");
                return;
            }

            // Refuse a default or too short JWT secret
            if (jwtSecret.contains("CHANGE-THIS") || jwtSecret.length() < 32) {
                getLogger().warning("SECURITY: Web dashboard not started: JWT secret is insecure!");
                getLogger().warning("SECURITY: Set a secure random string (32+ chars) in web.auth.jwt-secret");
                return;
            }

            // WebDashboardService reads from the StorageProvider
            WebDashboardService dashboardService = new WebDashboardService(storageProvider);

            JwtAuthHandler authHandler = new JwtAuthHandler(jwtSecret, "RalneVex", true);

            // Built from the configured count with a one-minute duration, e.g. the default of 100
            // with Duration.ofMinutes(1).
            RateLimiter rateLimiter = new RateLimiter(rateLimit, Duration.ofMinutes(1));

            // The configured username and password go to the controller, which checks logins
            // against them.
            WebDashboardController controller = new WebDashboardController(
                    dashboardService, authHandler, rateLimiter, username, password
            );
            Jooby webApp = controller.createApp();

            ServerOptions serverOptions = new ServerOptions();
            serverOptions.setHost(host);
            serverOptions.setPort(port);

            // webServer is assigned before start, so if start throws, onDisable still calls stop
            // on this instance.
            webServer = new NettyServer();
            webServer.setOptions(serverOptions);
            webServer.start(webApp);

            getLogger().info("Web dashboard started on " + host + ":" + port);
        } catch (Exception e) {
            getLogger().log(Level.SEVERE, "Failed to start web dashboard", e);
        }
    }

    /**
     * Returns the most recent build, which a reload may have replaced.
     */
    public RalneVexConfig getRalneVexConfig() {
        return config;
    }

    /**
     * Throws until initializeServices has built the scope; each call wraps a freshly fetched
     * LogEventUseCase in a new TestingAPI.
     */
    public TestingAPI getTestingAPI() {
        if (beanScope == null) {
            throw new IllegalStateException("Plugin not initialized");
        }
        return new TestingAPI(beanScope.get(LogEventUseCase.class));
    }
}
