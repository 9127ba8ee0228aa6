/*
 * Stand-in for WebRTC's native media engine (libjingle_peerconnection_so, which cannot load on this JVM): the
 * state that the shadows of this package keep in memory. Peer connections, tracks and data channels live here
 * under the handles the Java classes of the WebRTC SDK hold; each session description is made from the tracks
 * and channels actually added to its connection, and data-channel bytes go from one end to the other in this
 * process. No media is produced: tracks carry no frames, and the stats show nothing received.
 */
package webrtc;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.webrtc.DataChannel;
import org.webrtc.IceCandidate;
import org.webrtc.PeerConnection;
import org.webrtc.RtpParameters;
import org.webrtc.SessionDescription;
import org.webrtc.VideoSink;

public final class Engine {
    /**
     * Handles start at 1 and keep counting across reset, so none is zero or reused.
     */
    private static final AtomicLong nextHandle = new AtomicLong(1);
    private static final Map<Long, Object> objects = new ConcurrentHashMap<>();

    private Engine() {
    }

    public static long add(Object object) {
        long handle = nextHandle.getAndIncrement();
        // Entries leave the map only through reset.
        objects.put(handle, object);
        return handle;
    }

    @SuppressWarnings("unchecked")
    public static <T> T get(long handle) {
        return (T) objects.get(handle);
    }

    public static void reset() {
        objects.clear();
    }

    /** A media source; it makes nothing. */
    public static final class Source {
    }

    /** A track, local or received. */
    public static final class Track {
        public final String kind;
        public final String id;
        public boolean enabled = true;
        public final List<VideoSink> sinks = new ArrayList<>();

        public Track(String kind, String id) {
            this.kind = kind;
            this.id = id;
        }
    }

    /** What a connection sends one track with. */
    public static final class Sender {
        public final long track;
        public List<RtpParameters.Encoding> encodings = new ArrayList<>();

        public Sender(long track) {
            this.track = track;
        }
    }

    /** One end of a data channel; the other end is the peer's. */
    public static final class Channel {
        public final String label;
        public final int id;
        public long handle;
        public DataChannel.Observer observer;
        public DataChannel.State state = DataChannel.State.CONNECTING;
        public Channel other;

        public Channel(String label, int id) {
            this.label = label;
            this.id = id;
        }

        public void open() {
            if (other == null || state != DataChannel.State.CONNECTING)
                return;
            state = DataChannel.State.OPEN;
            if (observer != null)
                observer.onStateChange();
        }
    }

    /** A peer connection. */
    public static final class Peer {
        public final PeerConnection.Observer observer;
        public final List<Long> sentTracks = new ArrayList<>();
        public final List<Channel> channels = new ArrayList<>();
        public final List<Long> receivedTracks = new ArrayList<>();
        public final List<IceCandidate> remoteCandidates = new ArrayList<>();
        public SessionDescription local, remote;
        public boolean connected;

        public Peer(PeerConnection.Observer observer) {
            this.observer = observer;
        }

        /**
         * The description of what this connection sends: a line per track (kind, id, handle) and
         * per data channel (label, handle).
         */
        public String describe(long handle) {
            StringBuilder sdp = new StringBuilder("v=0\r\no=- ").append(handle).append(" 1 IN\r\ns=-\r\nt=0 0\r\n");
            for (long track : sentTracks) {
                Track t = get(track);
                sdp.append("a=track:").append(t.kind).append(' ').append(t.id).append(' ').append(track).append("\r\n");
            }
            for (Channel channel : channels)
                sdp.append("a=channel:").append(channel.label).append(' ').append(channel.handle).append("\r\n");
            return sdp.toString();
        }
    }
}
