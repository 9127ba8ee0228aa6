package com.e1c.mobile;

import java.util.function.Consumer;

/**
 * Holds a permission request's timestamp, callback and count; every getter returns the same field
 * whatever the request code.
 */
public final class PermissionRequestData implements EventChannel {
    public final long timeMillis;
    public final Consumer callback;
    public final int permissionCount;
    public final int requestCode;

    public PermissionRequestData(int permissionCount, long timeMillis, BooleanFlagConsumer callback, int requestCode) {
        this.requestCode = requestCode;
        this.permissionCount = permissionCount;
        this.timeMillis = timeMillis;
        this.callback = callback;
    }

    @Override
    public long getTimeStamp() {
        switch (requestCode) {
            case 0:
                return timeMillis;
        }
        return timeMillis;
    }

    @Override
    public Consumer getListener() {
        switch (requestCode) {
            case 0:
                return callback;
        }
        return callback;
    }

    @Override
    public int getStatus() {
        switch (requestCode) {
            case 0:
                return permissionCount;
        }
        return permissionCount;
    }
}
