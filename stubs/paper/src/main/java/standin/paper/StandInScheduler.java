// Stand-in Paper server: the scheduler, a "Server thread" ticking every 50 ms plus a cached pool for async tasks.
package standin.paper;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;
import java.util.logging.Level;
import org.bukkit.plugin.Plugin;
import org.bukkit.scheduler.BukkitScheduler;
import org.bukkit.scheduler.BukkitTask;

final class StandInScheduler implements BukkitScheduler {
    private static final long TICK_NANOS = TimeUnit.MILLISECONDS.toNanos(50);

    private final PriorityQueue<Task> queue =
            new PriorityQueue<>(Comparator.comparingLong((Task t) -> t.due).thenComparingInt(t -> t.id));
    private final Set<Task> pending = ConcurrentHashMap.newKeySet();
    private final AtomicInteger ids = new AtomicInteger();
    private final ExecutorService async;
    private final Thread mainThread;
    private boolean running = true;
    private long tick;

    StandInScheduler() {
        AtomicInteger threads = new AtomicInteger();
        async = Executors.newCachedThreadPool(daemon(() -> "Craft Scheduler Thread - " + threads.incrementAndGet()));
        mainThread = daemon(() -> "Server thread").newThread(this::loop);
        mainThread.start();
    }

    @Override
    public BukkitTask runTask(Plugin plugin, Runnable task) {
        return schedule(plugin, task, 0, false);
    }

    @Override
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delayTicks) {
        return schedule(plugin, task, delayTicks, false);
    }

    @Override
    public BukkitTask runTaskAsynchronously(Plugin plugin, Runnable task) {
        // The task starts on the pool at once, while Bukkit queues even an immediate async task
        // for the next tick; Bukkit also refuses tasks from a disabled plug-in, which neither this
        // method nor schedule checks.
        Task t = new Task(plugin, task, true);
        pending.add(t);
        async.execute(t);
        return t;
    }

    @Override
    public BukkitTask runTaskLaterAsynchronously(Plugin plugin, Runnable task, long delayTicks) {
        return schedule(plugin, task, delayTicks, true);
    }

    @Override
    public void cancelTasks(Plugin plugin) {
        pending.removeIf(t -> t.plugin == plugin);
    }

    ExecutorService asyncPool() {
        return async;
    }

    /** Runs work on the main thread after everything queued before it, and waits for its result. */
    <T> T callSync(Supplier<T> work) {
        if (Thread.currentThread() == mainThread) {
            return work.get();
        }
        FutureTask<T> future = new FutureTask<>(work::get);
        schedule(null, future, 0, false);
        try {
            return future.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted while waiting for the main thread", e);
        } catch (ExecutionException e) {
            throw e.getCause() instanceof RuntimeException r ? r : new IllegalStateException(e.getCause());
        }
    }

    void stop() {
        synchronized (queue) {
            running = false;
        }
        try {
            if (Thread.currentThread() != mainThread) {
                mainThread.join();
            }
            async.shutdown();
            async.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        async.shutdownNow();
    }

    private Task schedule(Plugin plugin, Runnable runnable, long delayTicks, boolean isAsync) {
        Task t = new Task(plugin, runnable, isAsync);
        synchronized (queue) {
            if (!running) {
                throw new IllegalStateException("The stand-in server is stopped");
            }
            t.due = tick + Math.max(1, delayTicks);
            pending.add(t);
            queue.add(t);
        }
        return t;
    }

    private void loop() {
        long next = System.nanoTime();
        while (true) {
            List<Task> due = new ArrayList<>();
            synchronized (queue) {
                if (!running) {
                    queue.forEach(t -> {
                        if (t.runnable instanceof Future<?> f) {
                            f.cancel(false);
                        }
                    });
                    queue.clear();
                    return;
                }
                tick++;
                while (!queue.isEmpty() && queue.peek().due <= tick) {
                    due.add(queue.poll());
                }
            }
            for (Task t : due) {
                if (t.async) {
                    async.execute(t);
                } else {
                    t.run();
                }
            }
            next += TICK_NANOS;
            long sleep = next - System.nanoTime();
            if (sleep > 0) {
                try {
                    TimeUnit.NANOSECONDS.sleep(sleep);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            } else {
                next = System.nanoTime();
            }
        }
    }

    private static ThreadFactory daemon(Supplier<String> name) {
        return runnable -> {
            Thread thread = new Thread(runnable, name.get());
            thread.setDaemon(true);
            return thread;
        };
    }

    private final class Task implements BukkitTask, Runnable {
        final int id = ids.incrementAndGet();
        final Plugin plugin;
        final Runnable runnable;
        final boolean async;
        long due;

        Task(Plugin plugin, Runnable runnable, boolean async) {
            this.plugin = plugin;
            this.runnable = runnable;
            this.async = async;
        }

        @Override
        public int getTaskId() {
            return id;
        }

        @Override
        public void cancel() {
            pending.remove(this);
        }

        @Override
        public void run() {
            // Removing the task from pending makes each task run at most once and lets a cancel
            // that comes first stop it; none of these methods repeat a task.
            if (!pending.remove(this)) {
                return;
            }
            try {
                runnable.run();
            } catch (Throwable e) {
                plugin.getLogger().log(Level.WARNING,
                        "Plugin " + plugin.getName() + " generated an exception while executing task " + id, e);
            }
        }
    }
}
