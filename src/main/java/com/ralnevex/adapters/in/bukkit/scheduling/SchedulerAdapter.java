package com.ralnevex.adapters.in.bukkit.scheduling;

import java.util.concurrent.TimeUnit;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;

/**
 * Abstraction for Bukkit/Paper/Folia scheduler operations.
 *
 * <p>Folia has a completely different threading model than Paper/Spigot:
 * <ul>
 *   <li><b>Region-based threading</b>: The world is divided into regions
 *       that can be ticked independently</li>
 *   <li><b>Entity scheduling</b>: Entities can only be accessed by their
 *       owning region's thread</li>
 *   <li><b>Thread safety</b>: Direct API access to entities/world from
 *       wrong thread causes crashes</li>
 * </ul>
 *
 * <p>This adapter provides a unified interface for both schedulers:
 * <ul>
 *   <li><b>Paper/Spigot</b>: Uses BukkitScheduler</li>
 *   <li><b>Folia</b>: Uses GlobalRegionScheduler, AsyncScheduler, EntityScheduler and RegionScheduler</li>
 * </ul>
 */
public interface SchedulerAdapter {

    /**
     * Runs a task asynchronously (on a separate thread).
     *
     * <p>Use for I/O operations, database access, and other tasks
     * that don't need to access Bukkit APIs.
     *
     * @param task the task to run
     */
    void runAsync(Runnable task);

    /**
     * Runs a task asynchronously after a delay.
     *
     * @param task  the task to run
     * @param delay the delay before running
     * @param unit  the time unit for the delay
     */
    void runAsyncDelayed(Runnable task, long delay, TimeUnit unit);

    /**
     * Runs a task on the global/main server thread.
     *
     * <p>On Paper, this runs on the main thread.
     * On Folia, this runs on the GlobalRegionScheduler.
     *
     * <p>Use for operations that don't belong to any specific region
     * (permissions, configurations, manager operations, etc).
     *
     * @param task the task to run
     */
    void runGlobal(Runnable task);

    /**
     * Runs a task on the global/main server thread after a delay.
     *
     * @param task  the task to run
     * @param delay the delay before running
     * @param unit  the time unit for the delay
     */
    void runGlobalDelayed(Runnable task, long delay, TimeUnit unit);

    /**
     * Runs a task for an entity, ensuring it's executed on the correct thread.
     *
     * <p>On Paper, this runs on the main thread (same as runGlobal).
     * On Folia, this runs on the thread that owns the entity's region.
     *
     * <p>This is required for any API call that touches an entity:
     * <ul>
     *   <li>entity.teleport()</li>
     *   <li>entity.setVelocity()</li>
     *   <li>entity.getInventory()</li>
     *   <li>player.sendMessage()</li>
     * </ul>
     *
     * @param entity the entity to run the task for
     * @param task   the task to run
     * @param onRetire called if the entity is removed before the task runs
     */
    void runForEntity(Entity entity, Runnable task, Runnable onRetire);

    /**
     * Runs a task at a specific location, ensuring correct thread.
     *
     * <p>On Folia, this runs on the thread that owns that world region.
     * On Paper, this runs on the main thread.
     *
     * @param location the location to run at
     * @param task     the task to run
     */
    void runAtLocation(Location location, Runnable task);

    /**
     * Checks if this adapter is running on Folia.
     *
     * @return true if running on Folia
     */
    boolean isFolia();

    /**
     * Gets the plugin instance associated with this adapter.
     *
     * @return the plugin
     */
    Plugin getPlugin();

    /**
     * Cancels all tasks scheduled by the plugin.
     */
    void cancelAllTasks();
}
