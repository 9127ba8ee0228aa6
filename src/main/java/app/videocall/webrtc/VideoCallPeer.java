/*
 * One remote participant's WebRTC connection and the per-peer state the call keeps for it. The
 * constructor builds a unified-plan peer connection with continual ICE gathering from the given
 * servers and attaches a PeerObserver, whose callbacks come back to this object and to the
 * manager. attachSource and detachSource record or drop this peer's source in a shared SparseArray
 * and post types 26 and 27. close detaches the tile channel and disposes the connection.
 * applyVideoProfiles caps the outgoing video bitrate according to outVideoProfile.
 */
package app.videocall.webrtc;

import android.util.SparseArray;

import com.e1c.mobile.CertChainValidator;
import com.e1c.mobile.ChannelState;
import com.e1c.mobile.StateRunnable;
import com.e1c.mobile.ThreadPools;
import com.e1c.mobile.TileStreamChannel;
import com.e1c.mobile.VideoSourceListener;
import com.e1c.mobile.PrintPage;

import enums.EnumValues;

import videocall.CallPeer;

import java.util.ArrayList;

import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpParameters;
import org.webrtc.RtpSender;

public final class VideoCallPeer implements CallPeer, VideoSourceListener {
    public final PeerConnection peerConnection;
    /**
     * When true, applyVideoProfiles leaves the sender's encodings untouched.
     */
    public boolean useSimulcast;
    /**
     * Receives the data channel that PeerObserver.onDataChannel gets; close sets it to null.
     */
    public TileStreamChannel tileChannel;
    public final PeerEventSink owner;
    public final int id;
    public MediaStream remoteStream;
    /**
     * While null, applyVideoProfiles does nothing.
     */
    public RtpSender videoSender;
    public int inVideoProfile = 3;
    /**
     * Read by applyVideoProfiles to choose the bitrate, and a value of 1 turns the encodings off;
     * it starts at 3.
     */
    public int outVideoProfile = 3;
    public VideoBounds mediaInfo = new VideoBounds();
    public final VideoBounds remoteBounds = new VideoBounds();
    public boolean localPaused = false;
    public boolean remotePaused = false;
    public long lastStatsTime = 0L;
    public double lastStatsValue = 0.0;
    public MediaOptions mediaOptions = new MediaOptions();
    /**
     * Whether the peer was talking at the last stats.
     */
    public boolean talking = false;

    /**
     * iceServerConfigs may be null, which gives an empty server list.
     */
    public VideoCallPeer(int id, VideoCallManager owner, ArrayList<IceServerConfig> iceServerConfigs, PeerConnectionFactory peerConnectionFactory) {
        this.id = id;
        this.owner = owner;
        ArrayList<PeerConnection.IceServer> iceServers = new ArrayList<>();
        if (iceServerConfigs != null) {
            for (IceServerConfig iceServerConfig : iceServerConfigs) {
                // Each config becomes one IceServer carrying its URL and credentials as given.
                iceServers.add(PeerConnection.IceServer.builder(iceServerConfig.url).setUsername(iceServerConfig.username).setPassword(iceServerConfig.password).createIceServer());
            }
        }
        PeerConnection.RTCConfiguration configuration = new PeerConnection.RTCConfiguration(iceServers);
        // Gathering keeps going after the first candidates, so onIceCandidate can keep posting
        // type 31 messages for the life of the connection.
        configuration.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY;
        configuration.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
        // close checks peerConnection for null before disposing it.
        this.peerConnection = peerConnectionFactory.createPeerConnection(configuration, new PeerObserver(this));
    }

    /**
     * Example: a source whose format is 1280 by 720 at dpi 160 posts type 26 with bounds.x 1280,
     * bounds.y 720, dpi 160, and videoTrack equal to the peer id.
     */
    public final void attachSource(PrintPage source) {
        VideoCallManager manager = (VideoCallManager) this.owner;
        SparseArray sources = (SparseArray) CertChainValidator.getInstance().factory;
        int id = this.id;
        sources.put(id, source);
        CallCommand callCommand = new CallCommand();
        callCommand.type = 26;
        callCommand.peerId = id;
        callCommand.videoTrack = id;
        VideoBounds rect = callCommand.bounds;
        ChannelState format = source.format;
        // The source's width and height go into the bounds' x and y fields.
        rect.x = format.width;
        rect.y = format.height;
        callCommand.dpi = format.dpi;
        manager.postMessage(callCommand);
    }

    /**
     * Removes the same SparseArray key that attachSource set and posts type 27 with only the peer
     * id.
     */
    public final void detachSource() {
        VideoCallManager manager = (VideoCallManager) this.owner;
        SparseArray sources = (SparseArray) CertChainValidator.getInstance().factory;
        int id = this.id;
        sources.remove(id);
        CallCommand callCommand = new CallCommand();
        callCommand.type = 27;
        callCommand.peerId = id;
        manager.postMessage(callCommand);
    }

    public final void close() {
        TileStreamChannel tileStreamChannel = this.tileChannel;
        if (tileStreamChannel != null) {
            // The data channel is detached from the tile channel before the connection is
            // disposed.
            tileStreamChannel.setDataChannel(null);
            // The state runnable runs on the pool only when the channel has both its peer and its
            // registry.
            if (tileStreamChannel.observer != null && tileStreamChannel.callback != null) {
                ThreadPools.executor.execute(new StateRunnable(tileStreamChannel, 1));
            }
        }
        PeerConnection peerConnection = this.peerConnection;
        if (peerConnection != null) {
            // dispose closes the connection and frees its native resources, so the object cannot
            // be used afterwards.
            peerConnection.dispose();
        }
        // Set to null last, so a later onDataChannel callback finds no channel and does nothing.
        this.tileChannel = null;
    }

    /**
     * Sets every encoding of the outgoing video sender to the bitrate cap for outVideoProfile, and
     * turns all of them off when the profile is 1. The profile goes through EnumValues.ordinal and
     * QualitySwitchMap to a case: case 1 gives 1 kbps, case 2 gives 130, case 3 gives 1000, and
     * any other case gives 330. The result is multiplied by 1000 to get bits per second; for
     * example, case 2 gives 130 * 1000 = 130000 bps.
     */
    public final void applyVideoProfiles() {
        boolean active;
        int kbps;
        if (this.videoSender != null && !this.useSimulcast) {
            if (this.outVideoProfile != 1) {
                active = true;
            } else {
                active = false;
            }
            switch (QualitySwitchMap.ordinals[EnumValues.ordinal(this.outVideoProfile)]) {
                case 1:
                    kbps = 1;
                    break;
                case 2:
                    kbps = 130;
                    break;
                case 3:
                    kbps = 1000;
                    break;
                default:
                    kbps = 330;
                    break;
            }
            int bitrate = kbps * 1000;
            // With no track on the sender, the parameters are left alone.
            if (this.videoSender.track() != null) {
                RtpParameters parameters = this.videoSender.getParameters();
                for (RtpParameters.Encoding encoding : parameters.encodings) {
                    encoding.active = active;
                    encoding.maxBitrateBps = bitrate;
                }
                // getParameters returns a copy, so the edited encodings take effect only when
                // passed back through setParameters.
                this.videoSender.setParameters(parameters);
            }
        }
    }
}
