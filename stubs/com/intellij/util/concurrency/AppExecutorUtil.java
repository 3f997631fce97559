/*
 * Stand-in for the IntelliJ Platform's AppExecutorUtil: the application's shared pool, its
 * scheduler, and bounded pools that never run more than their bound of tasks at once.
 */
package com.intellij.util.concurrency;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.jetbrains.annotations.NotNull;

/** The application's executors; every thread is a daemon. */
public final class AppExecutorUtil {

    private static final ExecutorService POOL = Executors.newCachedThreadPool(daemons("ApplicationPool"));
    private static final ScheduledExecutorService SCHEDULER =
            Executors.newSingleThreadScheduledExecutor(daemons("AppScheduler"));

    private AppExecutorUtil() {
    }

    public static @NotNull ExecutorService getAppExecutorService() {
        return POOL;
    }

    public static @NotNull ScheduledExecutorService getAppScheduledExecutorService() {
        return SCHEDULER;
    }

    /** A pool that runs at most {@code maxThreads} tasks at once, queueing the rest in order. */
    public static @NotNull ExecutorService createBoundedApplicationPoolExecutor(@NotNull String name,
                                                                                int maxThreads) {
        ThreadPoolExecutor pool = new ThreadPoolExecutor(maxThreads, maxThreads, 60, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(), daemons(name));
        pool.allowCoreThreadTimeOut(true);
        return pool;
    }

    private static ThreadFactory daemons(String name) {
        AtomicInteger n = new AtomicInteger();
        return r -> {
            Thread t = new Thread(r, name + " " + n.incrementAndGet());
            t.setDaemon(true);
            return t;
        };
    }
}
