package app.videocall.webrtc;

/**
 * Switch map of the video profiles (1 off, 2 low, 3 default, 4 high) to the bitrate cases of
 * VideoCallPeer.applyVideoProfiles; the default profile has no case of its own.
 */
public abstract class QualitySwitchMap {
    /**
     * In profile order off, low, default, high; the default profile maps to 0, which is no case.
     */
    public static final int[] ordinals = {1, 2, 0, 3};
}
