/*
 * Stand-in for the native side of WebRTC's DataChannel (see Engine): its state, its observer, and bytes sent to
 * the observer of the other end.
 */
package webrtc;

import java.nio.ByteBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.webrtc.DataChannel;

@Implements(value = DataChannel.class, isInAndroidSdk = false)
public class ShadowDataChannel {
    @RealObject
    private DataChannel real;

    private Engine.Channel channel() {
        return Engine.get((long) ReflectionHelpers.getField(real, "nativeDataChannel"));
    }

    @Implementation
    protected long nativeRegisterObserver(DataChannel.Observer observer) {
        channel().observer = observer;
        return channel().handle;
    }

    @Implementation
    protected void nativeUnregisterObserver(long observer) {
        channel().observer = null;
    }

    @Implementation
    protected String nativeLabel() {
        return channel().label;
    }

    @Implementation
    protected int nativeId() {
        return channel().id;
    }

    @Implementation
    protected DataChannel.State nativeState() {
        return channel().state;
    }

    /**
     * Goes straight to CLOSED and tells neither observer or the other end, while WebRTC passes
     * through CLOSING and reports each change through onStateChange.
     */
    @Implementation
    protected void nativeClose() {
        channel().state = DataChannel.State.CLOSED;
    }

    @Implementation
    protected boolean nativeSend(byte[] data, boolean binary) {
        Engine.Channel channel = channel();
        if (channel.state != DataChannel.State.OPEN)
            return false;
        DataChannel.Observer receiver = channel.other.observer;
        if (receiver != null)
            receiver.onMessage(new DataChannel.Buffer(ByteBuffer.wrap(data.clone()), binary));
        return true;
    }
}
