/*
 * Stand-in for the native side of WebRTC's video track source (see Engine): every frame is taken as it comes,
 * uncropped and unscaled, and goes nowhere, as no media flows.
 */
package webrtc;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.webrtc.VideoProcessor;

@Implements(className = "org.webrtc.NativeAndroidVideoTrackSource", isInAndroidSdk = false)
public class ShadowNativeAndroidVideoTrackSource {
    @Implementation
    protected static VideoProcessor.FrameAdaptationParameters nativeAdaptFrame(long source, int width, int height,
            int rotation, long timestampNs) {
        // No frame is ever dropped, whatever size is asked for.
        return new VideoProcessor.FrameAdaptationParameters(0, 0, width, height, width, height, timestampNs, false);
    }
}
