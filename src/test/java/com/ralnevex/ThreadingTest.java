/*
 * Checks the scheduler adapter chosen on a non-Folia server, and the virtual-thread executors. The
 * first test records which thread each kind of task ran on and waits on a latch of five. It then
 * checks that the main-thread tasks shared one thread and the async ones did not, and that
 * cancelAllTasks stops a pending delayed task. The second test checks that executor threads are
 * virtual and named, and that an uncaught task exception reaches the given handler.
 */
package com.ralnevex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralnevex.adapters.in.bukkit.scheduling.PaperSchedulerAdapter;
import com.ralnevex.adapters.in.bukkit.scheduling.SchedulerAdapter;
import com.ralnevex.adapters.in.bukkit.scheduling.SchedulerFactory;
import com.ralnevex.adapters.shared.threading.VirtualThreadExecutors;

import java.nio.file.Path;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.bukkit.Location;
import org.bukkit.plugin.Plugin;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ThreadingTest {

    @TempDir
    Path root;

    @Test
    void paperAdapterRunsEveryKindOfTask() throws Exception {
        try (PluginServer server = PluginServer.start(root, null)) {
            Plugin plugin = server.plugin;
            SchedulerAdapter scheduler = SchedulerFactory.create(plugin);
            assertInstanceOf(PaperSchedulerAdapter.class, scheduler);
            assertFalse(scheduler.isFolia() || SchedulerFactory.isFolia());

            // Tasks write into this map from different threads, so it must be concurrent.
            Map<String, String> ranOn = new ConcurrentHashMap<>();
            // The count of five matches the five recording tasks. The cancelled task never counts
            // down.
            CountDownLatch done = new CountDownLatch(5);
            Runnable cancelled = () -> ranOn.put("cancelled", "yes");
            scheduler.runGlobal(record(ranOn, "global", done));
            scheduler.runGlobalDelayed(record(ranOn, "globalDelayed", done), 100, TimeUnit.MILLISECONDS);
            scheduler.runAsync(record(ranOn, "async", done));
            scheduler.runAsyncDelayed(record(ranOn, "asyncDelayed", done), 100, TimeUnit.MILLISECONDS);
            // A location with a null world is still expected to run on the same thread as the
            // global tasks.
            scheduler.runAtLocation(new Location(null, 0, 64, 0), record(ranOn, "location", done));
            assertTrue(done.await(5, TimeUnit.SECONDS), ranOn.toString());

            // The global task's thread name serves as the main thread. Tasks are compared by
            // thread name.
            String main = ranOn.get("global");
            assertEquals(main, ranOn.get("globalDelayed"));
            assertEquals(main, ranOn.get("location"));
            assertFalse(main.equals(ranOn.get("async")) || main.equals(ranOn.get("asyncDelayed")));

            // The delay is 500 ms and the cancel comes at once. The 700 ms sleep leaves 200 ms
            // past the delay in which the task would have run if it were still scheduled.
            scheduler.runGlobalDelayed(cancelled, 500, TimeUnit.MILLISECONDS);
            scheduler.cancelAllTasks();
            Thread.sleep(700);
            assertFalse(ranOn.containsKey("cancelled"));
        }
    }

    @Test
    void executorsRunTasksOnNamedVirtualThreads() throws Exception {
        ExecutorService storage = VirtualThreadExecutors.newStorageExecutor();
        // The task returns its own thread, so the test can inspect the thread that ran it.
        Thread thread = storage.submit(Thread::currentThread).get();
        assertTrue(thread.isVirtual());
        assertTrue(thread.getName().startsWith("ralnevex-storage-"), thread.getName());
        storage.shutdown();

        AtomicReference<Throwable> caught = new AtomicReference<>();
        CountDownLatch handled = new CountDownLatch(1);
        // execute, not submit, is used below because submit would keep the exception in the
        // Future, and the handler would never see it.
        ExecutorService web = VirtualThreadExecutors.newNamedVirtualThreadExecutor("ralnevex-web-", (t, e) -> {
            caught.set(e);
            handled.countDown();
        });
        web.execute(() -> {
            throw new IllegalStateException("boom");
        });
        assertTrue(handled.await(5, TimeUnit.SECONDS));
        assertEquals("boom", caught.get().getMessage());
        web.shutdown();
    }

    private static Runnable record(Map<String, String> ranOn, String name, CountDownLatch done) {
        return () -> {
            ranOn.put(name, Thread.currentThread().getName());
            done.countDown();
        };
    }
}
