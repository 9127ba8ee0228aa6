package com.e1c.mobile;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The thread the screen tile channels are worked on. Both names are the one serial executor, as
 * the channels' state is not shared safely between threads.
 */
public final class ThreadPools {
    public static final ExecutorService serial = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "TileChannels");
        // A daemon thread does not keep the process alive. Tasks run one at a time, in the order
        // they were submitted.
        thread.setDaemon(true);
        return thread;
    });
    /**
     * Both names give the same single thread, so work sent through either one is serialised.
     */
    public static final Executor executor = serial;
    public static final Executor background = serial;
}
