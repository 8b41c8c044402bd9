/*
 * Serializes SDK-event tasks and call tasks on two separate single-thread executors, with a
 * lock-guarded list for each kind. A task is handed to its executor only when it is at the head of
 * its list, and it stays at the head while it runs. The matching clear method drops the head and
 * starts the next task, so every task must call it exactly once when it ends, or its queue stalls.
 */
package com.jaltalin.linkus.utils;

import java.util.LinkedList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

/**
 * Two queues, one for SDK events and one for calls. Each runs one task at a time: a task calls
 * clearSdkList or clearCallList when it ends, which starts the next one.
 */
public class ThreadPoolManager {
    private static volatile ThreadPoolManager instance;

    /**
     * Package-private so tests can lock and inspect them; the head of each list is the running
     * task.
     */
    final LinkedList<FutureTask> sdkList = new LinkedList<>();
    final LinkedList<FutureTask> callList = new LinkedList<>();
    private final Executor sdkExecutor = Executors.newSingleThreadExecutor();
    private final Executor callExecutor = Executors.newSingleThreadExecutor();

    public static ThreadPoolManager getInstance() {
        if (instance == null) {
            synchronized (ThreadPoolManager.class) {
                if (instance == null) {
                    instance = new ThreadPoolManager();
                }
            }
        }
        return instance;
    }

    public void handlerSdkEvent(FutureTask task) {
        add(sdkList, sdkExecutor, task);
    }

    public void clearSdkList() {
        next(sdkList, sdkExecutor);
    }

    public void handlerCall(FutureTask task) {
        add(callList, callExecutor, task);
    }

    public void clearCallList() {
        next(callList, callExecutor);
    }

    private static void add(LinkedList<FutureTask> list, Executor executor, FutureTask task) {
        synchronized (list) {
            list.add(task);
            // Size 1 means nothing was running. With A running, adding B makes size 2, and B waits
            // until the clear call after A.
            if (list.size() == 1) {
                executor.execute(task);
            }
        }
    }

    private static void next(LinkedList<FutureTask> list, Executor executor) {
        synchronized (list) {
            list.poll();
            if (!list.isEmpty()) {
                executor.execute(list.peek());
            }
        }
    }
}
