package com.e1c.mobile;

import java.util.function.Consumer;

/**
 * Exposes an event source's timestamp, status and listener.
 */
public interface EventChannel {
    long getTimeStamp();

    int getStatus();

    Consumer getListener();
}
