/*
 * Stores a Boolean result in the first slot of a shared array, then calls signal on the latch.
 */
package com.e1c.mobile;

import java.util.function.Consumer;

public final class BooleanFlagConsumer implements Consumer
{
    public final boolean[] flags;
    public final SignalLatch listener;

    public BooleanFlagConsumer(boolean[] consent, SignalLatch listener)
    {
        this.flags = consent;
        this.listener = listener;
    }

    @Override
    public void accept(Object value)
    {
        // Unboxing throws on a null or non-Boolean value, and then the latch is not signalled.
        flags[0] = (Boolean) value;
        listener.signal();
    }
}
