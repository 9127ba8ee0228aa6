/*
 * Translates between JSON text messages and one shared VideoCallManager session that drives WebRTC
 * calls. sendMessage parses a JSON request into plain values, turning string enums into integer
 * codes, and passes them to processMessage. processMessage dispatches through
 * EnumIndexMaps.messageTypes to build local and screen streams, open peer connections, apply SDP
 * and ICE data, mute, switch cameras, poll stats and shut down. Replies travel as CallCommand
 * objects queued with session.postMessage; receiveMessage blocks until session.messages holds one
 * and serializes it back to JSON. State shared between messages lives in the session fields and in
 * the CertChainValidator singleton's SparseArrays, which are keyed by peer id.
 */
package com.e1c.mobile.videocalls;

import enums.EnumValues;

import stats.StatsCollector;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.Display;
import android.view.Surface;

import com.e1c.mobile.App;
import com.e1c.mobile.FrameSizeTask;
import com.e1c.mobile.LegacyFlashlightController;
import com.e1c.mobile.MediaProjectionCallback;
import com.e1c.mobile.MultimediaToolsImpl;
import com.e1c.mobile.ScreenCaptureState;
import com.e1c.mobile.StopStreamTask;
import com.e1c.mobile.ThreadPools;
import com.e1c.mobile.TileStreamChannel;
import com.e1c.mobile.CertChainValidator;
import com.e1c.mobile.VideoSourceCapturer;

import java.util.ArrayList;
import java.util.Collections;

import app.videocall.webrtc.CallCommand;
import videocall.CallPeer;
import app.videocall.webrtc.CreateDescriptionObserver;
import app.videocall.webrtc.EnumIndexMaps;
import app.videocall.webrtc.IceServerConfig;
import app.videocall.webrtc.VideoBounds;
import app.videocall.webrtc.VideoCallManager;
import app.videocall.webrtc.VideoCallPeer;

import observers.SdpObserverBase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.webrtc.DataChannel;
import org.webrtc.EglBase;
import org.webrtc.IceCandidate;
import org.webrtc.MediaConstraints;
import org.webrtc.PeerConnection;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.RtpParameters;
import org.webrtc.RtpTransceiver;
import org.webrtc.ScreenCapturerAndroid;
import org.webrtc.SessionDescription;
import org.webrtc.Size;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

/**
 * Class-adapter between videocall (webrtc) and the call manager object (video call mechanism)
 */
public class RTCProcessImpl {

    /**
     * Maps a device status to the string sent in onChangeMediaStream. The state goes through
     * EnumValues and EnumIndexMaps first, so the case labels here are those table entries, not
     * the raw state values. Anything not matched reports "notFound".
     */
    public static String statusName(int state) {
        // receiveMessage case 23 passes micStatus and webcamStatus here. processMessage case 1
        // sets those to 2 or 5, and which word they become depends on the table entry found for
        // that code, not on the code itself.
        switch (EnumIndexMaps.deviceStatuses[EnumValues.ordinal(state)]) {
        case 1:
            return "busy";
        case 2:
            return "Error";
        case 3:
            return "unknown";
        case 4:
            return "acquired";
        default:
            return "notFound";
        }
    }

    /**
     * Builds the list that cases 3 and 4 hand to VideoCallPeer. An entry is kept only when it is a
     * JSON object holding all three keys url, username and password. Anything else, such as a bare
     * string or an object without a password, is dropped without notice. An empty array yields an
     * empty list rather than null.
     */
    public static ArrayList parseIceServers(JSONArray iceServersArray) {
        ArrayList iceServers = new ArrayList();
        for (int i = 0; i < iceServersArray.length(); i++) {
            JSONObject jsonIceServer = iceServersArray.optJSONObject(i);
            if (jsonIceServer != null
                    && jsonIceServer.has("url")
                    && jsonIceServer.has("username")
                    && jsonIceServer.has("password")) {
                IceServerConfig iceServer = new IceServerConfig();
                iceServer.url = jsonIceServer.optString("url");
                iceServer.username = jsonIceServer.optString("username");
                iceServer.password = jsonIceServer.optString("password");
                iceServers.add(iceServer);
            }
        }
        return iceServers;
    }

    /**
     * Turns a profile word into the integer code that case 15 stores on a peer: "off" 1, "low" 2,
     * "default" 3, "high" 4. Any other word, including a different letter case such as "High",
     * falls back to 3, the same as "default" and as the initial values in sendMessage.
     */
    public static int parseVideoProfile(String value) {
        switch (value) {
            case "high":
                return 4;
            case "off":
                return 1;
            case "low":
                return 2;
            case "default":
                return 3;
            default:
                return 3;
        }
    }

    /**
     * The single call manager that every message acts on and whose queue receiveMessage drains; it
     * is final, so both directions share one instance for the adapter's lifetime.
     */
    public final VideoCallManager session = new VideoCallManager();
    
    // <editor-fold defaultstate="collapsed" desc="Message deserialization">
    public void sendMessage(final String data) {
        // These defaults reach processMessage for every field the JSON leaves out. They also reach
        // it for every field after the point where parsing throws, because the catch below
        // swallows the error and processing still runs. For example, both profiles stay 3, the
        // capture kind stays 1 and the connection type stays 1.
        int type = 0;
        int peerId = 0, localPeerId = 0;
        String sdp = null, sdpMid = null;
        int sdpMLineIndex = 0;
        boolean video = false, audio = false;
        final VideoBounds bounds = new VideoBounds();
        int inVideoProfile = 3, outVideoProfile = 3;
        int captureDeviceKind = 1;
        boolean simulcast = false;
        ArrayList iceServers = null;
        int connectionType = 1;
        try {
            // Text that is not a JSON object throws here, so type stays 0 and processMessage does
            // nothing.
            JSONObject serializedObject = new JSONObject(data);
            // base
            if (serializedObject.has("type")) {
                // Each known word gets a fixed code from 1 to 19, in the order listed. An unknown
                // word throws before any other field is read, which leaves type at 0.
                String messageType = serializedObject.getString("type");
                switch (messageType) {
                case "makeLocalStream":
                    type = 1;
                    break;
                case "makeScreenStream":
                    type = 2;
                    break;
                case "connect":
                    type = 3;
                    break;
                case "receive":
                    type = 4;
                    break;
                case "closeMediaStream":
                    type = 5;
                    break;
                case "openScreenStream":
                    type = 6;
                    break;
                case "closeScreenStream":
                    type = 7;
                    break;
                case "startScreenSharing":
                    type = 8;
                    break;
                case "stopScreenSharing":
                    type = 9;
                    break;
                case "mute":
                    type = 10;
                    break;
                case "setSDPOffer":
                    type = 11;
                    break;
                case "setSDPAnswer":
                    type = 12;
                    break;
                case "setIceCandidate":
                    type = 13;
                    break;
                case "setMediaInfo":
                    type = 14;
                    break;
                case "setMediaProfile":
                    type = 15;
                    break;
                case "shutdown":
                    type = 16;
                    break;
                case "setCaptureDevice":
                    type = 17;
                    break;
                case "setProximityState":
                    type = 18;
                    break;
                case "updatePeersStats":
                    type = 19;
                    break;
                default:
                    throw new IllegalStateException("Deserialize message: Unexpected message type: message.type = " + messageType);
                }
            } else {
                // A message without "type" is handled like an unknown one: the exception is
                // swallowed below and type stays 0.
                throw new Exception("deserialize");
            }
            // peerId
            if (serializedObject.has("peerId")) {
                // A key present with a value of the wrong kind, such as "peerId": "abc", throws
                // JSONException. Fields read before it keep their values and later fields keep
                // their defaults. The message is still processed with whatever type was already
                // set.
                peerId = serializedObject.getInt("peerId");
            }
            // localPeerId
            if (serializedObject.has("localPeerId")) {
                localPeerId = serializedObject.getInt("localPeerId");
            }
            // sdp
            if (serializedObject.has("sdp")) {
                sdp = serializedObject.getString("sdp");
            }
            // sdpMid
            if (serializedObject.has("sdpMid")) {
                sdpMid = serializedObject.getString("sdpMid");
            }
            // sdpMLineIndex
            if (serializedObject.has("sdpMLineIndex")) {
                sdpMLineIndex = serializedObject.getInt("sdpMLineIndex");
            }
            // video
            if (serializedObject.has("video")) {
                video = serializedObject.getBoolean("video");
            }
            // audio
            if (serializedObject.has("audio")) {
                audio = serializedObject.getBoolean("audio");
            }
            // bounds
            if (serializedObject.has("width")) {
                // The four bounds values map onto VideoBounds fields: width to x, height to y,
                // frameRate to rotation and defaultProfile to mirrored. receiveMessage case 31
                // writes them back under the same four keys, and case 14 requires x, y and
                // rotation all to be nonzero.
                bounds.x = serializedObject.getInt("width");
            }
            if (serializedObject.has("height")) {
                bounds.y = serializedObject.getInt("height");
            }
            if (serializedObject.has("frameRate")) {
                bounds.rotation = serializedObject.getInt("frameRate");
            }
            if (serializedObject.has("defaultProfile")) {
                bounds.mirrored = serializedObject.getBoolean("defaultProfile");
            }
            // inVideoProfile
            if (serializedObject.has("inVideoProfile")) {
                // Both video profiles start at 3, so a message naming only one profile passes 3
                // for the other, and case 15 stores both.
                inVideoProfile = parseVideoProfile(serializedObject.getString("inVideoProfile"));
            }
            // outVideoProfile
            if (serializedObject.has("outVideoProfile")) {
                outVideoProfile = parseVideoProfile(serializedObject.getString("outVideoProfile"));
            }
            // inAudioProfile
            if (serializedObject.has("inAudioProfile")) {
                parseVideoProfile(serializedObject.getString("inAudioProfile"));
            }
            // outAudioProfile
            if (serializedObject.has("outAudioProfile")) {
                parseVideoProfile(serializedObject.getString("outAudioProfile"));
            }
            // captureDevice
            if (serializedObject.has("captureDevice")) {
                // "frontCamera" gives 2, "backCamera" gives 3, and any other name gives 1. Case 17
                // compares this kind with session.captureDevice, and case 1 starts capture with 2,
                // the same code as "frontCamera".
                String deviceName = serializedObject.getString("captureDevice");
                switch (deviceName) {
                case "frontCamera":
                    captureDeviceKind = 2;
                    break;
                case "backCamera":
                    captureDeviceKind = 3;
                    break;
                default:
                    captureDeviceKind = 1;
                    break;
                }
            }
            // iceServers
            if (serializedObject.has("iceServers")) {
                // Left null when the key is absent; the list, null or not, goes unchanged into the
                // VideoCallPeer constructor in cases 3 and 4.
                iceServers = parseIceServers(serializedObject.getJSONArray("iceServers"));
            }
            // proximityState
            if (serializedObject.has("proximityState")) {
                serializedObject.getBoolean("proximityState");
            }
            // connType
            if (serializedObject.has("connType")) {
                // The wire value is shifted up by one, so connType 0 to 3 becomes 1 to 4. Case 3/4
                // adds no local tracks for 3 (connType 2) and opens a tile channel for 4 (connType
                // 3). Any other number throws, but type was read first, so the message is still
                // processed with connectionType left at 1.
                int connType = serializedObject.getInt("connType");
                if (connType == 0) {
                    connectionType = 1;
                } else if (connType == 1) {
                    connectionType = 2;
                } else if (connType == 2) {
                    connectionType = 3;
                } else if (connType == 3) {
                    connectionType = 4;
                } else {
                    throw new IllegalStateException("Deserialize message: Unexpected connectionType = " + connType);
                }
            }
            // simulcast
            if (serializedObject.has("useSimulcast")) {
                // Copied onto the peer in case 3/4; when true, video goes out as three simulcast
                // encodings instead of a single addTrack.
                simulcast = serializedObject.getBoolean("useSimulcast");
            }
        } catch (Exception e) {
            // the message may carry ICE server credentials, so it is not printed
            System.out.println("Deserialize exception in message");
        }
        // </editor-fold>

        processMessage(type, peerId, iceServers, localPeerId,
                sdp, sdpMLineIndex, sdpMid,
                video, audio, bounds,
                inVideoProfile, outVideoProfile,
                connectionType, captureDeviceKind, simulcast);
    }

    // <editor-fold defaultstate="collapsed" desc="Message processing">
    private void processMessage(int type, int peerId, ArrayList iceServers, int localPeerId, String sdp, int sdpMLineIndex, String sdpMid, boolean video, boolean audio, VideoBounds bounds, int inVideoProfile, int outVideoProfile, int connectionType, int captureDeviceKind, boolean simulcast) {
        // Dispatch goes through EnumIndexMaps.messageTypes. The case numbers below are entries of
        // that table, not necessarily the type codes that sendMessage assigned. A message whose
        // type is missing or unknown (type 0) does nothing.
        switch (type == 0 ? 0 : EnumIndexMaps.messageTypes[EnumValues.ordinal(type)]) {
        // Records the camera stream's peer id, builds the local tracks and posts a type 20 command
        // for that peer. It then posts a type 21 command describing what the stream holds. Both
        // are queued in this order, so receiveMessage hands them out in the same order.
        case 1: {
            session.localPeerId = peerId;
            session.createLocalStream();
            CallCommand command = new CallCommand();
            command.type = 20;
            command.peerId = peerId;
            session.postMessage(command);

            if (session.hasCamera) {
                // 2 is the kind that sendMessage assigns to "frontCamera"; session.captureSize is
                // read for the second command only after this call.
                session.startCapture(2);
            }

            command = new CallCommand();
            command.type = 21;
            command.peerId = peerId;

            if (session.hasCamera) {
                // The video track is stored in the CertChainValidator singleton's pathValidator
                // SparseArray under this peer id. Case 5 removes that entry and case 16 clears the
                // whole array.
                command.videoTrack = (int) peerId;
                ((SparseArray) CertChainValidator.getInstance().pathValidator).put(peerId, session.videoTrack);
                command.webcamStatus = 5;

                command.bounds.x = session.captureSize.width;
                command.bounds.y = session.captureSize.height;
            } else {
                // Without a camera, the webcam status is 2 and no width or height is filled in.
                // The microphone status below is 2 when no audio track exists and 5 otherwise,
                // independent of the camera.
                command.webcamStatus = 2;
            }
            command.micStatus = (session.audioTrack == null) ? 2 : 5;
            session.postMessage(command);
            break;
        }
        // Unless session.screenCapture exists, only the peer id is recorded and a type 20 reply
        // posted. When it does exist, the session, its frame listener and a new
        // VideoSourceCapturer become listeners of the capture state. The track named "screen" is
        // built on a source created with the screencast flag set.
        case 2: {
            session.screenPeerId = peerId;
            ScreenCaptureState screenCapture = session.screenCapture;
            if (screenCapture != null) {
                screenCapture.addListener(session);
                screenCapture.addListener(session.frameListener);
                PeerConnectionFactory factory = session.factory;
                VideoSource source = factory.createVideoSource(true);
                session.screenTrack = factory.createVideoTrack("screen", source);
                session.screenSourceCapturer = new VideoSourceCapturer(source);
                screenCapture.addListener(session.screenSourceCapturer);
            }
            CallCommand command = new CallCommand();
            command.type = 20;
            command.peerId = peerId;
            session.postMessage(command);
            break;
        }
        case 3:
        case 4: {
            // Codes 3 and 4 share this path and differ only in isOffer below. A new VideoCallPeer
            // wraps a PeerConnection built from session.factory and the parsed ICE server list.
            VideoCallPeer videoCallPeer = new VideoCallPeer((int) peerId, session, iceServers, session.factory);
            PeerConnection peerConnection = videoCallPeer.peerConnection;

            // Connection type 3 adds no local media. Every other type attaches the local stream
            // chosen by localPeerId before createOffer runs below.
            if (connectionType != 3) {
                session.createLocalStream();
                VideoTrack track;
                // localPeerId picks which local stream this connection sends. The camera stream
                // also sends audio, when the microphone could be locked. The screen stream sends
                // video only. Any other id sends nothing.
                if (localPeerId == session.localPeerId) {
                    if (session.audioTrack != null)
                        peerConnection.addTrack(session.audioTrack, Collections.singletonList("stream"));
                    track = session.videoTrack;
                } else if (localPeerId == session.screenPeerId) {
                    track = session.screenTrack;
                } else {
                    track = null;
                }
                if (track != null) {
                    // The assignment both records simulcast on the peer and chooses the branch.
                    // The three encodings are rid "h", "m" and "l", scaled down by 1, 2 and 8,
                    // with caps of 1,000,000, 330,000 and 130,000 bps; a 1280x720 track would give
                    // layers of 1280x720, 640x360 and 160x90. They go smallest first into a
                    // SEND_ONLY transceiver, and videoSender stays unset on this branch.
                    if (videoCallPeer.useSimulcast = simulcast) {
                        double multiplier = 1.0, large = 1000000,
                        medium = 330000,
                        small = 130000;
                        ArrayList<RtpParameters.Encoding> encodings =
                        new ArrayList<RtpParameters.Encoding>();
                        RtpParameters.Encoding encLarge = new RtpParameters.Encoding(
                        "h", true, multiplier),
                        encMedium = new RtpParameters.Encoding("m", true, 2 * multiplier),
                        encSmall = new RtpParameters.Encoding("l", true, 8 * multiplier);
                        encLarge.maxBitrateBps = (int) large;
                        encMedium.maxBitrateBps = (int) medium;
                        encSmall.maxBitrateBps = (int) small;
                        // from lower to bigger
                        encodings.add(encSmall);
                        encodings.add(encMedium);
                        encodings.add(encLarge);
                        peerConnection.addTransceiver(track, new RtpTransceiver.RtpTransceiverInit(
                                 RtpTransceiver.RtpTransceiverDirection.SEND_ONLY,
                                 Collections.singletonList("stream"),
                                 encodings));
                    } else {
                        // Without simulcast, the sender returned by addTrack is kept on the peer
                        // as videoSender.
                        videoCallPeer.videoSender = peerConnection.addTrack(track, Collections.singletonList("stream"));
                    }
                }
            }
            // The peer is registered under peerId before any offer is created. Cases 5, 6, 7 and
            // 11 to 15 find it only through this map, and SparseArray.put replaces any entry
            // already under that id.
            session.peers.put(peerId, videoCallPeer);

            CallCommand command = new CallCommand();
            command.type = 20;
            command.peerId = peerId;
            session.postMessage(command);

            // Compares the raw code from sendMessage, where 3 means "connect", not the
            // EnumIndexMaps entry used by the switch.
            boolean isOffer = type == 3;

            // Connection type 4 gives the peer a TileStreamChannel fed by the session frame
            // listener. Only the offering side creates the "desktop" data channel here, with
            // default settings. On the receiving side, this method sets no data channel on the
            // tile channel.
            if (connectionType == 4) {
                videoCallPeer.tileChannel = new TileStreamChannel(videoCallPeer, session.frameListener);
                // outgoing channel
                if (isOffer) {
                    DataChannel.Init dataChannelInit = new DataChannel.Init();
                    DataChannel datachannel = peerConnection.createDataChannel("desktop", dataChannelInit);
                    videoCallPeer.tileChannel.setDataChannel(datachannel);
                }
            }

            if (isOffer) {
                // The observer gets 0 here, while case 11 passes 1 after applying a remote offer.
                // The receiving side creates nothing until case 11 runs for this peer.
                peerConnection.createOffer(
                        new CreateDescriptionObserver(videoCallPeer, 0),
                        new MediaConstraints());
            }
            break;
        }
        // The peer id selects one of three cleanups: the local camera stream, the local screen
        // stream, or a registered remote peer. The local stream is torn down only while
        // localStreamCreated is set. With a camera, it stops capture, drops the capturer and video
        // track and unlocks device 2. Camera or not, it drops the audio track and unlocks device
        // 1.
        case 5:
            if (peerId == session.localPeerId) {
                session.localPeerId = -1;
                if (session.localStreamCreated) {
                    session.localStreamCreated = false;
                    if (session.hasCamera) {
                        session.stopCapture();
                        session.cameraCapturer = null;
                        session.videoTrack = null;
                        MultimediaToolsImpl.NativeUnlockDevices(2);
                    }
                    session.audioTrack = null;
                    MultimediaToolsImpl.NativeUnlockDevices(1);
                }
            } else if (peerId == session.screenPeerId) {
                session.screenPeerId = -1;
                ScreenCaptureState screenCapture = session.screenCapture;
                if (screenCapture != null) {
                    if (screenCapture.capturer != null) {
                        // A RuntimeException from stopping or disposing is printed and leaves
                        // capturer set, while the listener and track cleanup after it still runs.
                        try {
                            screenCapture.capturer.stopCapture();
                            screenCapture.capturer.dispose();
                            screenCapture.capturer = null;
                        } catch (RuntimeException e) {
                            e.printStackTrace();
                        }
                    }
                    screenCapture.removeListener(session);
                    screenCapture.removeListener(session.frameListener);
                    session.screenTrack = null;
                    screenCapture.removeListener(session.screenSourceCapturer);
                    session.screenSourceCapturer = null;
                }
            } else {
                // A remote peer is closed and removed only if it is registered; an unknown id
                // reaches the shared cleanup below without error.
                CallPeer child = (CallPeer) session.peers.get(peerId);
                if (child != null) {
                    ((VideoCallPeer) child).close();
                    session.peers.remove(peerId);
                }
            }
            ((SparseArray) CertChainValidator.getInstance().pathValidator).remove(peerId);
            ((SparseArray) CertChainValidator.getInstance().factory).remove(peerId);
            // Runs for all three branches and for unknown ids alike, after the id's entries were
            // dropped from both CertChainValidator arrays.
            session.notifyStreamClosed(peerId);
            break;
        // In this class, a tile channel is created only by case 3/4 for connection type 4. The
        // FrameSizeTask gets the channel's pending header and its sessionId, and it runs on
        // ThreadPools.executor rather than on the thread that called sendMessage.
        case 6: {
            CallPeer child = (CallPeer) session.peers.get(peerId);
            if (child != null) {
                TileStreamChannel ch = ((VideoCallPeer) child).tileChannel;
                if (ch != null) {
                    ThreadPools.executor.execute(new FrameSizeTask(ch, ch.pendingHeader, ch.pendingHeader.sessionId));
                }
            }
            break;
        }
        // Mirrors case 6: a StopStreamTask carrying the channel's originX is queued on the same
        // executor. A peer without a tile channel, or an unknown id, is ignored.
        case 7: {
            CallPeer child = (CallPeer) session.peers.get(peerId);
            if (child != null) {
                TileStreamChannel ch = ((VideoCallPeer) child).tileChannel;
                if (ch != null) {
                    ThreadPools.executor.execute(new StopStreamTask(ch, ch.originX));
                }
            }
            break;
        }
        // Launches the system screen capture consent intent through App with request code 9000,
        // then reads App.pendingResultCode as soon as that call returns. Only RESULT_OK leads on
        // to building the capturer; any other result ends the case without posting a reply.
        case 8: {
            ScreenCaptureState screenCapture = session.screenCapture;
            Intent captureIntent = ((MediaProjectionManager) App.sActivity.getApplication().
                    getSystemService(Context.MEDIA_PROJECTION_SERVICE)).createScreenCaptureIntent();
            App.startActivityInternal(captureIntent, true, 9000);
            
            if (App.pendingResultCode == Activity.RESULT_OK) {
                screenCapture.capturer = new ScreenCapturerAndroid(
                        App.pendingResultIntent, new MediaProjectionCallback());
                // The helper runs on a thread named "CaptureThread" over the EGL context held in
                // CertChainValidator.trustAnchors, the same object that case 16 releases. A
                // LegacyFlashlightController pointing at the screen capture state is passed as the
                // capturer observer.
                SurfaceTextureHelper surfaceTextureHelper = SurfaceTextureHelper.create(
                        "CaptureThread", ((EglBase) CertChainValidator.getInstance().trustAnchors).getEglBaseContext());
                LegacyFlashlightController observer = new LegacyFlashlightController();
                observer.camera = screenCapture;
                screenCapture.capturer.initialize(surfaceTextureHelper, App.sActivity.getApplicationContext(),
                        observer);
                // The size comes from the default display's metrics and is swapped when the
                // display is rotated 90 or 270 degrees. For example, metrics of 2340x1080 under
                // ROTATION_90 are stored as 1080x2340. Capture then starts at that size with a
                // frame rate argument of 0.
                DisplayMetrics dm = new DisplayMetrics();
                Display defaultDisplay = App.sActivity.getWindowManager().getDefaultDisplay();
                defaultDisplay.getMetrics(dm);
                int width = dm.widthPixels;
                int height = dm.heightPixels;
                int rotation = defaultDisplay.getRotation();
                // Swap width and height based on the orientation.
                if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
                    int buffer = width;
                    width = height;
                    height = buffer;
                }
                // Kept so that case 18 can swap the dimensions again when the rotation changes;
                // case 9 clears it to end that tracking.
                screenCapture.screenSize = new Size(width, height);
                screenCapture.capturer.startCapture(screenCapture.screenSize.width, screenCapture.screenSize.height, 0);
            }
            break;
        }
        case 9: {
            ScreenCaptureState screenCapture = session.screenCapture;
            // Stopping only disposes the capturer and forgets the screen size, so the tick no
            // longer follows rotation. Listeners and the screen track stay until the screen
            // stream is closed through case 5.
            if (screenCapture.capturer != null) {
                // If stopping throws, the exception is printed, and both capturer and screenSize
                // keep their values, so case 18 still tracks rotation.
                try {
                    screenCapture.capturer.stopCapture();
                    screenCapture.capturer.dispose();
                    screenCapture.capturer = null;
                    screenCapture.screenSize = null;
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
            break;
        }
        // The audio and video flags mean muted, so each track is enabled only when its flag is
        // false. For the camera, muting video also stops capture and sets blankFramesLeft to 2.
        // One blank frame is sent now, and case 18 sends more while the count stays above zero.
        // Unmuting restarts capture on the last device unless that code is 1, with blankFramesLeft
        // set to -1 so case 18 sends none. For the screen stream, only the screen track is toggled
        // and the audio flag has no effect.
        case 10:
            if (peerId == session.localPeerId) {
                if (session.audioTrack != null)
                    session.audioTrack.setEnabled(!audio);
                if (session.hasCamera) {
                    session.videoTrack.setEnabled(!video);
                    if (video) {
                        session.stopCapture();
                        session.blankFramesLeft = 2;
                        session.sendBlankFrame();
                    } else {
                        if (session.captureDevice != 1) {
                            session.blankFramesLeft = -1;
                            session.startCapture(session.captureDevice);
                        }
                    }
                }
            } else if (peerId == session.screenPeerId) {
                if (session.screenTrack != null) {
                    session.screenTrack.setEnabled(!video);
                }
            }
            // The type 28 reply echoing both flags is posted for any peer id, including one that
            // matched neither local stream.
            CallCommand callCommand = new CallCommand();
            callCommand.type = 28;
            callCommand.peerId = peerId;
            callCommand.audio = audio;
            callCommand.video = video;
            session.postMessage(callCommand);
            break;
        // For a registered peer, the remote offer is applied and an answer is requested straight
        // after, through an observer created with 1. If case 3 or 4 has not yet registered a peer
        // under this id, the offer is dropped.
        case 11: {
            CallPeer child = (CallPeer) session.peers.get(peerId);
            if (child != null) {
                SessionDescription offerSessionDescription = new SessionDescription(SessionDescription.Type.OFFER, sdp);
                ((VideoCallPeer) child).peerConnection.setRemoteDescription(new SdpObserverBase(15),
                        offerSessionDescription);
                ((VideoCallPeer) child).peerConnection.createAnswer(
                        new CreateDescriptionObserver(((VideoCallPeer) child), 1),
                        new MediaConstraints());
            }
            break;
        }
        case 12: {
            CallPeer child = (CallPeer) session.peers.get(peerId);
            if (child != null) {
                // Applies the remote answer to the peer that created the offer; both SDP cases use
                // SdpObserverBase(15) as the observer for setRemoteDescription.
                SessionDescription answerSessionDescription = new SessionDescription(
                        SessionDescription.Type.ANSWER, sdp);
                ((VideoCallPeer) child).peerConnection.setRemoteDescription(
                        new SdpObserverBase(15),
                        answerSessionDescription);
            }
            break;
        }
        case 13: {
            CallPeer child = (CallPeer) session.peers.get(peerId);
            if (child != null) {
                // The candidate string travels in the "sdp" field, and sdpMLineIndex is 0 when the
                // message omits it.
                IceCandidate iceCandidate = new IceCandidate(sdpMid, sdpMLineIndex, sdp);
                ((VideoCallPeer) child).peerConnection.addIceCandidate(iceCandidate);
            }
            break;
        }
        case 14: {
            CallPeer child = (CallPeer) session.peers.get(peerId);
            if (child != null) {
                VideoCallPeer ch = (VideoCallPeer) child;
                // Width, height and the frameRate value (held in rotation) must all be nonzero;
                // for example, 640x480 with frameRate 0 is ignored. The peer keeps a reference to
                // this message's own VideoBounds object, which sendMessage creates fresh on each
                // call.
                if (bounds.x != 0 && bounds.y != 0 && bounds.rotation != 0) {
                    ch.mediaInfo = bounds;
                }
            }
            break;
        }
        case 15: {
            CallPeer child = (CallPeer) session.peers.get(peerId);
            if (child != null) {
                VideoCallPeer ch = (VideoCallPeer) child;
                // Both codes are overwritten together, and applyVideoProfiles runs only after both
                // are stored.
                ch.inVideoProfile = inVideoProfile;
                ch.outVideoProfile = outVideoProfile;
                ch.applyVideoProfiles();
            }
            break;
        }
        // Empties both CertChainValidator SparseArrays, releases the EGL base and nulls it, closes
        // every registered peer and clears the map, then posts a type 34 command. Case 1 writes to
        // pathValidator and case 8 reads trustAnchors, so both depend on these shared objects.
        case 16: {
            CertChainValidator cert = CertChainValidator.getInstance();
            ((SparseArray) cert.pathValidator).clear();
            ((SparseArray) cert.factory).clear();
            ((EglBase) cert.trustAnchors).release();
            cert.trustAnchors = null;
            // Peers are visited by index through keyAt, and the map is cleared only after every
            // peer has been closed.
            for (int i = 0; i < session.peers.size(); i++) {
                ((VideoCallPeer) (VideoCallPeer) session.peers.get(session.peers.keyAt(i))).close();
            }
            session.peers.clear();
            CallCommand command = new CallCommand();
            command.type = 34;
            session.postMessage(command);
            break;
        }
        // Capture restarts only when a camera exists and the requested kind differs. For example,
        // switching from 2 (front) with "backCamera" gives kind 3, a stop and then
        // startCapture(3). Asking for the current device, or any request without a camera, only
        // makes the session report its device.
        case 17:
            if (session.hasCamera && session.captureDevice != captureDeviceKind) {
                session.stopCapture();
                session.startCapture(captureDeviceKind);
            } else {
                session.reportCaptureDevice();
            }
            break;
        // Requests stats from every registered peer, each with its own StatsCollector. It then
        // follows screen rotation and keeps sending blank frames for a muted camera.
        case 18:
            for (int i = 0; i < session.peers.size(); i++) {
                VideoCallPeer peer =
                        (VideoCallPeer) (VideoCallPeer) session.peers.get(session.peers.keyAt(i));
                peer.peerConnection.getStats(new StatsCollector(peer));
            }
            ScreenCaptureState screenCapture = session.screenCapture;
            if (screenCapture != null) {
                // A null screenSize means no capturer is running. Resetting rotation to -1, a
                // value no Surface rotation constant takes, makes the first tick after case 8
                // always apply the capture format.
                if (screenCapture.screenSize == null) {
                    screenCapture.rotation = -1;
                } else {
                    int rotation = App.sActivity.getWindowManager().
                            getDefaultDisplay().getRotation();
                    // On a change, the stored size is swapped for 90 or 270 degrees and capture
                    // switches to it at 30 frames per second. For example, a stored 1080x2340
                    // under ROTATION_270 becomes 2340x1080, while under ROTATION_180 it stays
                    // 1080x2340.
                    if (screenCapture.rotation != rotation) {
                        screenCapture.rotation = rotation;
                        int width = screenCapture.screenSize.width;
                        int height = screenCapture.screenSize.height;
                        if (rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) {
                            int buffer = width;
                            width = height;
                            height = buffer;
                        }
                        screenCapture.capturer.changeCaptureFormat(width, height, 30);
                    }
                }
            }
            if (session.hasCamera && session.videoTrack != null) {
                // While the camera track is disabled and blank frames remain, one more is sent on
                // each tick.
                if (!session.videoTrack.enabled() && session.blankFramesLeft > 0) {
                    session.sendBlankFrame();
                }
            }
            break;
        default:
            break;
        }
    }
    // </editor-fold>

    // <editor-fold defaultstate="collapsed" desc="Message serialization">
    public String receiveMessage() {
        // Blocks until a command is available. The queue is polled under its own lock; when it is
        // empty, the thread waits on session.messageSignal and then checks again, so a wakeup
        // without a message just loops. An interrupt is printed and the wait resumes, so the
        // method returns only with a dequeued command.
        CallCommand command;
        // wait until the call manager has queued a message
        while (true) {
            synchronized (session.messages) {
                if (!session.messages.isEmpty()) {
                    command = (CallCommand) session.messages.poll();
                    break;
                }
            }
            try {
                session.messageSignal.acquire();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // A type entry that matches no case leaves this object empty, and "{}" is returned.
        JSONObject pack = new JSONObject();
        try {
            // The command type goes through the same EnumIndexMaps.messageTypes table that
            // processMessage uses, so these case numbers are table entries. The type 20, 21, 28
            // and 34 commands posted by processMessage are named through this lookup.
            switch (EnumIndexMaps.messageTypes[EnumValues.ordinal(command.type)]) {
                case 19: {
                    pack.put("type", "onSDPOffer");
                    pack.put("peerId", command.peerId);
                    pack.put("sdp", command.sdp);
                    break;
                }
                case 20: {
                    pack.put("type", "onSDPAnswer");
                    pack.put("peerId", command.peerId);
                    pack.put("sdp", command.sdp);
                    break;
                }
                case 21: {
                    pack.put("type", "onIceCandidate");
                    pack.put("peerId", command.peerId);
                    pack.put("sdp", command.sdp);
                    pack.put("sdpMid", command.sdpMid);
                    pack.put("sdpMLineIndex", command.sdpMLineIndex);
                    break;
                }
                case 22: {
                    pack.put("type", "onNewMediaStream");
                    pack.put("peerId", command.peerId);
                    break;
                }
                case 23: {
                    pack.put("type", "onChangeMediaStream");
                    pack.put("peerId", command.peerId);
                    pack.put("videoTrack", command.videoTrack);
                    // Both statuses go through statusName, so an unmatched value appears as
                    // "notFound".
                    pack.put("micStatus", statusName(command.micStatus));
                    pack.put("webcamStatus", statusName(command.webcamStatus));
                    pack.put("width", command.bounds.x);
                    pack.put("height", command.bounds.y);
                    break;
                }
                case 24: {
                    pack.put("type", "onCloseMediaStream");
                    pack.put("peerId", command.peerId);
                    break;
                }
                case 25: {
                    pack.put("type", "onMediaStreamFailure");
                    pack.put("peerId", command.peerId);
                    break;
                }
                case 26: {
                    pack.put("type", "onLocalScreenSharing");
                    pack.put("peerId", command.peerId);
                    pack.put("enabled", command.screenSharing);
                    break;
                }
                case 27: {
                    pack.put("type", "onRemoteScreenSharing");
                    pack.put("peerId", command.peerId);
                    pack.put("enabled", command.screenSharing);
                    break;
                }
                case 28: {
                    pack.put("type", "onOpenScreen");
                    pack.put("peerId", command.peerId);
                    pack.put("videoTrack", command.videoTrack);
                    pack.put("width", command.bounds.x);
                    pack.put("height", command.bounds.y);
                    pack.put("dpi", command.dpi);
                    break;
                }
                case 29: {
                    pack.put("type", "onCloseScreen");
                    pack.put("peerId", command.peerId);
                    break;
                }
                case 30: {
                    pack.put("type", "onMute");
                    pack.put("peerId", command.peerId);
                    pack.put("video", command.video);
                    pack.put("audio", command.audio);
                    break;
                }
                case 31: {
                    pack.put("type", "onMediaInfoChanged");
                    pack.put("peerId", command.peerId);
                    pack.put("width", command.bounds.x);
                    pack.put("height", command.bounds.y);
                    // frameRate is read back from bounds.rotation and defaultProfile from
                    // bounds.mirrored, the same mapping that sendMessage applies when parsing.
                    pack.put("frameRate", command.bounds.rotation);
                    pack.put("defaultProfile", command.bounds.mirrored);
                    break;
                }
                case 32: {
                    pack.put("type", "onVideoQualityChanged");
                    pack.put("peerId", command.peerId);
                    // Quality passes through its own EnumIndexMaps table. An entry other than 1, 2
                    // or 3 omits "quality", while "stalled" is still written.
                    switch (EnumIndexMaps.qualityLevels[EnumValues.ordinal(command.videoQuality.level)]) {
                        case 1: {
                            pack.put("quality", "good");
                            break;
                        }
                        case 2: {
                            pack.put("quality", "average");
                            break;
                        }
                        case 3: {
                            pack.put("quality", "bad");
                            break;
                        }
                    }
                    pack.put("stalled", command.videoQuality.stalled);
                    break;
                }
                case 33: {
                    pack.put("type", "onShutdown");
                    break;
                }
                case 34: {
                    pack.put("type", "onChangeCaptureDevice");
                    pack.put("peerId", command.peerId);
                    // Likewise, an unmatched capture device entry leaves "captureDevice" out of
                    // the message, while "type" and "peerId" are still sent.
                    switch (EnumIndexMaps.captureDevices[EnumValues.ordinal(command.captureDevice)]) {
                        case 1: {
                            pack.put("captureDevice", "frontCamera");
                            break;
                        }
                        case 2: {
                            pack.put("captureDevice", "backCamera");
                            break;
                        }
                        case 3: {
                            pack.put("captureDevice", "none");
                            break;
                        }
                    }
                    break;
                }
                case 35: {
                    pack.put("type", "onPeerTalking");
                    pack.put("peerId", command.peerId);
                    pack.put("isTalking", command.talking);
                    break;
                }
            }
        } catch (JSONException e) {
            // On a JSONException, the stack trace is printed and the keys put so far are still
            // returned as the message.
            e.printStackTrace();
        }

        String message = pack.toString();
        return message;
    }
    // </editor-fold>
}
