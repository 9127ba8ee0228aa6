/*
 * For each inbound-rtp entry of a report, onStatsDelivered routes video and audio by the kind
 * member; other entries are skipped. The values last sent are kept on the peer: remoteBounds,
 * mediaOptions, talking, and the previous timestamp and frame count. A command is posted to the
 * call manager only when a value differs from these. remoteBounds reuses VideoBounds: x is width,
 * y is height, rotation is frame rate and mirrored is the profile-3 flag.
 */
package stats;

import app.videocall.webrtc.CallCommand;
import app.videocall.webrtc.MediaOptions;
import app.videocall.webrtc.VideoBounds;
import app.videocall.webrtc.VideoCallManager;
import app.videocall.webrtc.VideoCallPeer;

import java.util.Map;

import org.webrtc.RTCStats;
import org.webrtc.RTCStatsCollectorCallback;
import org.webrtc.RTCStatsReport;

/**
 * Reads one stats report of a peer and tells the core what changed since the last: the size,
 * frame rate and profile of the video received (32), its quality from the frames decoded per
 * second, 15 and up good, 5 and up average, less bad, stalled when none came (33), and whether the
 * peer talks (36).
 */
public final class StatsCollector implements RTCStatsCollectorCallback {
    public static final double TALKING_LEVEL = 0.05;

    public final VideoCallPeer peer;

    public StatsCollector(VideoCallPeer peer) {
        this.peer = peer;
    }

    @Override
    public void onStatsDelivered(RTCStatsReport report) {
        // The peer's owner must be a VideoCallManager, or this cast throws.
        VideoCallManager manager = (VideoCallManager) peer.owner;
        for (RTCStats stats : report.getStatsMap().values()) {
            if (!"inbound-rtp".equals(stats.getType()))
                continue;
            Map<String, Object> members = stats.getMembers();
            if ("video".equals(members.get("kind")))
                video(manager, stats, members);
            else if ("audio".equals(members.get("kind")))
                audio(manager, members);
        }
    }

    public static double number(Object value) {
        // A missing or non-numeric member reads as 0; a report without frameWidth thus gives width
        // 0 and counts as a change.
        return value instanceof Number ? ((Number) value).doubleValue() : 0;
    }

    public void video(VideoCallManager manager, RTCStats stats, Map<String, Object> members) {
        VideoBounds bounds = peer.remoteBounds;
        int width = (int) number(members.get("frameWidth"));
        int height = (int) number(members.get("frameHeight"));
        // Rounded, so 29.6 frames per second is sent as 30.
        int frameRate = (int) Math.round(number(members.get("framesPerSecond")));
        boolean defaultProfile = peer.inVideoProfile == 3;
        if (width != bounds.x || height != bounds.y || frameRate != bounds.rotation || defaultProfile != bounds.mirrored) {
            bounds.x = width;
            bounds.y = height;
            bounds.rotation = frameRate;
            bounds.mirrored = defaultProfile;
            CallCommand command = command(32);
            command.bounds.x = width;
            command.bounds.y = height;
            command.bounds.rotation = frameRate;
            command.bounds.mirrored = defaultProfile;
            manager.postMessage(command);
        }
        double frames = number(members.get("framesDecoded"));
        long time = (long) stats.getTimestampUs();
        // The first report, with lastStatsTime still 0, only records a baseline. A timestamp no
        // later than the last is also skipped, which avoids a zero or negative interval.
        if (peer.lastStatsTime != 0 && time > peer.lastStatsTime) {
            // Timestamps are in microseconds, so the count difference is scaled by 1e6. For
            // example, going from 300 to 330 frames over 2,000,000 µs gives 30 × 1e6 / 2e6 = 15,
            // which is level 1.
            double rate = (frames - peer.lastStatsValue) * 1e6 / (time - peer.lastStatsTime);
            int level = rate >= 15 ? 1 : rate >= 5 ? 2 : 3;
            // A stall also gives level 3; a negative rate, from a falling frame count, counts as
            // stalled too.
            boolean stalled = rate <= 0;
            MediaOptions quality = peer.mediaOptions;
            if (level != quality.level || stalled != quality.stalled) {
                quality.level = level;
                quality.stalled = stalled;
                CallCommand command = command(33);
                command.videoQuality.level = level;
                command.videoQuality.stalled = stalled;
                manager.postMessage(command);
            }
        }
        // Stored even when no rate was computed, so the next report has a baseline to compare
        // against.
        peer.lastStatsTime = time;
        peer.lastStatsValue = frames;
    }

    public void audio(VideoCallManager manager, Map<String, Object> members) {
        // A missing audioLevel reads as 0, which means not talking.
        boolean talking = number(members.get("audioLevel")) >= TALKING_LEVEL;
        if (talking != peer.talking) {
            peer.talking = talking;
            CallCommand command = command(36);
            command.talking = talking;
            manager.postMessage(command);
        }
    }

    /**
     * Every command carries the peer's id so the core can tell which participant changed.
     */
    public CallCommand command(int type) {
        CallCommand command = new CallCommand();
        command.type = type;
        command.peerId = peer.id;
        return command;
    }
}
