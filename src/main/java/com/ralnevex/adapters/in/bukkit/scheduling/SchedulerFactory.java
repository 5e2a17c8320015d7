package com.ralnevex.adapters.in.bukkit.scheduling;

import java.util.Objects;

import org.bukkit.plugin.Plugin;

/**
 * Factory for creating the appropriate scheduler adapter.
 *
 * <p>Automatically detects whether the server is running Paper or Folia
 * and returns the appropriate implementation.
 */
public final class SchedulerFactory {

    private static final String FOLIA_CLASS = "io.papermc.paper.threadedregions.RegionizedServer";
    /**
     * Detection runs once, at class initialization, and the result is shared by create and
     * isFolia.
     */
    private static final boolean IS_FOLIA = detectFolia();

    private SchedulerFactory() {
        // Utility class
    }

    /**
     * Creates the appropriate scheduler adapter for the current server.
     *
     * @param plugin the plugin instance
     * @return the scheduler adapter (Paper or Folia)
     */
    public static SchedulerAdapter create(Plugin plugin) {
        Objects.requireNonNull(plugin, "Plugin must not be null");
        
        if (IS_FOLIA) {
            // The Folia constructor wraps any reflection failure in IllegalStateException. That
            // triggers the fallback to the Paper adapter below.
            try {
                return new FoliaSchedulerAdapter(plugin);
            } catch (IllegalStateException e) {
                // Fallback to Paper if Folia APIs are not available
                plugin.getLogger().warning("Folia detected but APIs unavailable, using Paper scheduler");
                return new PaperSchedulerAdapter(plugin);
            }
        }
        
        return new PaperSchedulerAdapter(plugin);
    }

    /**
     * Checks if the server is running Folia.
     *
     * @return true if running on Folia
     */
    public static boolean isFolia() {
        return IS_FOLIA;
    }

    /**
     * Folia is detected only by whether this class is present on the classpath.
     */
    private static boolean detectFolia() {
        try {
            Class.forName(FOLIA_CLASS);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }
}
