package com.e1c.mobile;

import java.util.function.Consumer;

/**
 * A pending permission request: the core's request id, the request code its answer comes back
 * with, and the listener waiting for it.
 */
public interface EventChannel {
    long getRequestId();

    int getRequestCode();

    Consumer getListener();
}
