/*
 * Runs plugin tasks on Folia by looking up the server's scheduler objects and their methods once,
 * through reflection, in the constructor, then invoking them later. Each run method wraps the
 * Runnable in a Consumer that ignores the scheduled-task argument, because Folia's schedulers take
 * Consumer callbacks. A failed invocation is logged at SEVERE and not thrown, so only null
 * arguments and negative delays reach the caller as exceptions. The constructor throws
 * IllegalStateException if any lookup fails, and SchedulerFactory catches that to fall back to the
 * Bukkit scheduler.
 */
package com.ralnevex.adapters.in.bukkit.scheduling;

import java.lang.reflect.Method;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.logging.Level;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.entity.Entity;
import org.bukkit.plugin.Plugin;

/**
 * Folia-specific scheduler adapter using reflection.
 *
 * <p>Uses reflection to access Folia's scheduler APIs, so no compile-time
 * dependency on them is needed.
 *
 * <p>This adapter uses Folia's schedulers:
 * <ul>
 *   <li><b>AsyncScheduler</b> - For asynchronous tasks</li>
 *   <li><b>GlobalRegionScheduler</b> - For global tasks</li>
 *   <li><b>EntityScheduler</b> - For entity-specific tasks</li>
 *   <li><b>RegionScheduler</b> - For location-specific tasks</li>
 * </ul>
 */
public class FoliaSchedulerAdapter implements SchedulerAdapter {

    /**
     * Nominal tick rate used by toTicks, so one tick is 50 ms.
     */
    private static final long TICKS_PER_SECOND = 20L;

    /**
     * Passed as the owner in every scheduling and cancel call; its logger receives every failure.
     */
    private final Plugin plugin;

    // Obtained via reflection
    private final Object globalRegionScheduler;
    /**
     * Both scheduler objects are fetched once and reused, and cancelAllTasks works only on these
     * two.
     */
    private final Object asyncScheduler;

    // Cached method references
    private final Method globalRunMethod;
    private final Method globalRunDelayedMethod;
    private final Method asyncRunMethod;
    private final Method asyncRunDelayedMethod;
    private final Method entityGetSchedulerMethod;
    private final Method entityRunMethod;
    /**
     * regionRunMethod was resolved against the class of a region scheduler instance fetched in the
     * constructor, but that instance is not kept; runAtLocation fetches it again.
     */
    private final Method regionRunMethod;

    public FoliaSchedulerAdapter(Plugin plugin) {
        this.plugin = Objects.requireNonNull(plugin, "Plugin must not be null");

        // Any reflective failure below, such as a missing method or class, ends up as the
        // IllegalStateException thrown at the end.
        try {
            Server server = plugin.getServer();

            // Get global region scheduler
            Method getGlobalRegionScheduler =
                    server.getClass().getMethod("getGlobalRegionScheduler");
            // getMethod is resolved on the runtime server class, so these methods must exist on
            // the running implementation.
            this.globalRegionScheduler = getGlobalRegionScheduler.invoke(server);

            // Get async scheduler
            Method getAsyncScheduler =
                    server.getClass().getMethod("getAsyncScheduler");
            this.asyncScheduler = getAsyncScheduler.invoke(server);

            // Cache methods
            Class<?> globalSchedulerClass = globalRegionScheduler.getClass();
            // Parameter types must match exactly (Plugin, Consumer); a different signature throws
            // NoSuchMethodException and aborts construction.
            this.globalRunMethod = globalSchedulerClass.getMethod("run", Plugin.class, Consumer.class);
            this.globalRunDelayedMethod = globalSchedulerClass.getMethod("runDelayed", 
                    Plugin.class, Consumer.class, long.class);

            Class<?> asyncSchedulerClass = asyncScheduler.getClass();
            // The immediate async method is named runNow, while the other schedulers use run.
            this.asyncRunMethod = asyncSchedulerClass.getMethod("runNow", Plugin.class, Consumer.class);
            this.asyncRunDelayedMethod = asyncSchedulerClass.getMethod("runDelayed", 
                    Plugin.class, Consumer.class, long.class, TimeUnit.class);

            // Entity scheduler access - Entity.getScheduler() returns EntityScheduler
            this.entityGetSchedulerMethod = Entity.class.getMethod("getScheduler");
            // The class is loaded by name because there is no compile-time reference; if it is
            // absent, construction fails.
            Class<?> entitySchedulerClass = Class.forName(
                    "io.papermc.paper.threadedregions.scheduler.EntityScheduler");
            // The third parameter is the retired callback that runForEntity passes through as
            // onRetire.
            this.entityRunMethod = entitySchedulerClass.getMethod("run", 
                    Plugin.class, Consumer.class, Runnable.class);

            // Region scheduler (for location-based tasks)
            Method getRegionScheduler = 
                    server.getClass().getMethod("getRegionScheduler");
            Object regionScheduler = getRegionScheduler.invoke(server);
            Class<?> regionSchedulerClass = regionScheduler.getClass();
            this.regionRunMethod = regionSchedulerClass.getMethod("run", 
                    Plugin.class, Location.class, Consumer.class);

        } catch (Exception e) {
            // Wrapping in IllegalStateException is what SchedulerFactory catches to choose
            // PaperSchedulerAdapter instead.
            throw new IllegalStateException(
                    "Failed to initialize Folia scheduler adapter. Is this a Folia server?", e);
        }
    }

    @Override
    public void runAsync(Runnable task) {
        Objects.requireNonNull(task, "Task must not be null");
        try {
            // The Consumer discards the scheduled-task handle Folia passes in and just runs the
            // task.
            Consumer<?> consumer = (scheduledTask) -> task.run();
            asyncRunMethod.invoke(asyncScheduler, plugin, consumer);
        } catch (Exception e) {
            // On failure the task never runs and the caller is not told, since only the log
            // records it.
            plugin.getLogger().log(Level.SEVERE, "Failed to schedule async task", e);
        }
    }

    @Override
    public void runAsyncDelayed(Runnable task, long delay, TimeUnit unit) {
        Objects.requireNonNull(task, "Task must not be null");
        Objects.requireNonNull(unit, "TimeUnit must not be null");
        // The delay is validated before the try block, so this exception reaches the caller
        // instead of being logged.
        if (delay < 0) {
            throw new IllegalArgumentException("Delay must not be negative");
        }

        try {
            Consumer<?> consumer = (scheduledTask) -> task.run();
            // The delay keeps its own TimeUnit here and is not converted to ticks, so 0 is passed
            // as is.
            asyncRunDelayedMethod.invoke(asyncScheduler, plugin, consumer, delay, unit);
        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, "Failed to schedule delayed async task", e);
        }
    }

    @Override
    public void runGlobal(Runnable task) {
        Objects.requireNonNull(task, "Task must not be null");
        try {
            Consumer<?> consumer = (scheduledTask) -> task.run();
            globalRunMethod.invoke(globalRegionScheduler, plugin, consumer);
        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, "Failed to schedule global task", e);
        }
    }

    @Override
    public void runGlobalDelayed(Runnable task, long delay, TimeUnit unit) {
        Objects.requireNonNull(task, "Task must not be null");
        Objects.requireNonNull(unit, "TimeUnit must not be null");
        if (delay < 0) {
            throw new IllegalArgumentException("Delay must not be negative");
        }

        try {
            // For example, 120 ms gives 120 * 20 / 1000 = 2 ticks, and 10 ms gives 0, which
            // toTicks raises to 1.
            long ticks = toTicks(delay, unit);
            Consumer<?> consumer = (scheduledTask) -> task.run();
            // The global delayed run rejects a delay under one tick, so zero takes the plain run.
            if (ticks == 0) {
                globalRunMethod.invoke(globalRegionScheduler, plugin, consumer);
            } else {
                globalRunDelayedMethod.invoke(globalRegionScheduler, plugin, consumer, ticks);
            }
        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, "Failed to schedule delayed global task", e);
        }
    }

    @Override
    public void runForEntity(Entity entity, Runnable task, Runnable onRetire) {
        Objects.requireNonNull(entity, "Entity must not be null");
        Objects.requireNonNull(task, "Task must not be null");

        try {
            // The entity's own scheduler is looked up on each call, so the task follows whichever
            // region currently owns the entity.
            Object entityScheduler = entityGetSchedulerMethod.invoke(entity);
            Consumer<?> consumer = (scheduledTask) -> task.run();
            // onRetire is not null-checked and is passed through unchanged.
            entityRunMethod.invoke(entityScheduler, plugin, consumer, onRetire);
        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, "Failed to schedule entity task", e);
        }
    }

    @Override
    public void runAtLocation(Location location, Runnable task) {
        Objects.requireNonNull(location, "Location must not be null");
        Objects.requireNonNull(task, "Task must not be null");

        try {
            // Get region scheduler from server
            Server server = plugin.getServer();
            // The region scheduler is fetched reflectively on every call, and the cached
            // regionRunMethod is invoked on it.
            Method getRegionScheduler = 
                    server.getClass().getMethod("getRegionScheduler");
            Object regionScheduler = getRegionScheduler.invoke(server);
            
            Consumer<?> consumer = (scheduledTask) -> task.run();
            // Argument order is Plugin, Location, Consumer, matching the signature resolved in the
            // constructor.
            regionRunMethod.invoke(regionScheduler, plugin, location, consumer);
        } catch (Exception e) {
            plugin.getLogger().log(Level.SEVERE, "Failed to schedule location task", e);
        }
    }

    @Override
    public boolean isFolia() {
        // Always true, because this adapter is only built when Folia's scheduler methods could be
        // resolved.
        return true;
    }

    @Override
    public Plugin getPlugin() {
        return plugin;
    }

    @Override
    public void cancelAllTasks() {
        // Covers only the global and async schedulers; tasks queued through runForEntity or
        // runAtLocation are not cancelled here.
        try {
            // Cancel global tasks
            Method cancelTasks = globalRegionScheduler.getClass()
                    .getMethod("cancelTasks", Plugin.class);
            cancelTasks.invoke(globalRegionScheduler, plugin);

            // Cancel async tasks
            Method cancelAsyncTasks = asyncScheduler.getClass()
                    .getMethod("cancelTasks", Plugin.class);
            cancelAsyncTasks.invoke(asyncScheduler, plugin);
        } catch (Exception e) {
            // Both cancels share one try block, so if the global cancel fails, the async cancel is
            // skipped.
            plugin.getLogger().log(Level.WARNING, "Failed to cancel all tasks", e);
        }
    }

    /**
     * Zero stays zero so callers can special-case it. Any positive duration becomes at least one
     * tick, and sub-millisecond amounts truncate to 0 ms first, so 500 µs also gives 1 tick.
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
