/*
 * Handles the result of creating an SDP description for one peer by setting it as that peer's
 * local description. The kind is forwarded to a SetDescriptionObserver, which posts the SDP once
 * the set succeeds.
 */
package app.videocall.webrtc;

import observers.SdpObserverBase;

import org.webrtc.SessionDescription;

public final class CreateDescriptionObserver extends SdpObserverBase {
    public final int kind;
    public final VideoCallPeer session;

    public CreateDescriptionObserver(VideoCallPeer videoCallPeer, int kind) {
        super(15);
        this.kind = kind;
        this.session = videoCallPeer;
    }

    @Override
    public final void onCreateSuccess(SessionDescription sessionDescription) {
        // A kind of 0 is passed on as 0 and every other value as 1, so SetDescriptionObserver only
        // ever sees 0 or 1.
        switch (this.kind) {
            case 0:
                this.session.peerConnection.setLocalDescription(new SetDescriptionObserver(this, sessionDescription, 0), sessionDescription);
                return;
            default:
                this.session.peerConnection.setLocalDescription(new SetDescriptionObserver(this, sessionDescription, 1), sessionDescription);
                return;
        }
    }
}
