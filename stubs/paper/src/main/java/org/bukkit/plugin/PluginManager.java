// Stand-in for Bukkit's PluginManager (Paper's API is not served here): only the members RalneVex calls.
package org.bukkit.plugin;

import org.bukkit.event.Event;
import org.bukkit.event.Listener;

public interface PluginManager {
    void registerEvents(Listener listener, Plugin plugin);

    void disablePlugin(Plugin plugin);

    void callEvent(Event event);
}
