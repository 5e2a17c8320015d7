/*
 * Handles the clear subcommand by starting an archive-and-delete run and reporting the outcome to
 * the sender. The sender gets a start notice at once. A second message comes later from the
 * future's callback: either the counts and archive file name, a notice that there was nothing to
 * archive, or the error message.
 */
package com.ralnevex.commands.subcommands;

import com.ralnevex.commands.Subcommand;
import com.ralnevex.core.ports.in.archive.ArchiveLogsUseCase;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.format.NamedTextColor;

import org.bukkit.command.CommandSender;

/**
 * {@code /ccl clear} — archives and clears old log entries.
 *
 * <p>The archive process runs asynchronously via {@link ArchiveLogsUseCase};
 * results are reported back to the sender once the archive completes.
 *
 * <p>Requires {@code ralnevex.admin} permission.
 */
public class ClearSubcommand implements Subcommand {

    private static final Component PREFIX = Component.text("[RalneVex] ", NamedTextColor.GOLD);

    private final ArchiveLogsUseCase archiveLogsUseCase;

    public ClearSubcommand(ArchiveLogsUseCase archiveLogsUseCase) {
        this.archiveLogsUseCase = Objects.requireNonNull(archiveLogsUseCase,
            "archiveLogsUseCase must not be null");
    }

    @Override
    public String getName() {
        return "clear";
    }

    @Override
    public String getPermission() {
        return "ralnevex.admin";
    }

    @Override
    public String getUsage() {
        return "/ccl clear";
    }

    @Override
    public String getDescription() {
        return "Archive and clear old log entries";
    }

    @Override
    public boolean execute(CommandSender sender, String[] args) {
        sender.sendMessage(PREFIX.append(
            Component.text("Starting archive process...", NamedTextColor.YELLOW)));

        // The method returns before the archive finishes. The callbacks run on whichever thread
        // completes the future, so the reply may come from a thread other than the one that
        // dispatched the command.
        archiveLogsUseCase.archiveOldEntries()
            .thenAccept(result -> {
                if (result.hasArchive()) {
                    // Only the last path element is shown, not the full archive path. An empty
                    // path shows "unknown".
                    String fileName = result.archivePath()
                        .map(p -> p.getFileName().toString())
                        .orElse("unknown");
                    sender.sendMessage(PREFIX.append(Component.text(
                        String.format("Archived %d entries to %s. Deleted %d entries.",
                            result.entriesArchived(), fileName, result.entriesDeleted()),
                        NamedTextColor.GREEN)));
                } else {
                    sender.sendMessage(PREFIX.append(Component.text(
                        "No entries to archive.", NamedTextColor.YELLOW)));
                }
            })
            .exceptionally(ex -> {
                // exceptionally receives both a failed archive and any exception thrown inside the
                // thenAccept callback above. In either case the sender sees the exception's
                // message.
                sender.sendMessage(PREFIX.append(Component.text(
                    "Failed to archive entries: " + ex.getMessage(), NamedTextColor.RED)));
                return null;
            });

        // Returns true even if the archive later fails, because the outcome is reported through
        // messages rather than the return value.
        return true;
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String[] args) {
        return Collections.emptyList();
    }
}
