/*
 * Stand-in for the native side of WebRTC's RtpSender (see Engine): the track sent and its encodings.
 */
package webrtc;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.webrtc.RtpParameters;
import org.webrtc.RtpSender;

@Implements(value = RtpSender.class, isInAndroidSdk = false)
public class ShadowRtpSender {
    @Implementation
    protected static long nativeGetTrack(long sender) {
        return ((Engine.Sender) Engine.get(sender)).track;
    }

    @Implementation
    protected static String nativeGetMediaType(long sender) {
        return ((Engine.Track) Engine.get(nativeGetTrack(sender))).kind;
    }

    @Implementation
    protected static String nativeGetId(long sender) {
        return "sender" + sender;
    }

    @Implementation
    protected static RtpParameters nativeGetParameters(long sender) {
        List<RtpParameters.Encoding> encodings = new ArrayList<>(((Engine.Sender) Engine.get(sender)).encodings);
        // Codecs and header extensions are empty and RTCP null, unlike the negotiated values
        // WebRTC gives.
        return ReflectionHelpers.callConstructor(RtpParameters.class,
                ClassParameter.from(String.class, "transaction" + sender),
                ClassParameter.from(RtpParameters.DegradationPreference.class, RtpParameters.DegradationPreference.BALANCED),
                ClassParameter.from(RtpParameters.Rtcp.class, null),
                ClassParameter.from(List.class, new ArrayList<>()),
                ClassParameter.from(List.class, encodings),
                ClassParameter.from(List.class, new ArrayList<>()));
    }

    /**
     * Accepts any parameters and keeps only their encodings, while WebRTC returns false for a
     * stale transaction id or changed read-only fields.
     */
    @Implementation
    protected static boolean nativeSetParameters(long sender, RtpParameters parameters) {
        ((Engine.Sender) Engine.get(sender)).encodings = new ArrayList<>(parameters.encodings);
        return true;
    }

    /** The encodings the sender was last given. */
    public static List<RtpParameters.Encoding> encodings(RtpSender sender) {
        long handle = ReflectionHelpers.getField(sender, "nativeRtpSender");
        return ((Engine.Sender) Engine.get(handle)).encodings;
    }
}
