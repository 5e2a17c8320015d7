// Stand-in Paper server: loads plug-in jars, runs console lines on its main thread and records everything printed.
package standin.paper;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLClassLoader;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;
import java.util.stream.Stream;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerCommandPreprocessEvent;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public final class StandInServer implements Server {
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm:ss");

    private record StandInWorld(String getName) implements World {
    }

    private final Path root;
    private final List<String> output = new ArrayList<>();
    private final StandInScheduler scheduler = new StandInScheduler();
    private final StandInPluginManager pluginManager = new StandInPluginManager(scheduler);
    private final List<JavaPlugin> plugins = new CopyOnWriteArrayList<>();
    private final List<StandInPlayer> players = new CopyOnWriteArrayList<>();
    private final Map<String, World> worlds = new ConcurrentHashMap<>();
    private final AtomicBoolean stopped = new AtomicBoolean();
    private final CommandSender console = new CommandSender() {
        @Override
        public String getName() {
            return "CONSOLE";
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }

        @Override
        public void sendMessage(String message) {
            print(message);
        }

        @Override
        public void sendMessage(Component message) {
            print(plain(message));
        }
    };

    public StandInServer(Path root) {
        this.root = root;
        Bukkit.setServer(this);
    }

    public static void main(String[] args) throws IOException {
        StandInServer server = new StandInServer(Path.of("").toAbsolutePath());
        Path pluginDir = server.root.resolve("plugins");
        if (Files.isDirectory(pluginDir)) {
            try (Stream<Path> files = Files.list(pluginDir)) {
                // Jars load in file-name order, and each is enabled as soon as it is loaded; a
                // real server orders plug-ins by their depend and softdepend entries and enables
                // them only after all are loaded.
                for (Path jar : files.filter(p -> p.toString().endsWith(".jar")).sorted().toList()) {
                    try {
                        server.loadPlugin(jar);
                    } catch (RuntimeException e) {
                        server.log("ERROR", "Could not load " + jar.getFileName(), e);
                    }
                }
            }
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; !server.stopped.get() && (line = in.readLine()) != null; ) {
            server.line(line);
        }
        server.shutdown();
        System.exit(0);
    }

    public JavaPlugin loadPlugin(Path jar) {
        try {
            return loadPlugin(new URLClassLoader(new URL[] {jar.toUri().toURL()}, StandInServer.class.getClassLoader()));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public JavaPlugin loadPlugin(ClassLoader loader) {
        URL url = loader instanceof URLClassLoader own ? own.findResource("plugin.yml") : loader.getResource("plugin.yml");
        if (url == null) {
            throw new IllegalArgumentException("No plugin.yml in " + loader);
        }
        PluginDescriptionFile description;
        try {
            URLConnection connection = url.openConnection();
            connection.setUseCaches(false);
            try (InputStream in = connection.getInputStream()) {
                description = new PluginDescriptionFile(in);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        JavaPlugin plugin;
        try {
            plugin = (JavaPlugin) Class.forName(description.getMain(), true, loader).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalArgumentException("Cannot create " + description.getMain(), e);
        }
        List<PluginCommand> declared = new ArrayList<>();
        description.getCommands().forEach((name, props) -> declared.add(new PluginCommand(name,
                aliases(props.get("aliases")), props.get("usage") == null ? null : props.get("usage").toString(), plugin)));
        plugin.init(this, description, root.resolve("plugins").resolve(description.getName()).toFile(), loader,
                newLogger(description.getName()), declared);
        plugins.add(plugin);
        scheduler.callSync(() -> {
            plugin.getLogger().info("Enabling " + plugin.getName() + " v" + description.getVersion());
            plugin.setEnabled(true);
            try {
                plugin.onEnable();
            } catch (Throwable e) {
                log("ERROR", "Error occurred while enabling " + plugin.getName() + " (Is it up to date?)", e);
                pluginManager.disablePlugin(plugin);
            }
            return null;
        });
        return plugin;
    }

    public void line(String consoleLine) {
        String[] words = consoleLine.strip().split(" +", 3);
        String name = words.length > 1 ? words[1] : "";
        String rest = words.length > 2 ? words[2] : "";
        switch (words[0]) {
            case "" -> {
            }
            case "join" -> join(name, rest.isEmpty() ? new String[0] : rest.split(" +"));
            case "quit" -> withPlayer(name, p -> sync(() -> {
                pluginManager.callEvent(new PlayerQuitEvent(p));
                p.setOffline();
                players.remove(p);
                log("INFO", p.getName() + " left the game", null);
            }));
            case "chat" -> withPlayer(name, p -> CompletableFuture.runAsync(() -> {
                AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(p, rest);
                pluginManager.callEvent(event);
                if (!event.isCancelled()) {
                    // The message is only recorded in the server output; a real server formats it
                    // and sends it to the event's recipients, and this event carries neither a
                    // format nor recipients.
                    log("INFO", "<" + p.getName() + "> " + event.getMessage(), null);
                }
            }, scheduler.asyncPool()).join());
            case "as" -> withPlayer(name, p -> sync(() -> {
                PlayerCommandPreprocessEvent event = new PlayerCommandPreprocessEvent(p, "/" + rest);
                pluginManager.callEvent(event);
                if (!event.isCancelled()) {
                    String typed = event.getMessage();
                    dispatch(p, typed.startsWith("/") ? typed.substring(1) : typed);
                }
            }));
            case "perm" -> withPlayer(name, p -> p.grant(rest));
            case "op" -> withPlayer(name, p -> p.setOp(true));
            case "stop" -> shutdown();
            default -> sync(() -> dispatch(console, consoleLine.strip()));
        }
    }

    public List<String> tabComplete(String playerNameOrNull, String commandLine) {
        CommandSender sender = playerNameOrNull == null ? console : player(playerNameOrNull);
        if (sender == null) {
            log("ERROR", "No player named " + playerNameOrNull + " is online", null);
            return new ArrayList<>();
        }
        String[] parts = (commandLine.startsWith("/") ? commandLine.substring(1) : commandLine).split(" ", -1);
        return scheduler.callSync(() -> {
            PluginCommand command = command(parts[0]);
            // An empty list comes back when the command has no completer or the completer returns
            // null; Bukkit's PluginCommand then tries the executor if it is a TabCompleter and,
            // failing that, completes online player names.
            if (command == null || command.getTabCompleter() == null || parts.length < 2) {
                return new ArrayList<>();
            }
            try {
                List<String> result = command.getTabCompleter()
                        .onTabComplete(sender, command, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
                return result == null ? new ArrayList<>() : new ArrayList<>(result);
            } catch (Throwable e) {
                log("ERROR", "Exception when " + sender.getName() + " attempted to tab complete " + commandLine, e);
                return new ArrayList<>();
            }
        });
    }

    public List<String> output() {
        synchronized (output) {
            return new ArrayList<>(output);
        }
    }

    public void clearOutput() {
        synchronized (output) {
            output.clear();
        }
    }

    public String await(String fragment, long timeoutMillis) {
        long deadline = System.currentTimeMillis() + timeoutMillis;
        synchronized (output) {
            while (true) {
                for (String line : output) {
                    if (line.contains(fragment)) {
                        return line;
                    }
                }
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) {
                    throw new IllegalStateException("No line containing \"" + fragment + "\" within " + timeoutMillis
                            + " ms; output so far:\n" + String.join("\n", output));
                }
                try {
                    output.wait(left);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    throw new IllegalStateException("Interrupted while waiting for \"" + fragment + "\"", e);
                }
            }
        }
    }

    public void shutdown() {
        if (!stopped.compareAndSet(false, true)) {
            return;
        }
        log("INFO", "Stopping server", null);
        sync(() -> plugins.reversed().forEach(pluginManager::disablePlugin));
        scheduler.stop();
    }

    @Override
    public PluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public BukkitScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public Collection<? extends Player> getOnlinePlayers() {
        // This is a snapshot copy, while a real server returns a live read-only view that changes
        // as players join and leave.
        return List.copyOf(players);
    }

    @Override
    public String getVersion() {
        return "1.21.4-R0.1-SNAPSHOT (stand-in)";
    }

    @Override
    public String getName() {
        return "Paper";
    }

    @Override
    public boolean getOnlineMode() {
        // This is always false, which matches the "OfflinePlayer:" name-based UUIDs that join
        // gives players; a real server reports its own online-mode setting.
        return false;
    }

    static String plain(Component component) {
        return PlainTextComponentSerializer.plainText().serialize(component);
    }

    void print(String text) {
        synchronized (output) {
            for (String line : ChatColor.stripColor(text).split("\n", -1)) {
                output.add(line);
                System.out.println(line);
            }
            output.notifyAll();
        }
    }

    /** A node's default from the enabled plug-ins' plugin.yml; undeclared nodes are for ops only. */
    boolean defaultPermission(String permission, boolean op) {
        // Only each node's own default is read; Bukkit also applies a permission's children, so a
        // parent node there can grant other nodes, which never happens here.
        String node = permission.toLowerCase(Locale.ROOT);
        for (JavaPlugin plugin : plugins) {
            String def = plugin.isEnabled() ? plugin.getDescription().getPermissionDefaults().get(node) : null;
            if (def != null) {
                return switch (def) {
                    case "true" -> true;
                    case "false" -> false;
                    case "not op" -> !op;
                    default -> op;
                };
            }
        }
        return op;
    }

    private void log(String level, String text, Throwable thrown) {
        StringBuilder line = new StringBuilder("[" + LocalTime.now().format(TIME) + " " + level + "]: " + text);
        if (thrown != null) {
            StringWriter trace = new StringWriter();
            thrown.printStackTrace(new PrintWriter(trace));
            line.append('\n').append(trace.toString().stripTrailing());
        }
        print(line.toString());
    }

    private Logger newLogger(String pluginName) {
        Logger logger = new Logger(pluginName, null) {
        };
        logger.setUseParentHandlers(false);
        SimpleFormatter formatter = new SimpleFormatter();
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                Level level = record.getLevel();
                String name = level == Level.SEVERE ? "ERROR" : level == Level.WARNING ? "WARN" : level.getName();
                // The prefix is always the plug-in's name, while Bukkit's plug-in logger uses the
                // plugin.yml prefix entry when one is given.
                log(name, "[" + pluginName + "] " + formatter.formatMessage(record), record.getThrown());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
        return logger;
    }

    private void sync(Runnable work) {
        scheduler.callSync(() -> {
            work.run();
            return null;
        });
    }

    private void join(String name, String[] extra) {
        if (name.isEmpty() || player(name) != null) {
            log("ERROR", "Cannot join \"" + name + "\": no name given or already online", null);
            return;
        }
        StandInPlayer player;
        try {
            int i = extra.length == 1 || extra.length == 5 ? 1 : 0;
            if (extra.length - i != 0 && extra.length - i != 4) {
                throw new IllegalArgumentException("usage: join <name> [ip] [world x y z]");
            }
            InetAddress ip = i == 1 ? ipLiteral(extra[0]) : InetAddress.getByAddress(new byte[] {127, 0, 0, 1});
            Location location = extra.length - i == 4
                    ? new Location(world(extra[i]), Double.parseDouble(extra[i + 1]), Double.parseDouble(extra[i + 2]),
                            Double.parseDouble(extra[i + 3]))
                    : new Location(world("world"), 0, 64, 0);
            UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
            player = new StandInPlayer(this, name, uuid, new InetSocketAddress(ip, 25565), location);
        } catch (IOException | IllegalArgumentException e) {
            log("ERROR", "Cannot join " + name + ": " + e.getMessage(), null);
            return;
        }
        sync(() -> {
            players.add(player);
            pluginManager.callEvent(new PlayerJoinEvent(player));
            log("INFO", name + " joined the game", null);
        });
    }

    private static InetAddress ipLiteral(String text) throws IOException {
        if (text.contains(":")) {
            return InetAddress.getByName(text); // IPv6 literals are parsed, never looked up
        }
        String[] parts = text.split("\\.", -1);
        byte[] bytes = new byte[4];
        for (int i = 0; i < 4; i++) {
            int value = parts.length == 4 && parts[i].matches("\\d{1,3}") ? Integer.parseInt(parts[i]) : 256;
            if (value > 255) {
                throw new IllegalArgumentException("not an IP address: " + text);
            }
            bytes[i] = (byte) value;
        }
        return InetAddress.getByAddress(bytes);
    }

    private World world(String name) {
        return worlds.computeIfAbsent(name, StandInWorld::new);
    }

    private StandInPlayer player(String name) {
        return players.stream().filter(p -> p.getName().equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    private void withPlayer(String name, Consumer<StandInPlayer> action) {
        StandInPlayer player = player(name);
        if (player == null) {
            log("ERROR", "No player named " + name + " is online", null);
        } else {
            action.accept(player);
        }
    }

    private PluginCommand command(String label) {
        for (JavaPlugin plugin : plugins) {
            PluginCommand command = plugin.isEnabled() ? plugin.getCommand(label) : null;
            if (command != null) {
                return command;
            }
        }
        return null;
    }

    private void dispatch(CommandSender sender, String commandLine) {
        String[] parts = commandLine.split(" ");
        PluginCommand command = command(parts[0]);
        if (command == null) {
            sender.sendMessage("Unknown command. Type \"/help\" for help.");
            return;
        }
        boolean handled;
        try {
            // The label reaches the executor as typed, and no permission from the command's
            // plugin.yml entry is tested; Bukkit lowercases the label and turns away senders that
            // lack the command's permission before calling the executor.
            handled = command.getExecutor() != null && command.getExecutor()
                    .onCommand(sender, command, parts[0], Arrays.copyOfRange(parts, 1, parts.length));
        } catch (Throwable e) {
            log("ERROR", "Unhandled exception executing command '" + commandLine + "' in plugin "
                    + command.getPlugin().getName(), e);
            sender.sendMessage("An internal error occurred while attempting to perform this command");
            return;
        }
        if (!handled && command.getUsage() != null) {
            sender.sendMessage(command.getUsage().replace("<command>", parts[0]));
        }
    }

    private static List<String> aliases(Object value) {
        if (value instanceof List<?> list) {
            return list.stream().map(String::valueOf).toList();
        }
        return value == null ? List.of() : List.of(value.toString());
    }
}
