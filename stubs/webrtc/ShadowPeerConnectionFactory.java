/*
 * Stand-in for the native side of WebRTC's PeerConnectionFactory (see Engine): it makes the factory, connections,
 * sources and tracks as objects kept in memory.
 */
package webrtc;

import android.content.Context;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.SSLCertificateVerifier;
import org.webrtc.VideoDecoderFactory;
import org.webrtc.VideoEncoderFactory;

@Implements(value = PeerConnectionFactory.class, isInAndroidSdk = false)
public class ShadowPeerConnectionFactory {
    @Implementation
    protected static PeerConnectionFactory nativeCreatePeerConnectionFactory(Context context, PeerConnectionFactory.Options options,
            long audioDeviceModule, long audioEncoderFactory, long audioDecoderFactory, VideoEncoderFactory encoderFactory,
            VideoDecoderFactory decoderFactory, long audioProcessing, long fecController, long networkController,
            long networkStatePredictor, long neteq) {
        // Every module and option passed in is ignored, unlike WebRTC.
        return ReflectionHelpers.callConstructor(PeerConnectionFactory.class,
                ReflectionHelpers.ClassParameter.from(long.class, Engine.add(new Object())));
    }

    /**
     * Configuration, constraints and verifier are ignored and this never fails, while WebRTC can
     * give 0 and so a null connection.
     */
    @Implementation
    protected static long nativeCreatePeerConnection(long factory, PeerConnection.RTCConfiguration configuration,
            MediaConstraints constraints, long observer, SSLCertificateVerifier verifier) {
        PeerConnection.Observer callbacks = Engine.get(observer);
        return Engine.add(new Engine.Peer(callbacks));
    }

    @Implementation
    protected static long nativeCreateAudioSource(long factory, MediaConstraints constraints) {
        return Engine.add(new Engine.Source());
    }

    @Implementation
    protected static long nativeCreateVideoSource(long factory, boolean screencast, boolean alignTimestamps) {
        return Engine.add(new Engine.Source());
    }

    @Implementation
    protected static long nativeCreateAudioTrack(long factory, String id, long source) {
        return Engine.add(new Engine.Track("audio", id));
    }

    @Implementation
    protected static long nativeCreateVideoTrack(long factory, String id, long source) {
        return Engine.add(new Engine.Track("video", id));
    }

    public static void reset() {
        Engine.reset();
    }
}
