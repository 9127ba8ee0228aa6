package app.videocall.webrtc;

/**
 * The owner that a peer's events are queued on.
 */
public interface PeerEventSink {
}
