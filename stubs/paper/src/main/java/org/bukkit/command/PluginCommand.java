// Stand-in for Bukkit's PluginCommand (Paper's API is not served here): the setters RalneVex calls, getters for the stand-in server.
package org.bukkit.command;

import java.util.List;
import org.bukkit.plugin.Plugin;

public class PluginCommand extends Command {
    private final List<String> aliases;
    private final String usage;
    private final Plugin plugin;
    private volatile CommandExecutor executor;
    private volatile TabCompleter tabCompleter;

    public PluginCommand(String name, List<String> aliases, String usage, Plugin plugin) {
        super(name);
        this.aliases = List.copyOf(aliases);
        this.usage = usage;
        this.plugin = plugin;
    }

    public void setExecutor(CommandExecutor executor) {
        // A null executor stays null in this stub, whereas Bukkit's PluginCommand falls back to
        // the owning plugin.
        this.executor = executor;
    }

    public void setTabCompleter(TabCompleter tabCompleter) {
        this.tabCompleter = tabCompleter;
    }

    public CommandExecutor getExecutor() {
        return executor;
    }

    public TabCompleter getTabCompleter() {
        return tabCompleter;
    }

    public List<String> getAliases() {
        return aliases;
    }

    public String getUsage() {
        return usage;
    }

    public Plugin getPlugin() {
        return plugin;
    }
}
