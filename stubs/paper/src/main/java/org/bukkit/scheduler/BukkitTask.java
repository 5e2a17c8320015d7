// Stand-in for Bukkit's BukkitTask (Paper's API is not served here): only the members RalneVex calls.
package org.bukkit.scheduler;

public interface BukkitTask {
    int getTaskId();

    void cancel();
}
