/*
 * Runs fire-and-forget tasks on two static fixed pools created when the class loads; callers never
 * get a Future, so results and failures show up only in the log. Each task is wrapped by guard
 * before submission. The threads are daemons, so queued work does not keep the JVM alive at
 * shutdown.
 */
package com.evredor.ball.utils;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Two fixed pools for background work: exec for general tasks, execSaki for the statistics and
 * ranking jobs, so a backlog in one pool never delays the other. Queues are unbounded; an
 * exception in a task is logged and does not kill the worker.
 */
public class ThreadPoolUtil {
    private static final Logger log = LoggerFactory.getLogger(ThreadPoolUtil.class);

    private static final ExecutorService POOL = Executors.newFixedThreadPool(10, named("pool-exec-"));
    private static final ExecutorService SAKI_POOL = Executors.newFixedThreadPool(5, named("pool-saki-"));

    public static void exec(Runnable task) {
        POOL.execute(guard(task));
    }

    public static void execSaki(Runnable task) {
        SAKI_POOL.execute(guard(task));
    }

    private static Runnable guard(Runnable task) {
        return () -> {
            try {
                task.run();
            } catch (Throwable t) {
                log.error("background task failed", t);
            }
        };
    }

    private static ThreadFactory named(String prefix) {
        // Each factory has its own counter, so names run from pool-exec-1 to pool-exec-10 and from
        // pool-saki-1 to pool-saki-5 independently.
        AtomicInteger n = new AtomicInteger();
        return r -> {
            Thread t = new Thread(r, prefix + n.incrementAndGet());
            t.setDaemon(true);
            return t;
        };
    }
}
