package com.velravo.clubahorrovip.javascript;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs the page calls it is given one after another, in the order they were added, off the
 * caller's thread.
 */
public class JSTaskExecutor {
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static void addTask(Runnable task, String taskName) {
        executor.execute(task);
    }
}
