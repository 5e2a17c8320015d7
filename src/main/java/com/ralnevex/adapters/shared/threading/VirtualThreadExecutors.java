package com.ralnevex.adapters.shared.threading;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Factory for Virtual Thread-based {@link ExecutorService} instances.
 *
 * <p>Virtual Threads (Project Loom) offer extremely lightweight concurrency
 * suitable for I/O-bound tasks.
 * Each task submitted to these executors runs on its own virtual thread,
 * eliminating the need for thread pool sizing.
 *
 * <p>All executors created by this class are named with a common prefix so
 * they are identifiable in thread dumps and profilers.
 */
public final class VirtualThreadExecutors {

    private VirtualThreadExecutors() {
        // Static factory — prevent instantiation
    }

    /**
     * Creates a new executor for storage operations.
     *
     * @return a named Virtual Thread per-task executor for storage
     */
    public static ExecutorService newStorageExecutor() {
        // Each call creates a new executor. The caller owns it and must shut it down.
        return newNamedVirtualThreadExecutor("ralnevex-storage-");
    }

    /**
     * Creates a new executor for web server request handling.
     *
     * @return a named Virtual Thread per-task executor for web serving
     */
    public static ExecutorService newWebExecutor() {
        return newNamedVirtualThreadExecutor("ralnevex-web-");
    }

    /**
     * Creates a new executor for notification delivery.
     *
     * @return a named Virtual Thread per-task executor for notifications
     */
    public static ExecutorService newNotificationExecutor() {
        return newNamedVirtualThreadExecutor("ralnevex-notification-");
    }

    /**
     * Creates an executor for general async tasks.
     *
     * @return a named Virtual Thread per-task executor
     */
    public static ExecutorService newGeneralExecutor() {
        return newNamedVirtualThreadExecutor("ralnevex-async-");
    }

    /**
     * Creates a Virtual Thread per-task executor with a custom name prefix.
     *
     * <p>Each submitted task runs on a new virtual thread. The thread names
     * follow the pattern {@code prefix0}, {@code prefix1}, etc.
     *
     * @param namePrefix the prefix for virtual thread names
     * @return an {@link ExecutorService} backed by virtual threads
     */
    public static ExecutorService newNamedVirtualThreadExecutor(String namePrefix) {
        // The counter starts at 0, so threads are named "ralnevex-storage-0",
        // "ralnevex-storage-1", and so on. Each call builds a new factory, so two executors with
        // the same prefix both start at 0. There is no pool or queue: every task gets its own
        // thread, with no upper bound.
        ThreadFactory factory = Thread.ofVirtual()
            .name(namePrefix, 0)
            .factory();
        return Executors.newThreadPerTaskExecutor(factory);
    }

    /**
     * Creates a Virtual Thread per-task executor with a custom name prefix
     * and an uncaught exception handler.
     *
     * @param namePrefix       the prefix for virtual thread names
     * @param exceptionHandler the {@link Thread.UncaughtExceptionHandler} for all threads
     * @return an {@link ExecutorService} backed by virtual threads
     */
    public static ExecutorService newNamedVirtualThreadExecutor(
        String namePrefix,
        Thread.UncaughtExceptionHandler exceptionHandler
    ) {
        // The handler sees only exceptions that end a thread. Tasks passed to submit() capture
        // their exception in the returned Future instead.
        ThreadFactory factory = Thread.ofVirtual()
            .name(namePrefix, 0)
            .uncaughtExceptionHandler(exceptionHandler)
            .factory();
        return Executors.newThreadPerTaskExecutor(factory);
    }
}
