/*
 * Base observer that gives empty bodies to the PeerConnection.Observer callbacks its subclass does
 * not handle, so PeerObserver only implements the rest. Every method here is final, so a subclass
 * cannot take over these callbacks. ICE connection, gathering and signaling changes, removed
 * candidates and renegotiation requests all end here without effect.
 */
package app.videocall.webrtc;

import org.webrtc.CandidatePairChangeEvent;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.RtpReceiver;
import org.webrtc.RtpTransceiver;

public abstract class PeerObserverAdapter implements PeerConnection.Observer {
    @Override
    public final void onAddTrack(RtpReceiver rtpReceiver, MediaStream[] mediaStreamArr) {
    }

    @Override
    public final void onIceCandidatesRemoved(IceCandidate[] iceCandidateArr) {
    }

    @Override
    public final void onIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
    }

    @Override
    public final void onIceConnectionReceivingChange(boolean receiving) {
    }

    @Override
    public final void onIceGatheringChange(PeerConnection.IceGatheringState iceGatheringState) {
    }

    @Override
    public final void onRenegotiationNeeded() {
    }

    /**
     * These three pass the call on to the interface's own default methods, not an empty body.
     */
    @Override
    public final void onSelectedCandidatePairChanged(CandidatePairChangeEvent candidatePairChangeEvent) {
        PeerConnection.Observer.super.onSelectedCandidatePairChanged(candidatePairChangeEvent);
    }

    @Override
    public final void onSignalingChange(PeerConnection.SignalingState signalingState) {
    }

    @Override
    public final void onStandardizedIceConnectionChange(PeerConnection.IceConnectionState iceConnectionState) {
        PeerConnection.Observer.super.onStandardizedIceConnectionChange(iceConnectionState);
    }

    @Override
    public final void onTrack(RtpTransceiver rtpTransceiver) {
        PeerConnection.Observer.super.onTrack(rtpTransceiver);
    }
}
