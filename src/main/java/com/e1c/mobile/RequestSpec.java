package com.e1c.mobile;

import java.util.function.Consumer;

/**
 * A permission request that the core waits on: one answered from a settings screen, or the
 * photo library's second request. Its request code depends on variant, with any value other
 * than 0 or 1 giving 12361.
 */
public final class RequestSpec implements EventChannel {
    public final int variant;
    public final long requestId;

    public RequestSpec(long requestId, int variant) {
        this.requestId = requestId;
        this.variant = variant;
    }

    @Override
    public long getRequestId() {
        return requestId;
    }

    @Override
    public int getRequestCode() {
        switch (variant) {
            case 0: return 9501;
            case 1: return 9500;
            default: return 12361;
        }
    }

	@Override
	public Consumer getListener() {
        // This request has no listener.
        return null;
    }
}
