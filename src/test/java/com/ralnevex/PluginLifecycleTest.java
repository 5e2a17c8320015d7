/*
 * Checks how the plugin starts and stops, and checks the TestingAPI, which writes entries without
 * real players. One test enables the plugin with defaults, checks the saved config and the logs
 * folder, then stops the plugin through the console and expects later API calls to fail. The other
 * tests check the bStats config and confirm that API calls produce the same file lines as real
 * events.
 */
package com.ralnevex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralnevex.api.TestingAPI;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PluginLifecycleTest {

    @TempDir
    Path root;

    @Test
    void enablesWithDefaultsAndDisablesOnStop() throws Exception {
        // This is not in try-with-resources because the test stops the server itself with the
        // "stop" line.
        PluginServer server = PluginServer.start(root, null);
        server.await("RalneVex v1.0.0 has been enabled!");
        server.await("Storage: FILE");
        String saved = Files.readString(server.data("config.yml"));
        // With no config.yml written beforehand, the plugin saves its defaults, which keep IP
        // logging disabled.
        assertTrue(saved.contains("ip-logging: DISABLED"), saved);
        assertTrue(Files.isDirectory(server.data("logs")));

        server.line("stop");
        server.await("RalneVex has been disabled.");
        // Disabling closes storage, so a write through the API must throw.
        assertThrows(RuntimeException.class, () -> server.plugin.getTestingAPI().logChatEvent("Steve", "late"),
                "storage is closed after disable");
    }

    @Test
    void bStatsStartsWithItsConfigInPluginsFolder() throws Exception {
        try (PluginServer server = PluginServer.start(root, null)) {
            server.await("bStats metrics enabled.");
            // The bStats config lives in the shared plugins folder. PluginServer writes only
            // "enabled: false" there, so a serverUuid key must have been added beside it.
            String config = Files.readString(root.resolve("plugins/bStats/config.yml"));
            assertTrue(config.contains("enabled: false"), config);
            assertTrue(config.contains("serverUuid"), config);
        }
    }

    @Test
    void testingApiStoresEntriesLikeRealEvents() throws Exception {
        // FULL stores the whole address unchanged.
        try (PluginServer server = PluginServer.start(root, "privacy:\n  ip-logging: FULL\n")) {
            TestingAPI api = server.plugin.getTestingAPI();
            api.logLoginEvent("Steve", "198.51.100.7");
            api.logChatEvent("Steve", "hello there");
            api.logCommandEvent("Steve", "/spawn home");
            api.logLogoutEvent("Steve");

            String connections = Files.readString(server.data("logs/connections.log"));
            assertTrue(connections.contains("|LOGIN|") && connections.contains("|198.51.100.7|Steve joined the server"),
                    connections);
            assertTrue(connections.contains("|LOGOUT|") && connections.contains("Steve left the server"), connections);
            // API entries without a real player carry a fixed location in "world" and a local
            // address.
            assertTrue(Files.readString(server.data("logs/chat.log")).contains("|Steve|world|0|64|0|127.0.0.1|hello there"));
            assertTrue(Files.readString(server.data("logs/commands.log")).contains("|/spawn home"));
            // Each of the four API calls adds one line to Steve's own file.
            assertEquals(4, Files.readAllLines(server.data("players/Steve.log")).size());
        }
    }
}
