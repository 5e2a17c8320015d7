package com.ralnevex.commands;

import java.util.List;

import org.bukkit.command.CommandSender;

/**
 * Common contract for all RalneVex subcommands.
 *
 * <p>Implement this interface to add a new subcommand to the {@code /ccl} command.
 * All implementations should be thread-agnostic — they are invoked from the main
 * server thread for command dispatch, but should delegate I/O work to the appropriate
 * use case or service which handles async execution.
 */
public interface Subcommand {

    /**
     * Returns the name of this subcommand as typed by the user (e.g. {@code "reload"}).
     *
     * @return the subcommand name, lowercase
     */
    String getName();

    /**
     * Returns the permission node required to execute this subcommand.
     *
     * <p>Example: {@code ralnevex.reload}.
     *
     * @return the permission node string
     */
    String getPermission();

    /**
     * Returns a short usage string displayed in help output.
     *
     * @return usage string, e.g. {@code "/ccl reload"}
     */
    String getUsage();

    /**
     * Returns a brief description of the subcommand.
     *
     * @return human-readable description
     */
    String getDescription();

    /**
     * Executes the subcommand logic.
     *
     * <p>The args array contains all tokens after the subcommand name.
     * For example, {@code /ccl log Steve} → {@code args = ["Steve"]}.
     *
     * @param sender the command sender
     * @param args   the remaining command arguments
     * @return {@code true} if the command was handled (even if usage was shown);
     *         {@code false} only for truly unexpected/exceptional cases
     */
    boolean execute(CommandSender sender, String[] args);

    /**
     * Provides tab-completion suggestions for arguments beyond the subcommand name.
     *
     * <p>Returns an empty list if there are no suggestions or the subcommand takes
     * no arguments. Implementations should return contextually appropriate values.
     *
     * @param sender the command sender
     * @param args   the partial command arguments typed so far (after subcommand name)
     * @return list of tab-complete suggestions (never {@code null})
     */
    List<String> tabComplete(CommandSender sender, String[] args);
}
