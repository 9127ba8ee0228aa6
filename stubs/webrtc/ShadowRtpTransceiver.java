/*
 * Stand-in for the native side of WebRTC's RtpTransceiver and RtpReceiver (see Engine): a transceiver's sender
 * and receiver, and the track a receiver gets.
 */
package webrtc;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.webrtc.RtpReceiver;
import org.webrtc.RtpSender;
import org.webrtc.RtpTransceiver;

@Implements(value = RtpTransceiver.class, isInAndroidSdk = false)
public class ShadowRtpTransceiver {
    @Implementation
    protected static RtpSender nativeGetSender(long transceiver) {
        return new RtpSender(((long[]) Engine.get(transceiver))[0]);
    }

    @Implementation
    protected static RtpReceiver nativeGetReceiver(long transceiver) {
        return ReflectionHelpers.callConstructor(RtpReceiver.class,
                ReflectionHelpers.ClassParameter.from(long.class, ((long[]) Engine.get(transceiver))[1]));
    }

    @Implements(value = RtpReceiver.class, isInAndroidSdk = false)
    public static class ShadowRtpReceiver {
        @Implementation
        protected static long nativeGetTrack(long receiver) {
            // A receiver's handle is its track's handle (see nativeAddTransceiverWithTrack).
            return receiver;
        }
    }
}
