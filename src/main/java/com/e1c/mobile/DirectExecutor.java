/*
 * Runs each submitted task at once on the calling thread, without any queue.
 */
package com.e1c.mobile;

import java.util.concurrent.Executor;

public final class DirectExecutor implements Executor {
    public DirectExecutor() {
    }

    @Override
    public void execute(Runnable command) {
        command.run();
    }
}
