/*
 * Drives the plugin through text commands on a test server and checks what it writes to its log
 * files. Each test starts a fresh server in its own temporary folder with a partial config, sends
 * join, chat, command, permission and quit lines, then reads the results. awaitFile polls until an
 * expected fragment appears, so the checks still pass when writes finish after the command lines
 * return.
 */
package com.ralnevex;

import static com.ralnevex.PluginServer.awaitFile;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class EventLoggingTest {

    /**
     * A fresh JUnit directory for each test, used as the server root, so the plugin's files land
     * under plugins/RalneVex inside it.
     */
    @TempDir
    Path root;

    @Test
    void logsChatCommandsJoinsAndQuitsWithTruncatedIp() throws Exception {
        // TRUNCATED keeps the first three octets of the address and replaces the last with 0, as
        // the chat assertion checks.
        try (PluginServer server = PluginServer.start(root, "privacy:\n  ip-logging: TRUNCATED\n")) {
            // The join arguments give the name, address, world and x, y and z, and these values
            // reappear in each logged line.
            server.line("join Steve 203.0.113.42 world 10 64 -5");
            server.line("chat Steve hello there");
            server.line("as Steve spawn home");
            server.line("as Steve login secret");
            server.line("as Steve lobby");
            server.line("quit Steve");

            // A chat line holds the type, then player, world, x, y, z, the truncated address and
            // the message, separated by '|'.
            String chat = awaitFile(server.data("logs/chat.log"), "hello there");
            assertTrue(chat.contains("|CHAT|") && chat.contains("|Steve|world|10|64|-5|203.0.113.0|hello there"), chat);
            // The same entry is also written to a file for the player alone.
            awaitFile(server.data("players/Steve.log"), "|203.0.113.0|hello there");

            // Waiting for the last command sent before checking the earlier two relies on entries
            // being written in the order they were sent.
            String commands = awaitFile(server.data("logs/commands.log"), "|/lobby");
            assertTrue(commands.contains("|/spawn home"), commands);
            // The login command was sent, but it must not appear in the command log.
            assertFalse(commands.contains("/login"), commands);

            String connections = awaitFile(server.data("logs/connections.log"), "Steve left the server");
            assertTrue(connections.contains("|LOGIN|") && connections.contains("Steve joined the server"), connections);
        }
    }

    @Test
    void skipsExemptPlayersAndDisabledTypes() throws Exception {
        // With the chat toggle off, chat.log is never created, even though Steve chats.
        try (PluginServer server = PluginServer.start(root, "logging:\n  toggle:\n    chat: false\n")) {
            server.line("join Steve");
            server.line("join Eve");
            // Eve gets the exempt permission after joining, so her later command must be skipped.
            server.line("perm Eve ralnevex.exempt");
            server.line("chat Steve not logged");
            server.line("as Eve spawn");
            server.line("as Steve spawn");

            // Steve's command was sent after Eve's, so once his entry is in the file, hers would
            // have been too.
            String commands = awaitFile(server.data("logs/commands.log"), "|Steve|");
            assertFalse(commands.contains("|Eve|"), commands);
            assertFalse(Files.exists(server.data("logs/chat.log")));
        }
    }

    @Test
    void alertsPlayersHoldingNotify() throws Exception {
        // A null config leaves every key at the plugin's defaults, and the triggers checked below
        // come from those defaults.
        try (PluginServer server = PluginServer.start(root, null)) {
            server.line("join Steve");
            server.line("join Alex");
            server.line("perm Alex ralnevex.notify");

            server.line("chat Steve i use hack");
            server.await("[Alex] [RalneVex] Keyword detected from Steve: hack");
            server.line("as Steve gamemode creative");
            server.await("[Alex] [RalneVex] Command triggered by Steve: /gamemode");
            // Each output line starts with the receiving player's name in brackets, so this shows
            // that Steve, who lacks notify, received no alert.
            assertTrue(server.server.output().stream().noneMatch(line -> line.startsWith("[Steve] [RalneVex]")));
        }
    }
}
