/*
 * Runs the plugin end to end in a test server rooted in a temporary directory, feeding it console
 * lines and waiting for the expected replies. Lines such as "join Steve" and "as Steve ..." add a
 * player and act as him, so the tests can compare console and player permissions. The four tests
 * cover help, errors and tab completion; word counting; archiving old entries; and config reload.
 */
package com.ralnevex;

import static com.ralnevex.PluginServer.awaitFile;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CommandsTest {

    @TempDir
    Path root;

    @Test
    void helpUnknownPermissionAndTabCompletion() throws Exception {
        try (PluginServer server = PluginServer.start(root, null)) {
            server.line("ccl");
            // The console may use every subcommand, so help lists all three with usage and
            // description.
            server.await("/ccl reload - Reload the configuration file");
            server.await("/ccl count <word> [player] - Count occurrences of a word in chat logs");
            server.await("/ccl clear - Archive and clear old log entries");

            server.line("ccl nope");
            server.await("Unknown subcommand: nope");
            // The list follows subcommand order, not alphabetical order.
            server.await("Available: reload, count, clear");

            server.line("join Steve");
            server.line("as Steve ccl count hi");
            // Steve holds no subcommand permission, so both a subcommand call and bare help give
            // the no-permission reply.
            server.await("[Steve] [RalneVex] You don't have permission to use this command.");
            server.line("as Steve ccl");
            server.await("[Steve] [RalneVex] You don't have permission to use this command.");

            // The prefix "c" keeps count and clear, in subcommand order.
            assertEquals(List.of("count", "clear"), server.server.tabComplete(null, "ccl c"));
            // Past the word, the count subcommand completes the player argument, here "st" to
            // Steve.
            assertEquals(List.of("Steve"), server.server.tabComplete(null, "ralnevex count hi st"));
            // With no permitted subcommand, even an empty prefix offers nothing.
            assertEquals(List.of(), server.server.tabComplete("Steve", "ccl "));
        }
    }

    @Test
    void countsWordsGloballyAndByPlayer() throws Exception {
        try (PluginServer server = PluginServer.start(root, null)) {
            server.line("join Steve");
            server.line("join Alex");
            server.line("chat Steve Hello world");
            server.line("chat Alex hello");
            server.line("chat Steve bye");
            // Waiting for the last message in chat.log ensures all three lines are stored before
            // counting.
            awaitFile(server.data("logs/chat.log"), "|bye");

            server.line("ccl count hello");
            // "Hello world" and "hello" both count, so matching ignores case and finds the word
            // inside a longer message.
            server.await("Word 'hello' was used 2 time(s) globally.");
            server.line("ralnevex count hello Steve");
            server.await("Word 'hello' was used 1 time(s) by Steve.");
            server.line("ccl count");
            server.await("Usage: /ccl count <word> [player]");
        }
    }

    @Test
    void clearArchivesAndDeletesOnlyOldEntries() throws Exception {
        Path logs = Files.createDirectories(root.resolve("plugins/RalneVex/logs"));
        Path players = Files.createDirectories(root.resolve("plugins/RalneVex/players"));
        // One line in the storage format: timestamp, type, UUID, name, world, x, y, z, an empty IP
        // field, then content. It is dated years back, so it is well past the age limit.
        String old = "2020-01-01T00:00:00Z|CHAT|" + UUID.randomUUID() + "|Old|world|1|2|3||ancient words\n";
        Files.writeString(logs.resolve("chat.log"), old);
        Files.writeString(players.resolve("Old.log"), old);

        // The extra YAML sets auto-archive-days to 1, so only the pre-written entry is old enough
        // to archive.
        try (PluginServer server = PluginServer.start(root, "archive:\n  auto-archive-days: 1\n")) {
            server.line("join Steve");
            server.line("chat Steve fresh words");
            awaitFile(server.data("logs/chat.log"), "fresh words");

            server.line("ccl clear");
            String reply = server.await("Archived ");
            Matcher counts = Pattern.compile("Archived (\\d+) entries to (\\S+)\\. Deleted (\\d+) entries\\.").matcher(reply);
            assertTrue(counts.find(), reply);
            assertEquals("1", counts.group(1));
            // The old line sits in both chat.log and Old.log, yet it counts once as archived and
            // once as deleted.
            assertEquals("1", counts.group(3), "an entry is deleted once, not once a file");

            Path archive = server.data("archives/" + counts.group(2));
            assertTrue(counts.group(2).startsWith("ralnevex-archive-") && counts.group(2).endsWith(".zip"));
            assertTrue(unzip(archive).contains("|Old|world|1|2|3||ancient words"));
            String chat = Files.readString(server.data("logs/chat.log"));
            assertTrue(chat.contains("fresh words") && !chat.contains("ancient"), chat);
            // Clearing also removes Old.log, whose only line was the old entry.
            assertFalse(Files.exists(players.resolve("Old.log")));

            // Clearing the output first keeps the await from matching the earlier reply.
            server.server.clearOutput();
            server.line("ccl clear");
            server.await("No entries to archive.");
        }
    }

    @Test
    void reloadReportsSuccessAndFailure() throws Exception {
        try (PluginServer server = PluginServer.start(root, null)) {
            server.line("ccreload");
            server.await("[RalneVex] Configuration reloaded.");
            server.line("ccl reload");
            server.await("[RalneVex] Configuration reloaded successfully.");

            Path config = server.data("config.yml");
            String text = Files.readString(config);
            // An unknown archive format makes the reload fail, and both reload commands must
            // report it.
            Files.writeString(config, text.replace("format: ZIP", "format: RAR"));
            server.line("ccreload");
            server.await("[RalneVex] Failed to reload configuration.");
            server.line("ccl reload");
            server.await("[RalneVex] Failed to reload configuration. Check console for errors.");

            server.line("join Steve");
            server.line("as Steve ccreload");
            server.await("[Steve] [RalneVex] You don't have permission.");
            // Checks that Steve got no success line at all, not only that the denial arrived.
            assertFalse(server.server.output().stream().anyMatch(line -> line.startsWith("[Steve]") && line.contains("reloaded")));
        }
    }

    private static String unzip(Path archive) throws IOException {
        try (ZipFile zip = new ZipFile(archive.toFile())) {
            // The archive holds its lines in one entry named logs.txt, which is read back as
            // UTF-8.
            return new String(zip.getInputStream(zip.getEntry("logs.txt")).readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
