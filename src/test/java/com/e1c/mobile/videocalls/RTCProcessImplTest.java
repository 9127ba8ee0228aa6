/*
 * Drives RTCProcessImpl through the JSON message protocol the core uses: commands go in through
 * sendMessage, and events come out of the session's message queue through receiveMessage. Two
 * processes in one test play caller and callee, and relay copies offers, answers and ICE
 * candidates between them, so a whole call is set up inside Robolectric with shadowed WebRTC and
 * native media tools. The tests then check the queued events, the peer connections' shadows, the
 * RTP sender encodings, the renderer views and the tile channels that carry a shared screen.
 * startTheApp resets shared statics and the journal first, because those keep state from test to
 * test.
 */
package com.e1c.mobile.videocalls;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.shadowMainLooper;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.SparseArray;
import android.view.Surface;

import com.e1c.mobile.App;
import com.e1c.mobile.AppTest;
import com.e1c.mobile.CertChainValidator;
import com.e1c.mobile.ChannelRegistry;
import com.e1c.mobile.LegacyFlashlightController;
import com.e1c.mobile.MediaProjectionCallback;
import com.e1c.mobile.ScreenCaptureState;
import com.e1c.mobile.Starter;
import com.e1c.mobile.ThreadPools;
import com.e1c.mobile.TileStreamChannel;
import com.e1c.mobile.UIRTCScreenRendererView;
import com.e1c.mobile.UIRTCVideoRendererView;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.videocall.webrtc.VideoCallPeer;
import nativecore.Journal;
import nativecore.ShadowMultimediaToolsImpl;
import stats.StatsCollector;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDisplay;
import org.webrtc.DataChannel;
import org.webrtc.PeerConnection;
import org.webrtc.JavaI420Buffer;
import org.webrtc.RTCStats;
import org.webrtc.RTCStatsReport;
import org.webrtc.RtpParameters;
import org.webrtc.ScreenCapturerAndroid;
import org.webrtc.Size;
import org.webrtc.VideoFrame;

import webrtc.ShadowPeerConnection;
import webrtc.ShadowPeerConnectionFactory;
import webrtc.ShadowRtpSender;

@RunWith(RobolectricTestRunner.class)
public class RTCProcessImplTest {
    App app;

    @Before
    public void startTheApp() throws Exception {
        app = AppTest.start();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_CONNECT);
        // Clearing the singletons, the shadow factories and the journal keeps device locks,
        // recorded native calls and validator entries from an earlier test out of this one.
        CertChainValidator.instance = null;
        ShadowMultimediaToolsImpl.reset();
        ShadowPeerConnectionFactory.reset();
        Journal.clear();
    }

    @After
    public void endTheProcess() {
        App.sActivity = null;
        Starter.ready = false;
    }

    /** Every event the process has queued, as the core reads them. */
    static List<JSONObject> events(RTCProcessImpl process) throws Exception {
        List<JSONObject> events = new ArrayList<>();
        while (true) {
            // The check holds the queue's own lock, and receiveMessage is only called after the
            // check finds an event. The loop therefore stops as soon as the queue is drained
            // instead of asking for more.
            synchronized (process.session.messages) {
                if (process.session.messages.isEmpty())
                    return events;
            }
            events.add(new JSONObject(process.receiveMessage()));
        }
    }

    /**
     * Returns the first event of that type, or null when there is none. Later events of the same
     * type are ignored, so tests drain the queue before each step whose event they want to read.
     */
    static JSONObject find(List<JSONObject> events, String type) {
        for (JSONObject event : events)
            if (event.optString("type").equals(type))
                return event;
        return null;
    }

    static void send(RTCProcessImpl process, String json) {
        process.sendMessage(json);
    }

    /** Relays one side's description and candidates to the other, as the core does. */
    static void relay(List<JSONObject> events, RTCProcessImpl to, int peerId) throws Exception {
        for (JSONObject event : events) {
            // Only description and candidate events are forwarded; every other type is skipped.
            // peerId is the receiving side's id for the other party: in call, 3 on the callee and
            // 2 on the caller.
            switch (event.getString("type")) {
                case "onSDPOffer":
                    send(to, new JSONObject().put("type", "setSDPOffer").put("peerId", peerId).put("sdp", event.getString("sdp")).toString());
                    break;
                case "onSDPAnswer":
                    send(to, new JSONObject().put("type", "setSDPAnswer").put("peerId", peerId).put("sdp", event.getString("sdp")).toString());
                    break;
                case "onIceCandidate":
                    send(to, new JSONObject().put("type", "setIceCandidate").put("peerId", peerId).put("sdp", event.getString("sdp"))
                            .put("sdpMid", event.getString("sdpMid")).put("sdpMLineIndex", event.getInt("sdpMLineIndex")).toString());
                    break;
            }
        }
    }

    static ShadowPeerConnection shadowOfPeer(RTCProcessImpl process, int peerId) {
        // The extracted shadow lets tests read what the PeerConnection was given; there is a
        // NullPointerException if the session has no peer with that id.
        return Shadow.extract(((VideoCallPeer) process.session.peers.get(peerId)).peerConnection);
    }

    /**
     * A caller sending its camera and microphone (peer 1) to a callee that only receives; the
     * callee's answer goes back when asked.
     */
    static RTCProcessImpl[] call(boolean answered) throws Exception {
        // Stream 1 is made before connect names it as localPeerId. The callee's answer is drained
        // even when it is not relayed, so later calls to events only see what comes after.
        RTCProcessImpl caller = new RTCProcessImpl(), callee = new RTCProcessImpl();
        send(caller, "{\"type\":\"makeLocalStream\",\"peerId\":1}");
        send(caller, "{\"type\":\"connect\",\"peerId\":2,\"localPeerId\":1}");
        send(callee, "{\"type\":\"receive\",\"peerId\":3,\"connType\":2}");
        relay(events(caller), callee, 3);
        List<JSONObject> answer = events(callee);
        if (answered)
            relay(answer, caller, 2);
        return new RTCProcessImpl[]{caller, callee};
    }

    @Test
    public void aCallIsMadeBetweenTwoProcesses() throws Exception {
        RTCProcessImpl caller = new RTCProcessImpl(), callee = new RTCProcessImpl();
        send(caller, "{\"type\":\"makeLocalStream\",\"peerId\":1}");
        List<JSONObject> local = events(caller);
        // makeLocalStream reports the new stream under the id it was given.
        assertEquals(1, find(local, "onNewMediaStream").getInt("peerId"));
        JSONObject stream = find(local, "onChangeMediaStream");
        assertEquals("acquired", stream.getString("micStatus"));
        assertEquals("acquired", stream.getString("webcamStatus"));
        assertEquals(720, stream.getInt("width"));
        assertEquals("no camera to capture with", "none", find(local, "onChangeCaptureDevice").getString("captureDevice"));
        // The native device lock is recorded in the journal; its release for the same stream is
        // checked after closeMediaStream below.
        assertTrue(Journal.calls().contains("MultimediaToolsImpl.NativeTryLockDevices(1, 1, true)"));

        send(caller, "{\"type\":\"connect\",\"peerId\":2,\"localPeerId\":1,\"connType\":0,"
                + "\"iceServers\":[{\"url\":\"turn:example.org\",\"username\":\"u\",\"password\":\"p\"},{\"url\":\"stun:x\"}]}");
        List<JSONObject> offer = events(caller);
        assertEquals(2, find(offer, "onNewMediaStream").getInt("peerId"));
        // The offer carries the local video track, and at least one candidate is queued with it.
        assertTrue(find(offer, "onSDPOffer").getString("sdp").contains("a=track:video video"));
        assertNotNull(find(offer, "onIceCandidate"));

        send(callee, "{\"type\":\"receive\",\"peerId\":3,\"connType\":2}");
        relay(offer, callee, 3);
        List<JSONObject> answer = events(callee);
        JSONObject remote = find(answer, "onChangeMediaStream");
        assertEquals(3, remote.getInt("videoTrack"));
        assertEquals("the caller sends audio", "acquired", remote.getString("micStatus"));
        // Receiving on peer 3 leaves an entry under that id in the validator's pathValidator.
        assertNotNull(((SparseArray<?>) CertChainValidator.getInstance().pathValidator).get(3));
        // The core's view of the remote video fits each frame's size into its bounds.
        UIRTCVideoRendererView view = (UIRTCVideoRendererView) UIRTCVideoRendererView.create(78);
        view.setBounds(0, 0, 400, 400);
        view.addVideoTrack(3, false);
        assertEquals(3, view.trackId);
        // With the bounds 400 by 400 and video mode 2, a 160 by 90 frame keeps its ratio across
        // the width: the height is 400 * 90 / 160 = 225, and the top is (400 - 225) / 2 = 87.5,
        // asserted as 88.
        view.setVideoMode(2);
        view.renderer.onFrame(frame(160, 90, 0));
        shadowMainLooper().idle();
        assertEquals(225, view.renderer.getHeight());
        assertEquals(88, view.renderer.getTop());
        view.detachNative();
        relay(answer, caller, 2);
        // Each side's offer or answer came with one candidate, so each peer connection ends with
        // exactly one remote candidate.
        assertEquals(1, shadowOfPeer(caller, 2).remoteCandidates().size());
        assertEquals(1, shadowOfPeer(callee, 3).remoteCandidates().size());

        // Mute is per track: audio true disables the audio track, while video false leaves the
        // video track enabled.
        send(caller, "{\"type\":\"mute\",\"peerId\":1,\"audio\":true,\"video\":false}");
        JSONObject mute = find(events(caller), "onMute");
        assertTrue(mute.getBoolean("audio"));
        assertFalse(caller.session.audioTrack.enabled());
        assertTrue(caller.session.videoTrack.enabled());

        send(callee, "{\"type\":\"closeMediaStream\",\"peerId\":3}");
        assertEquals(3, find(events(callee), "onCloseMediaStream").getInt("peerId"));
        // Closing a received stream removes its peer from the session.
        assertTrue(callee.session.peers.get(3) == null);
        send(caller, "{\"type\":\"closeMediaStream\",\"peerId\":1}");
        events(caller);
        assertTrue(Journal.calls().contains("MultimediaToolsImpl.NativeUnlockDevices(1)"));

        // shutdown drops every peer still in the session, such as the caller's peer 2, and answers
        // with onShutdown.
        send(caller, "{\"type\":\"shutdown\"}");
        assertNotNull(find(events(caller), "onShutdown"));
        assertEquals(0, caller.session.peers.size());
    }

    @Test
    public void aBusyMicrophoneLeavesTheCallWithoutAudio() throws Exception {
        RTCProcessImpl first = new RTCProcessImpl(), second = new RTCProcessImpl();
        send(first, "{\"type\":\"makeLocalStream\",\"peerId\":1}");
        // The first process still holds the devices for stream 1, so the second one's microphone
        // comes back as notFound.
        send(second, "{\"type\":\"makeLocalStream\",\"peerId\":5}");
        JSONObject stream = find(events(second), "onChangeMediaStream");
        assertEquals("notFound", stream.getString("micStatus"));
        // Even without a microphone, the second process makes an offer and accepts a mute command.
        send(second, "{\"type\":\"connect\",\"peerId\":6,\"localPeerId\":5}");
        assertNotNull(find(events(second), "onSDPOffer"));
        send(second, "{\"type\":\"mute\",\"peerId\":5,\"audio\":true}");
        assertNotNull(find(events(second), "onMute"));
    }

    @Test
    public void theVideoProfileSetsTheSendersBitrate() throws Exception {
        // call(true) completes the exchange, so the sender already carries the default profile.
        // high raises its cap from 330000 to 1000000 bps, and off deactivates the encoding with a
        // 1000 bps cap.
        RTCProcessImpl caller = call(true)[0];
        VideoCallPeer peer = (VideoCallPeer) caller.session.peers.get(2);
        RtpParameters.Encoding encoding = ShadowRtpSender.encodings(peer.videoSender).get(0);
        assertEquals("the default profile once connected", Integer.valueOf(330000), encoding.maxBitrateBps);
        send(caller, "{\"type\":\"setMediaProfile\",\"peerId\":2,\"outVideoProfile\":\"high\"}");
        assertEquals(Integer.valueOf(1000000), ShadowRtpSender.encodings(peer.videoSender).get(0).maxBitrateBps);
        send(caller, "{\"type\":\"setMediaProfile\",\"peerId\":2,\"outVideoProfile\":\"off\"}");
        encoding = ShadowRtpSender.encodings(peer.videoSender).get(0);
        assertFalse(encoding.active);
        assertEquals(Integer.valueOf(1000), encoding.maxBitrateBps);
    }

    @Test
    public void statsTicksReportTheQualityAndTheTalking() throws Exception {
        // call(false) leaves the callee with peer 3 but never sends its answer back to the caller.
        RTCProcessImpl callee = call(false)[1];
        send(callee, "{\"type\":\"updatePeersStats\"}");
        JSONObject info = find(events(callee), "onMediaInfoChanged");
        assertEquals(3, info.getInt("peerId"));
        assertTrue(info.getBoolean("defaultProfile"));
        // The short sleep makes the second tick's time later than the first's.
        Thread.sleep(5);
        send(callee, "{\"type\":\"updatePeersStats\"}");
        JSONObject quality = find(events(callee), "onVideoQualityChanged");
        assertEquals("no frames came: no media flows in the stand-in", "bad", quality.getString("quality"));
        assertTrue(quality.getBoolean("stalled"));
        // A third tick with the same result queues no new quality event, because only changes are
        // reported.
        send(callee, "{\"type\":\"updatePeersStats\"}");
        assertNull("nothing changed", find(events(callee), "onVideoQualityChanged"));
    }

    /** Waits until the tile channels' thread has nothing more to do. */
    static void settle() throws Exception {
        // Twenty empty tasks, each waited for in turn, let work that queues more work on the same
        // serial pool run through; one round would only cover tasks submitted before it.
        for (int i = 0; i < 20; i++)
            ThreadPools.serial.submit(() -> { }).get();
    }

    /**
     * Builds an I420 frame. Luma rises with the column as 16 + x % 200, and shade is added only in
     * rows below half the height within the first 64 columns. For 200 by 150 with shade 30, that
     * is rows 76 to 149 and columns 0 to 63, so two frames differing only in shade differ in one
     * corner. The chroma planes are a quarter of the size with stride width / 2, which needs even
     * dimensions.
     */
    static VideoFrame frame(int width, int height, int shade) {
        ByteBuffer y = ByteBuffer.allocateDirect(width * height), u = ByteBuffer.allocateDirect(width * height / 4),
                v = ByteBuffer.allocateDirect(width * height / 4);
        for (int i = 0; i < width * height; i++)
            y.put(i, (byte) (16 + (i % width) % 200 + (i / width > height / 2 && i % width < 64 ? shade : 0)));
        for (int i = 0; i < width * height / 4; i++) {
            u.put(i, (byte) (100 + i % 50));
            v.put(i, (byte) 140);
        }
        return new VideoFrame(JavaI420Buffer.wrap(width, height, y, width, u, width / 2, v, width / 2, null), 0, 1000000L);
    }

    static void assertSamePixels(Bitmap expected, Bitmap actual) {
        assertEquals(expected.getWidth(), actual.getWidth());
        assertEquals(expected.getHeight(), actual.getHeight());
        // Sizes must match exactly, but only every 7th column of every 5th row is compared.
        for (int x = 0; x < expected.getWidth(); x += 7)
            for (int y = 0; y < expected.getHeight(); y += 5)
                assertEquals("pixel " + x + "," + y, expected.getPixel(x, y), actual.getPixel(x, y));
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void aSharedScreenIsStreamedInTilesOverTheDesktopChannel() throws Exception {
        RTCProcessImpl sharer = new RTCProcessImpl(), viewer = new RTCProcessImpl();
        send(sharer, "{\"type\":\"makeScreenStream\",\"peerId\":10}");
        // Both ends use connType 3, and the sharer's stream 10 is named as the local side of peer
        // 11.
        send(sharer, "{\"type\":\"connect\",\"peerId\":11,\"localPeerId\":10,\"connType\":3}");
        send(viewer, "{\"type\":\"receive\",\"peerId\":12,\"connType\":3}");
        relay(events(sharer), viewer, 12);
        relay(events(viewer), sharer, 11);
        // The offer went one way and the answer back; settle then lets the data channel open and
        // both sides exchange their greeting.
        settle();
        TileStreamChannel sending = ((VideoCallPeer) sharer.session.peers.get(11)).tileChannel;
        TileStreamChannel viewing = ((VideoCallPeer) viewer.session.peers.get(12)).tileChannel;
        assertEquals(DataChannel.State.OPEN, sending.dataChannel.state());
        assertTrue("both sides said hello", sending.ready && viewing.ready);

        // The screen capturer's observer, as startScreenSharing makes it.
        LegacyFlashlightController capture = new LegacyFlashlightController();
        capture.camera = sharer.session.screenCapture;
        capture.onCapturerStarted(true);
        assertTrue(find(events(sharer), "onLocalScreenSharing").getBoolean("enabled"));
        // The first frame announces its size to the viewer through onOpenScreen, but tiles are
        // only compared after the viewer asks for them with openScreenStream.
        capture.onFrameCaptured(frame(200, 150, 0));
        settle();
        JSONObject open = find(events(viewer), "onOpenScreen");
        assertEquals(200, open.getInt("width"));
        assertEquals(150, open.getInt("height"));
        send(viewer, "{\"type\":\"openScreenStream\",\"peerId\":12}");
        settle();
        // The sharer's frameListener keeps the bitmap drawn from the last captured frame, which is
        // the reference for every comparison.
        ChannelRegistry registry = sharer.session.frameListener;
        assertSamePixels(registry.bitmap, viewing.frameBuffer.preview);
        UIRTCScreenRendererView screen = (UIRTCScreenRendererView) UIRTCScreenRendererView.create(79);
        screen.setScreenTrack(12);
        // The view picks up peer 12's preview as its background once the main looper idles.
        shadowMainLooper().idle();
        assertSamePixels(registry.bitmap, ((BitmapDrawable) screen.getBackground()).getBitmap());

        // A change in one corner sends that tile alone; a new size sends them all again.
        capture.onFrameCaptured(frame(200, 150, 30));
        settle();
        assertSamePixels(registry.bitmap, viewing.frameBuffer.preview);
        capture.onFrameCaptured(frame(260, 150, 30));
        settle();
        assertSamePixels(registry.bitmap, viewing.frameBuffer.preview);

        // Stopping the capture turns sharing off locally and closes the screen on the viewer's
        // side.
        capture.onCapturerStopped();
        settle();
        assertFalse(find(events(sharer), "onLocalScreenSharing").getBoolean("enabled"));
        assertNotNull("the viewer's screen closes", find(events(viewer), "onCloseScreen"));
        send(viewer, "{\"type\":\"closeScreenStream\",\"peerId\":12}");
        settle();
        // The viewer's closeScreenStream travels back over the channel and pauses the sending
        // side.
        assertTrue("the sharer hears the viewer stopped", sending.paused);
    }

    @Test
    public void aStoppedScreenShareIsNotReformattedWhenTheScreenTurns() {
        RTCProcessImpl sharer = new RTCProcessImpl();
        ScreenCaptureState screen = sharer.session.screenCapture;
        // A capturer whose stopCapture and dispose do nothing lets stopScreenSharing run here
        // without real screen capture.
        screen.capturer = new ScreenCapturerAndroid(new Intent(), new MediaProjectionCallback()) {
            @Override
            public synchronized void stopCapture() {
            }

            @Override
            public synchronized void dispose() {
            }
        };
        // The size and rotation are recorded as if capture ran upright, so the later turn of the
        // display differs from them.
        screen.screenSize = new Size(320, 470);
        screen.rotation = Surface.ROTATION_0;
        send(sharer, "{\"type\":\"stopScreenSharing\"}");
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        // After sharing stops, the stats tick that sees the turned display must leave the capturer
        // cleared rather than set it up again.
        send(sharer, "{\"type\":\"updatePeersStats\"}");
        assertNull(screen.capturer);
    }

    @Test
    public void theTalkingPeerIsReported() throws Exception {
        RTCProcessImpl callee = call(false)[1];
        VideoCallPeer peer = (VideoCallPeer) callee.session.peers.get(3);
        Map<String, Object> audio = new HashMap<>();
        audio.put("kind", "audio");
        audio.put("audioLevel", 0.3);
        // Reports go straight to a StatsCollector for the callee's peer: an inbound audio level of
        // 0.3 marks the peer as talking, and 0.0 marks it as silent. The queue is drained between
        // the two, so find sees the newer event.
        new StatsCollector(peer).onStatsDelivered(new RTCStatsReport(1000, Collections.singletonMap("a",
                new RTCStats(1000, "inbound-rtp", "a", audio))));
        assertTrue(find(events(callee), "onPeerTalking").getBoolean("isTalking"));
        audio.put("audioLevel", 0.0);
        new StatsCollector(peer).onStatsDelivered(new RTCStatsReport(2000, Collections.singletonMap("a",
                new RTCStats(2000, "inbound-rtp", "a", audio))));
        assertFalse(find(events(callee), "onPeerTalking").getBoolean("isTalking"));
    }

    @Test
    public void anUnknownOrMissingTypeDoesNothing() throws Exception {
        RTCProcessImpl process = new RTCProcessImpl();
        // An unknown type, a missing type and text that is not JSON each leave the queue empty
        // without throwing.
        send(process, "{\"type\":\"dance\",\"peerId\":1}");
        send(process, "{\"peerId\":1}");
        send(process, "not json");
        assertTrue(events(process).isEmpty());
        // The array mixes a full entry, a url-only entry and a bare number; parsing does not throw
        // on the number and yields one server.
        assertEquals(1, RTCProcessImpl.parseIceServers(new org.json.JSONArray(
                "[{\"url\":\"a\",\"username\":\"b\",\"password\":\"c\"},{\"url\":\"a\"},7]")).size());
        assertEquals(4, RTCProcessImpl.parseVideoProfile("high"));
        assertEquals(3, RTCProcessImpl.parseVideoProfile("medium"));
    }
}
