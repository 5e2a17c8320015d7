// Stand-in for Bukkit's Plugin (Paper's API is not served here): only the members RalneVex and bStats call.
package org.bukkit.plugin;

import java.io.File;
import java.util.logging.Logger;
import org.bukkit.Server;

public interface Plugin {
    Server getServer();

    Logger getLogger();

    File getDataFolder();

    PluginDescriptionFile getDescription();

    String getName();

    boolean isEnabled();
}
