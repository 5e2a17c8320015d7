package com.ralnevex;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.Instant;

import standin.paper.StandInServer;

/**
 * RalneVex enabled in the stand-in Paper server, the way the server loads it, with a config.yml
 * written first (keys left out take the plugin's defaults) and bStats switched off so that nothing
 * is sent.
 */
final class PluginServer implements AutoCloseable {

    static final long TIMEOUT_MILLIS = 15_000;

    final Path root;
    final StandInServer server;
    final RalneVexPlugin plugin;

    private PluginServer(Path root, StandInServer server, RalneVexPlugin plugin) {
        this.root = root;
        this.server = server;
        this.plugin = plugin;
    }

    static PluginServer start(Path root, String configYaml) throws IOException {
        Path dataFolder = root.resolve("plugins/RalneVex");
        Files.createDirectories(dataFolder);
        if (configYaml != null) {
            Files.writeString(dataFolder.resolve("config.yml"), configYaml);
        }
        Path bStats = Files.createDirectories(root.resolve("plugins/bStats"));
        Files.writeString(bStats.resolve("config.yml"), "enabled: false\n");

        StandInServer server = new StandInServer(root);
        RalneVexPlugin plugin = (RalneVexPlugin) server.loadPlugin(RalneVexPlugin.class.getClassLoader());
        return new PluginServer(root, server, plugin);
    }

    Path data(String relative) {
        return root.resolve("plugins/RalneVex").resolve(relative);
    }

    void line(String line) {
        server.line(line);
    }

    String await(String fragment) {
        return server.await(fragment, TIMEOUT_MILLIS);
    }

    /** Waits until the file exists and holds the fragment, and returns its text. */
    static String awaitFile(Path file, String fragment) throws Exception {
        Instant deadline = Instant.now().plus(Duration.ofMillis(TIMEOUT_MILLIS));
        while (true) {
            String text = Files.exists(file) ? Files.readString(file, StandardCharsets.UTF_8) : "";
            if (text.contains(fragment)) {
                return text;
            }
            if (Instant.now().isAfter(deadline)) {
                throw new AssertionError(file + " never held \"" + fragment + "\":\n" + text);
            }
            Thread.sleep(25);
        }
    }

    @Override
    public void close() {
        server.shutdown();
    }
}
