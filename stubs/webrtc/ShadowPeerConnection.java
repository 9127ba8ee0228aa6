/*
 * Stand-in for the native side of WebRTC's PeerConnection (see Engine): descriptions made from the tracks and
 * channels added, one host candidate per local description, received tracks and channels announced to the
 * observer from the remote description, CONNECTED once both descriptions are set, and stats of what is received
 * (nothing, as no media flows).
 */
package webrtc;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.webrtc.AudioTrack;
import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnection;
import org.webrtc.RTCStats;
import org.webrtc.RTCStatsCollectorCallback;
import org.webrtc.RTCStatsReport;
import org.webrtc.RtpParameters;
import org.webrtc.RtpSender;
import org.webrtc.RtpTransceiver;
import org.webrtc.SdpObserver;
import org.webrtc.SessionDescription;
import org.webrtc.VideoTrack;

@Implements(value = PeerConnection.class, isInAndroidSdk = false)
public class ShadowPeerConnection {
    @RealObject
    private PeerConnection real;

    private long handle() {
        return ReflectionHelpers.getField(real, "nativePeerConnection");
    }

    private Engine.Peer peer() {
        return Engine.get(handle());
    }

    @Implementation
    protected static long nativeCreatePeerConnectionObserver(PeerConnection.Observer observer) {
        return Engine.add(observer);
    }

    /**
     * Init is ignored, unlike WebRTC; the id is the count of channels already on this connection,
     * so the third channel made gets 2.
     */
    @Implementation
    protected DataChannel nativeCreateDataChannel(String label, DataChannel.Init init) {
        Engine.Channel channel = new Engine.Channel(label, peer().channels.size());
        channel.handle = Engine.add(channel);
        peer().channels.add(channel);
        return new DataChannel(channel.handle);
    }

    /**
     * Calls the observer at once on the caller's thread and ignores the constraints, while WebRTC
     * answers later from its signaling thread.
     */
    @Implementation
    protected void nativeCreateOffer(SdpObserver observer, MediaConstraints constraints) {
        observer.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, peer().describe(handle())));
    }

    @Implementation
    protected void nativeCreateAnswer(SdpObserver observer, MediaConstraints constraints) {
        observer.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, peer().describe(handle())));
    }

    @Implementation
    protected void nativeSetLocalDescription(SdpObserver observer, SessionDescription description) {
        Engine.Peer peer = peer();
        peer.local = description;
        observer.onSetSuccess();
        // One host candidate is handed over at once, right after onSetSuccess, while WebRTC
        // gathers candidates later and ends with a null candidate.
        peer.observer.onIceCandidate(new IceCandidate("0", 0, "candidate:" + handle() + " 1 udp 2122260223 host"));
        connectIfReady(peer);
    }

    @Implementation
    protected void nativeSetRemoteDescription(SdpObserver observer, SessionDescription description) {
        Engine.Peer peer = peer();
        peer.remote = description;
        MediaStream stream = null;
        for (String line : description.description.split("\r\n")) {
            String[] parts = line.split(" ");
            if (line.startsWith("a=track:")) {
                long track = Engine.add(new Engine.Track(parts[0].substring(8), parts[1]));
                peer.receivedTracks.add(track);
                if (stream == null)
                    stream = new MediaStream(Engine.add(new Object()));
                if (parts[0].endsWith("audio"))
                    stream.audioTracks.add(new AudioTrack(track));
                else
                    stream.videoTracks.add(new VideoTrack(track));
            } else if (line.startsWith("a=channel:")) {
                Engine.Channel theirs = Engine.get(Long.parseLong(parts[1]));
                if (theirs != null && theirs.other == null) {
                    Engine.Channel mine = new Engine.Channel(theirs.label, theirs.id);
                    mine.handle = Engine.add(mine);
                    mine.other = theirs;
                    theirs.other = mine;
                    peer.channels.add(mine);
                    peer.observer.onDataChannel(new DataChannel(mine.handle));
                }
            }
        }
        observer.onSetSuccess();
        if (stream != null)
            peer.observer.onAddStream(stream);
        connectIfReady(peer);
    }

    /**
     * Jumps to CONNECTED with no ICE checks or CONNECTING step, as WebRTC would take, once both
     * descriptions are set.
     */
    private static void connectIfReady(Engine.Peer peer) {
        if (peer.connected || peer.local == null || peer.remote == null)
            return;
        peer.connected = true;
        peer.observer.onConnectionChange(PeerConnection.PeerConnectionState.CONNECTED);
        for (Engine.Channel channel : peer.channels)
            channel.open();
    }

    @Implementation
    protected boolean nativeAddIceCandidate(String sdpMid, int sdpMLineIndex, String sdp) {
        peer().remoteCandidates.add(new IceCandidate(sdpMid, sdpMLineIndex, sdp));
        return true;
    }

    @Implementation
    protected RtpSender nativeAddTrack(long track, java.util.List<String> streamIds) {
        peer().sentTracks.add(track);
        Engine.Sender sender = new Engine.Sender(track);
        sender.encodings.add(new RtpParameters.Encoding(null, true, null));
        return new RtpSender(Engine.add(sender));
    }

    @Implementation
    protected RtpTransceiver nativeAddTransceiverWithTrack(long track, RtpTransceiver.RtpTransceiverInit init) {
        peer().sentTracks.add(track);
        Engine.Sender sender = new Engine.Sender(track);
        // The received track is always video, whatever the sent track's kind, while WebRTC matches
        // the transceiver's media type; init is ignored.
        long[] ends = {Engine.add(sender), Engine.add(new Engine.Track("video", "received"))};
        return ReflectionHelpers.callConstructor(RtpTransceiver.class,
                ReflectionHelpers.ClassParameter.from(long.class, Engine.add(ends)));
    }

    @Implementation
    protected void nativeNewGetStats(RTCStatsCollectorCallback callback) {
        // Only inbound-rtp entries with zero counts are reported, while WebRTC also reports
        // transports, candidates, codecs and outbound streams.
        long now = System.nanoTime() / 1000;
        Map<String, RTCStats> stats = new HashMap<>();
        for (long handle : peer().receivedTracks) {
            Engine.Track track = Engine.get(handle);
            Map<String, Object> members = new HashMap<>();
            members.put("kind", track.kind);
            members.put("trackIdentifier", track.id);
            if (track.kind.equals("video")) {
                members.put("framesDecoded", 0L);
                members.put("frameWidth", 0L);
                members.put("frameHeight", 0L);
                members.put("framesPerSecond", 0.0);
            } else {
                members.put("audioLevel", 0.0);
            }
            stats.put("inbound-" + handle, new RTCStats(now, "inbound-rtp", "inbound-" + handle, members));
        }
        callback.onStatsDelivered(new RTCStatsReport(now, Collections.unmodifiableMap(stats)));
    }

    @Implementation
    protected void nativeClose() {
        for (Engine.Channel channel : peer().channels)
            channel.state = DataChannel.State.CLOSED;
    }

    /** The candidates the other side sent, as this connection was given them. */
    public java.util.List<IceCandidate> remoteCandidates() {
        return peer().remoteCandidates;
    }
}
