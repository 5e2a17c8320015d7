// Stand-in for Bukkit's Server (Paper's API is not served here): only the members RalneVex and bStats call.
package org.bukkit;

import java.util.Collection;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {
    PluginManager getPluginManager();

    BukkitScheduler getScheduler();

    Collection<? extends Player> getOnlinePlayers();

    String getVersion();

    String getName();

    boolean getOnlineMode();
}
