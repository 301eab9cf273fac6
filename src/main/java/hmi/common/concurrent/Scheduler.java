package hmi.common.concurrent;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs deferred tasks one after the other, in the order they were scheduled, on one background thread. Callers that
 * wait for a callback on their own thread (SyncCallback) are thus never blocked by the task that delivers it.
 */
public class Scheduler
{
    private static final Logger LOGGER = Logger.getLogger(Scheduler.class.getName());

    private static final Scheduler INSTANCE = new Scheduler();

    /**
     * A daemon thread, so tasks that are still pending do not keep the JVM alive.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "Scheduler");
        t.setDaemon(true);
        return t;
    });

    private Scheduler()
    {
    }

    public static Scheduler get()
    {
        return INSTANCE;
    }

    public void scheduleDeferred(final Runnable task)
    {
        executor.execute(() -> {
            try {
                task.run();
            } catch (RuntimeException ex) {
                LOGGER.log(Level.WARNING, "Deferred task failed", ex);
            }
        });
    }
}
