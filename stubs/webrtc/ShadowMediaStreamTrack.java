/*
 * Stand-in for the native side of WebRTC's MediaStreamTrack (see Engine): a track's id, kind and enabled flag.
 */
package webrtc;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.webrtc.MediaStreamTrack;

@Implements(value = MediaStreamTrack.class, isInAndroidSdk = false)
public class ShadowMediaStreamTrack {
    @Implementation
    protected static String nativeGetId(long track) {
        return ((Engine.Track) Engine.get(track)).id;
    }

    @Implementation
    protected static String nativeGetKind(long track) {
        return ((Engine.Track) Engine.get(track)).kind;
    }

    @Implementation
    protected static boolean nativeGetEnabled(long track) {
        return ((Engine.Track) Engine.get(track)).enabled;
    }

    @Implementation
    protected static boolean nativeSetEnabled(long track, boolean enabled) {
        ((Engine.Track) Engine.get(track)).enabled = enabled;
        return true;
    }

    /**
     * Always LIVE here, while WebRTC reports ENDED once a track has ended.
     */
    @Implementation
    protected static MediaStreamTrack.State nativeGetState(long track) {
        return MediaStreamTrack.State.LIVE;
    }
}
