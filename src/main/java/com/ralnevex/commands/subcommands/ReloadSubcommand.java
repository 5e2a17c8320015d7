package com.ralnevex.commands.subcommands;

import com.ralnevex.commands.Subcommand;

import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.BooleanSupplier;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;

/**
 * {@code /ccl reload} — reloads the RalneVex configuration file.
 *
 * <p>Delegates the actual reload to a {@link BooleanSupplier}, keeping this
 * class free of Bukkit plugin lifecycle dependencies.
 *
 * <p>Requires {@code ralnevex.reload} permission.
 */
public class ReloadSubcommand implements Subcommand {

    /**
     * This uses legacy ChatColor strings rather than the Adventure components the other
     * subcommands use. RESET keeps the gold from running into the status text.
     */
    private static final String PREFIX = ChatColor.GOLD + "[RalneVex] "
        + ChatColor.RESET;

    private final BooleanSupplier reloadAction;

    /**
     * Creates the subcommand with the given reload action.
     *
     * @param reloadAction supplier that reloads configuration and returns {@code true} if successful
     */
    public ReloadSubcommand(BooleanSupplier reloadAction) {
        this.reloadAction = Objects.requireNonNull(reloadAction, "reloadAction must not be null");
    }

    @Override
    public String getName() {
        return "reload";
    }

    @Override
    public String getPermission() {
        return "ralnevex.reload";
    }

    @Override
    public String getUsage() {
        return "/ccl reload";
    }

    @Override
    public String getDescription() {
        return "Reload the configuration file";
    }

    @Override
    public boolean execute(CommandSender sender, String[] args) {
        // The reload runs synchronously on the calling thread. An exception from the supplier
        // propagates to the caller rather than being treated as false.
        boolean success = reloadAction.getAsBoolean();
        if (success) {
            sender.sendMessage(PREFIX + ChatColor.GREEN
                + "Configuration reloaded successfully.");
        } else {
            sender.sendMessage(PREFIX + ChatColor.RED
                + "Failed to reload configuration. Check console for errors.");
        }
        // Returns true on both success and failure, since a message has already been sent either
        // way.
        return true;
    }

    @Override
    public List<String> tabComplete(CommandSender sender, String[] args) {
        return Collections.emptyList();
    }
}
