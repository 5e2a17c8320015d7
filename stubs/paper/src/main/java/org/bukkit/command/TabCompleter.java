// Stand-in for Bukkit's TabCompleter (Paper's API is not served here): only the members RalneVex calls.
package org.bukkit.command;

import java.util.List;

@FunctionalInterface
public interface TabCompleter {
    List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args);
}
