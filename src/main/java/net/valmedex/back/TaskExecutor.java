/*
 * Holds one eagerly created single-thread executor. Because its only worker runs tasks in
 * submission order, a caller can wait for all earlier work by submitting an empty task and
 * blocking on it.
 */
package net.valmedex.back;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs network calls off the main thread, one after another, in the order they were queued.
 */
public final class TaskExecutor {

    private static final TaskExecutor INSTANCE = new TaskExecutor();

    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    private TaskExecutor() {
    }

    public static TaskExecutor getInstance() {
        return INSTANCE;
    }
}
