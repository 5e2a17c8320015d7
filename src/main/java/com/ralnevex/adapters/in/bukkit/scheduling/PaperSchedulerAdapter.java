/*
 * Runs plugin tasks through the server's single BukkitScheduler, converting TimeUnit delays to
 * ticks for the delayed variants. There are no region threads here, so runForEntity and
 * runAtLocation both queue onto the main thread through runTask. runForEntity chooses between the
 * task and onRetire at run time, based on the entity's validity. Nothing here catches exceptions
 * from the scheduler, so they propagate to the caller, unlike in the Folia adapter.
 */
package com.ralnevex.adapters.in.bukkit.scheduling;

import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.bukkit.Location;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Paper/Spigot scheduler adapter using Bukkit's scheduler.
 *
 * <p>Uses the standard Bukkit scheduler for task scheduling on
 * non-Folia servers.
 */
public class PaperSchedulerAdapter implements SchedulerAdapter {

    private static final long TICKS_PER_SECOND = 20L;

    private final Plugin plugin;
    /**
     * Fetched once in the constructor and shared by every method.
     */
    private final BukkitScheduler scheduler;

    public PaperSchedulerAdapter(Plugin plugin) {
        this.plugin = Objects.requireNonNull(plugin, "Plugin must not be null");
        this.scheduler = plugin.getServer().getScheduler();
    }

    @Override
    public void runAsync(Runnable task) {
        Objects.requireNonNull(task, "Task must not be null");
        // The task runs off the main thread, so it should not touch entities or worlds directly.
        scheduler.runTaskAsynchronously(plugin, task);
    }

    @Override
    public void runAsyncDelayed(Runnable task, long delay, TimeUnit unit) {
        Objects.requireNonNull(task, "Task must not be null");
        Objects.requireNonNull(unit, "TimeUnit must not be null");
        
        if (delay < 0) {
            throw new IllegalArgumentException("Delay must not be negative");
        }

        long ticks = toTicks(delay, unit);
        // For example, 3 seconds gives 3000 ms and then 60 ticks; a zero delay is passed as 0
        // ticks with no special case.
        scheduler.runTaskLaterAsynchronously(plugin, task, ticks);
    }

    @Override
    public void runGlobal(Runnable task) {
        Objects.requireNonNull(task, "Task must not be null");
        scheduler.runTask(plugin, task);
    }

    @Override
    public void runGlobalDelayed(Runnable task, long delay, TimeUnit unit) {
        Objects.requireNonNull(task, "Task must not be null");
        Objects.requireNonNull(unit, "TimeUnit must not be null");
        
        if (delay < 0) {
            throw new IllegalArgumentException("Delay must not be negative");
        }

        long ticks = toTicks(delay, unit);
        // The same conversion as runAsyncDelayed, but the task runs on the main thread.
        scheduler.runTaskLater(plugin, task, ticks);
    }

    @Override
    public void runForEntity(Entity entity, Runnable task, Runnable onRetire) {
        Objects.requireNonNull(entity, "Entity must not be null");
        Objects.requireNonNull(task, "Task must not be null");

        // On Paper, we can use global scheduler but should check validity
        scheduler.runTask(plugin, () -> {
            // Validity is checked when the task runs, not when it is queued; if the entity was
            // removed in between, onRetire runs if given, otherwise nothing runs.
            if (entity.isValid()) {
                task.run();
            } else if (onRetire != null) {
                onRetire.run();
            }
        });
    }

    @Override
    public void runAtLocation(Location location, Runnable task) {
        // The location is only null-checked for parity with Folia and plays no part in scheduling
        // here.
        Objects.requireNonNull(location, "Location must not be null");
        Objects.requireNonNull(task, "Task must not be null");

        // On Paper, just use global scheduler
        scheduler.runTask(plugin, task);
    }

    @Override
    public boolean isFolia() {
        // Constant false, so callers can branch on the threading model without checking the class.
        return false;
    }

    @Override
    public Plugin getPlugin() {
        return plugin;
    }

    @Override
    public void cancelAllTasks() {
        // Cancels every pending task this plugin owns in the Bukkit scheduler, whichever code
        // queued it.
        scheduler.cancelTasks(plugin);
    }

    /**
     * The same conversion as the Folia adapter: 50 ms per tick, zero stays zero, and any positive
     * duration becomes at least 1 tick.
     */
    private long toTicks(long duration, TimeUnit unit) {
        if (duration == 0) {
            return 0L;
        }
        long millis = unit.toMillis(duration);
        long ticks = (millis * TICKS_PER_SECOND) / 1000L;
        return Math.max(1L, ticks);
    }
}
