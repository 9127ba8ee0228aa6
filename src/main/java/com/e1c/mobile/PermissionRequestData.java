package com.e1c.mobile;

import java.util.function.Consumer;

/**
 * A permission request that the system's dialog answers: the core's request id, the request code
 * and the listener; variant is 1 when the app's own dialog asks first, 0 otherwise.
 */
public final class PermissionRequestData implements EventChannel {
    public final long requestId;
    public final Consumer callback;
    public final int requestCode;
    public final int variant;

    public PermissionRequestData(int requestCode, long requestId, BooleanFlagConsumer callback, int variant) {
        this.variant = variant;
        this.requestCode = requestCode;
        this.requestId = requestId;
        this.callback = callback;
    }

    @Override
    public long getRequestId() {
        return requestId;
    }

    @Override
    public Consumer getListener() {
        return callback;
    }

    @Override
    public int getRequestCode() {
        return requestCode;
    }
}
