package app.videocall.webrtc;

import android.util.SparseArray;

import com.e1c.mobile.FrameFormat;
import com.e1c.mobile.MediaRegistry;
import com.e1c.mobile.StateRunnable;
import com.e1c.mobile.ThreadPools;
import com.e1c.mobile.TileStreamChannel;
import com.e1c.mobile.Utils;
import com.e1c.mobile.VideoSourceListener;
import com.e1c.mobile.VideoStreamSource;

import enums.EnumValues;

import java.util.ArrayList;

import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpParameters;
import org.webrtc.RtpSender;

/**
 * One remote participant: owns its PeerConnection and queues media events to the manager under its
 * id.
 */
public final class VideoCallPeer implements PeerHandle, VideoSourceListener {
    public final PeerConnection connection;
    public boolean encodingPaused;
    public TileStreamChannel dataChannelHandler;
    public final PeerEventSink owner;
    public final int id;
    public MediaStream remoteStream;
    public RtpSender videoSender;
    /**
     * Starts at quality 3 for both the applied and pending values.
     */
    public int appliedQuality = 3;
    public int pendingQuality = 3;
    public VideoBounds localBounds = new VideoBounds();
    public final VideoBounds remoteBounds = new VideoBounds();
    public boolean localPaused = false;
    public boolean remotePaused = false;
    public long lastStatsTime = 0L;
    public double lastStatsValue = 0.0;
    public MediaOptions mediaOptions = new MediaOptions();

    public VideoCallPeer(int i, VideoCallManager owner, ArrayList<IceServerConfig> iceServerConfigs, PeerConnectionFactory peerConnectionFactory) {
        this.id = i;
        this.owner = owner;
        ArrayList<PeerConnection.IceServer> arrayList = new ArrayList<>();
        // A null list gives an ICE server list with no entries.
        if (iceServerConfigs != null) {
            for (IceServerConfig iceServerConfig : iceServerConfigs) {
                arrayList.add(PeerConnection.IceServer.builder(iceServerConfig.url).setUsername(iceServerConfig.username).setPassword(iceServerConfig.password).createIceServer());
            }
        }
        PeerConnection.RTCConfiguration rTCConfiguration = new PeerConnection.RTCConfiguration(arrayList);
        // Gathers candidates continually and uses Unified Plan SDP semantics.
        rTCConfiguration.continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY;
        rTCConfiguration.sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN;
        this.connection = peerConnectionFactory.createPeerConnection(rTCConfiguration, new PeerObserver(this));
        // createPeerConnection can return null; connection stays null, so callers must check for
        // it.
        if (this.connection == null) {
            boolean debug = Utils.isDebug;
        }
    }

    public final void attachSource(VideoStreamSource source) {
        VideoCallManager manager = (VideoCallManager) this.owner;
        SparseArray sources = (SparseArray) MediaRegistry.getInstance().videoSources;
        int id = this.id;
        sources.put(id, source);
        CallCommand callCommand = new CallCommand();
        callCommand.type = 26;
        callCommand.id = id;
        // The timestamp field holds the peer id here, not a time.
        callCommand.timestamp = id;
        VideoBounds rect = callCommand.rect;
        FrameFormat format = source.format;
        // The source's width and height go into the rect's x and y fields.
        rect.x = format.width;
        rect.y = format.height;
        callCommand.rotation = format.rotation;
        manager.enqueue(callCommand);
    }

    public final void detachSource() {
        VideoCallManager manager = (VideoCallManager) this.owner;
        SparseArray sources = (SparseArray) MediaRegistry.getInstance().videoSources;
        int id = this.id;
        sources.remove(id);
        CallCommand callCommand = new CallCommand();
        callCommand.type = 27;
        callCommand.id = id;
        manager.enqueue(callCommand);
    }

    public final void close() {
        TileStreamChannel tileStreamChannel = this.dataChannelHandler;
        if (tileStreamChannel != null) {
            tileStreamChannel.setDataChannel(null);
            // The state runnable runs on the pool only when the channel has both input and output.
            if (tileStreamChannel.input != null && tileStreamChannel.output != null) {
                ThreadPools.executor.execute(new StateRunnable(tileStreamChannel, 1));
            }
        }
        PeerConnection connection = this.connection;
        if (connection != null) {
            connection.dispose();
        }
        // Cleared after dispose, so later data channel callbacks find no handler.
        this.dataChannelHandler = null;
    }

    public final void applyBitrate() {
        boolean z;
        int i;
        // Does nothing without a sender or while encoding is paused.
        if (this.videoSender != null && !this.encodingPaused) {
            // Quality 1 turns encodings off; any other value keeps them on.
            if (this.pendingQuality != 1) {
                z = true;
            } else {
                z = false;
            }
            switch (QualitySwitchMap.ordinals[EnumValues.ordinal(this.pendingQuality)]) {
                case 1:
                    i = 1;
                    break;
                case 2:
                    i = 130;
                    break;
                case 3:
                    i = 1000;
                    break;
                default:
                    i = 330;
                    break;
            }
            // Kbps to bps, e.g. 130 gives 130000 and 1000 gives 1000000.
            int i2 = i * 1000;
            // With no track attached, the sender parameters are left unchanged.
            if (this.videoSender.track() != null) {
                RtpParameters parameters = this.videoSender.getParameters();
                for (RtpParameters.Encoding encoding : parameters.encodings) {
                    encoding.active = z;
                    encoding.maxBitrateBps = i2;
                }
                this.videoSender.setParameters(parameters);
            }
        }
    }
}
