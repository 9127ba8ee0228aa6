package app.videocall.webrtc;

/**
 * One queued message from the call layer; the command code in type decides which of the other
 * fields are read.
 */
public final class CallCommand {
    public boolean audioEnabled;
    public int id;
    public boolean mirrored;
    public MediaOptions options;
    public int orientation;
    public boolean paused;
    public int priority;
    public final VideoBounds rect;
    public int rotation;
    public String sdp;
    public int sdpMLineIndex;
    public String sdpMid;
    public int state;
    public long timestamp;
    public int type;
    public boolean videoEnabled;

    /**
     * Defaults: priority, state and orientation start at 1, and every flag starts false.
     */
    public CallCommand() {
        boolean z = false;
        this.id = 0;
        this.sdpMLineIndex = 0;
        this.timestamp = 0;
        this.priority = 1;
        this.state = 1;
        this.orientation = 1;
        this.options = new MediaOptions();
        this.rect = new VideoBounds();
        this.rotation = 0;
        this.audioEnabled = false;
        this.videoEnabled = false;
        this.paused = false;
        this.mirrored = z;
    }
}
