// Stand-in for Bukkit's CommandExecutor (Paper's API is not served here): only the members RalneVex calls.
package org.bukkit.command;

@FunctionalInterface
public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
