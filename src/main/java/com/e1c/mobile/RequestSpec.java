package com.e1c.mobile;

import java.util.function.Consumer;

/**
 * A fixed event with a timestamp. Its status code depends on variant, with any value other than 0
 * or 1 giving 12361.
 */
public final class RequestSpec implements EventChannel {
    public final int	 variant;
    public final long 	timeout;

    public RequestSpec(long timestampMillis, int variantType) {
        timeout = timestampMillis;
        variant = variantType;
    }

    @Override
    public long getTimeStamp() {
        return timeout;
    }

    @Override
    public int getStatus() {
        switch (variant) {
            case 0: return 9501;
            case 1: return 9500;
            default: return 12361;
        }
    }

	@Override
	public Consumer getListener() {
        // This event has no listener.
        return null;
    }
}
