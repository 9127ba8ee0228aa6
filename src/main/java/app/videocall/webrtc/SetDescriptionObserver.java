/*
 * Runs after a local description has been set and posts its SDP text for the peer: type 29 when
 * kind is 0 and type 30 otherwise. It finds the peer through the CreateDescriptionObserver that
 * created it.
 */
package app.videocall.webrtc;

import observers.SdpObserverBase;

import org.webrtc.SessionDescription;

public final class SetDescriptionObserver extends SdpObserverBase {
    public final SdpObserverBase createObserver;
    public final SessionDescription description;
    public final int kind;

    /**
     * kind is 0 or 1 as passed by CreateDescriptionObserver; this observer only distinguishes 0
     * from everything else.
     */
    public SetDescriptionObserver(SdpObserverBase createObserver, SessionDescription sessionDescription, int kind) {
        super(15);
        this.kind = kind;
        this.createObserver = createObserver;
        this.description = sessionDescription;
    }

    @Override
    public final void onSetSuccess() {
        switch (this.kind) {
            case 0: {
                // The cast requires createObserver to be a CreateDescriptionObserver, as it is
                // when built in onCreateSuccess; any other SdpObserverBase throws
                // ClassCastException.
                VideoCallPeer videoCallPeer = ((CreateDescriptionObserver) this.createObserver).session;
                VideoCallManager manager = (VideoCallManager) videoCallPeer.owner;
                CallCommand callCommand = new CallCommand();
                callCommand.type = 29;
                callCommand.peerId = videoCallPeer.id;
                // Sends the description kept from creation, the same object that was passed to
                // setLocalDescription.
                callCommand.sdp = this.description.description;
                manager.postMessage(callCommand);
                return;
            }
            default: {
                VideoCallPeer videoCallPeer = ((CreateDescriptionObserver) this.createObserver).session;
                VideoCallManager manager = (VideoCallManager) videoCallPeer.owner;
                CallCommand callCommand = new CallCommand();
                callCommand.type = 30;
                callCommand.peerId = videoCallPeer.id;
                callCommand.sdp = this.description.description;
                manager.postMessage(callCommand);
                return;
            }
        }
    }
}
