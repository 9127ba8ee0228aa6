/*
 * Stand-in for the native side of WebRTC's VideoTrack (see Engine): the sinks a track feeds (with no frames).
 */
package webrtc;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.webrtc.VideoSink;
import org.webrtc.VideoTrack;

@Implements(value = VideoTrack.class, isInAndroidSdk = false)
public class ShadowVideoTrack extends ShadowMediaStreamTrack {
    @Implementation
    protected static long nativeWrapSink(VideoSink sink) {
        return Engine.add(sink);
    }

    @Implementation
    protected static void nativeAddSink(long track, long sink) {
        ((Engine.Track) Engine.get(track)).sinks.add(Engine.get(sink));
    }

    @Implementation
    protected static void nativeRemoveSink(long track, long sink) {
        ((Engine.Track) Engine.get(track)).sinks.remove((VideoSink) Engine.get(sink));
    }
}
