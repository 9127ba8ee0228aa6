/*
 * Mutable message record that the call code fills in and hands to VideoCallManager.postMessage.
 * Its type field picks the meaning, and the other fields carry only what that type needs, such as
 * a peer id, SDP or ICE text, media statuses and bounds.
 */
package app.videocall.webrtc;

public final class CallCommand {
    public boolean audio;
    public int peerId;
    public boolean talking;
    public MediaOptions videoQuality;
    public int webcamStatus;
    public boolean screenSharing;
    public int captureDevice;
    /**
     * Final, so senders fill in its x and y fields rather than replacing the object.
     */
    public final VideoBounds bounds;
    public int dpi;
    public String sdp;
    public int sdpMLineIndex;
    public String sdpMid;
    public int micStatus;
    public int videoTrack;
    public int type;
    public boolean video;

    /**
     * Defaults: captureDevice, micStatus and webcamStatus start at 1, and every flag starts false.
     */
    public CallCommand() {
        this.peerId = 0;
        this.sdpMLineIndex = 0;
        this.videoTrack = 0;
        this.captureDevice = 1;
        this.micStatus = 1;
        this.webcamStatus = 1;
        this.videoQuality = new MediaOptions();
        this.bounds = new VideoBounds();
        this.dpi = 0;
        this.audio = false;
        this.video = false;
        this.screenSharing = false;
        this.talking = false;
    }
}
