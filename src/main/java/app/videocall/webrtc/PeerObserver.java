/*
 * Routes one peer connection's WebRTC callbacks back to its VideoCallPeer and the manager, mostly
 * by posting CallCommand messages. Connection-state changes apply video profiles, report a closed
 * stream or post a failure. New ICE candidates are forwarded one message each. Added and removed
 * remote streams update the peer's remoteStream and notify the manager. An incoming data channel
 * goes to the peer's tile channel.
 */
package app.videocall.webrtc;

import android.util.SparseArray;

import com.e1c.mobile.CertChainValidator;
import com.e1c.mobile.TileStreamChannel;

import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;

public final class PeerObserver extends PeerObserverAdapter {
    public final VideoCallPeer session;

    public PeerObserver(VideoCallPeer videoCallPeer) {
        this.session = videoCallPeer;
    }

    @Override
    public final void onConnectionChange(PeerConnection.PeerConnectionState peerConnectionState) {
        VideoCallPeer videoCallPeer = this.session;
        // Only CONNECTED, CLOSED and FAILED are acted on; states such as NEW, CONNECTING or
        // DISCONNECTED fall through with no effect.
        if (peerConnectionState.equals(PeerConnection.PeerConnectionState.CONNECTED)) {
            // applyVideoProfiles does nothing unless the peer has a video sender and simulcast is
            // off.
            videoCallPeer.applyVideoProfiles();
        } else if (peerConnectionState.equals(PeerConnection.PeerConnectionState.CLOSED)) {
            ((VideoCallManager) videoCallPeer.owner).notifyStreamClosed(videoCallPeer.id);
        } else if (peerConnectionState.equals(PeerConnection.PeerConnectionState.FAILED)) {
            VideoCallManager manager = (VideoCallManager) videoCallPeer.owner;
            // Does the same cleanup as notifyStreamClosed, dropping the peer's entries from both
            // shared SparseArrays, but posts type 23 instead of 22.
            CallCommand callCommand = new CallCommand();
            callCommand.type = 23;
            int id = videoCallPeer.id;
            callCommand.peerId = id;
            ((SparseArray) CertChainValidator.getInstance().pathValidator).remove(id);
            ((SparseArray) CertChainValidator.getInstance().factory).remove(id);
            manager.postMessage(callCommand);
        }
    }

    @Override
    public final void onDataChannel(DataChannel dataChannel) {
        TileStreamChannel tileStreamChannel = this.session.tileChannel;
        // If the peer has no tile channel, for example after close has cleared it, the incoming
        // data channel is ignored.
        if (tileStreamChannel != null) {
            tileStreamChannel.setDataChannel(dataChannel);
        }
    }

    @Override
    public final void onIceCandidate(IceCandidate iceCandidate) {
        VideoCallPeer videoCallPeer = this.session;
        VideoCallManager manager = (VideoCallManager) videoCallPeer.owner;
        CallCommand callCommand = new CallCommand();
        // Each candidate goes out as its own type 31 message carrying its SDP line, mid and m-line
        // index.
        callCommand.type = 31;
        callCommand.peerId = videoCallPeer.id;
        callCommand.sdp = iceCandidate.sdp;
        callCommand.sdpMid = iceCandidate.sdpMid;
        callCommand.sdpMLineIndex = iceCandidate.sdpMLineIndex;
        manager.postMessage(callCommand);
    }

    @Override
    public final void onAddStream(MediaStream mediaStream) {
        VideoCallPeer videoCallPeer = this.session;
        // The peer keeps the stream. Width and height are passed as 0, so the type 21 message
        // reports bounds of 0 by 0.
        videoCallPeer.remoteStream = mediaStream;
        ((VideoCallManager) videoCallPeer.owner).onRemoteStreamAdded(videoCallPeer.id, mediaStream, 0, 0);
    }

    @Override
    public final void onRemoveStream(MediaStream mediaStream) {
        VideoCallPeer videoCallPeer = this.session;
        // Removing the stream reports the same closure, type 22, as the CLOSED connection state.
        videoCallPeer.remoteStream = null;
        ((VideoCallManager) videoCallPeer.owner).notifyStreamClosed(videoCallPeer.id);
    }
}
