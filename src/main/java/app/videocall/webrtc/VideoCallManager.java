/*
 * Owns the WebRTC factory, the local audio and video, and camera capture for a call, and turns
 * events into CallCommand messages on a shared queue. Peers, observers and capture callbacks
 * report through it. Each report builds a CallCommand with a type code and calls postMessage,
 * which appends to messages under that list's lock and releases one messageSignal permit.
 * createLocalStream has to run before startCapture or sendBlankFrame, because both use
 * videoSource. sendBlankFrame also needs captureSize, which startCapture sets.
 */
package app.videocall.webrtc;

import android.Manifest;
import android.os.Build;
import android.util.SparseArray;

import com.e1c.mobile.App;
import com.e1c.mobile.AudioDeviceManager;
import com.e1c.mobile.BooleanFlagConsumer;
import com.e1c.mobile.ChannelRegistry;
import com.e1c.mobile.FrameSink;
import com.e1c.mobile.CertChainValidator;
import com.e1c.mobile.MultimediaToolsImpl;
import com.e1c.mobile.ScreenCaptureState;
import com.e1c.mobile.SignalLatch;
import com.e1c.mobile.SystemServiceHelper;
import com.e1c.mobile.Utils;
import com.e1c.mobile.VideoSourceCapturer;
import com.e1c.mobile.videocalls.CallService;

import java.util.LinkedList;
import java.util.concurrent.Semaphore;

import org.webrtc.AudioTrack;
import org.webrtc.Camera1Enumerator;
import org.webrtc.CameraVideoCapturer;
import org.webrtc.DefaultVideoDecoderFactory;
import org.webrtc.DefaultVideoEncoderFactory;
import org.webrtc.EglBase;
import org.webrtc.JavaI420Buffer;
import org.webrtc.MediaConstraints;
import org.webrtc.MediaStream;
import org.webrtc.PeerConnectionFactory;
import org.webrtc.Size;
import org.webrtc.SurfaceTextureHelper;
import org.webrtc.VideoFrame;
import org.webrtc.VideoSource;
import org.webrtc.VideoTrack;

public final class VideoCallManager implements PeerEventSink, FrameSink {
    /**
     * Built in the constructor with rotation -1; nothing else in this class reads it.
     */
    public final ScreenCaptureState screenCapture;
    /**
     * Set to 30 by startCapture and used for both the capturer and the source's output format.
     */
    public int frameRate;
    /**
     * Set to 720 by 720 by startCapture; sendBlankFrame sizes its buffer from it and needs it to
     * be non-null.
     */
    public Size captureSize;
    public AudioTrack audioTrack;
    public VideoTrack screenTrack;
    /**
     * Non-null only between a successful startCapture and the next stopCapture.
     */
    public CameraVideoCapturer cameraCapturer;
    public VideoSourceCapturer screenSourceCapturer;
    /**
     * Created by createLocalStream only when the second device lock succeeds; startCapture and
     * sendBlankFrame dereference it.
     */
    public VideoSource videoSource;
    public VideoTrack videoTrack;
    public final ChannelRegistry frameListener;
    public final SparseArray peers;
    /**
     * Starts with one permit, and postMessage adds one for each queued message.
     */
    public final Semaphore messageSignal;
    /**
     * Queue of CallCommand objects; postMessage appends to it while holding this list's monitor.
     */
    public final LinkedList messages;
    /**
     * Set on the first createLocalStream call, whatever the outcome, so the setup runs at most
     * once per manager.
     */
    public boolean localStreamCreated;
    /**
     * Result of the second device lock; when false, videoSource and videoTrack stay null.
     */
    public boolean hasCamera;
    /**
     * -1 until assigned. While it is -1, reportCaptureDevice posts nothing, but start and stop
     * still post with peerId -1.
     */
    public int localPeerId;
    public int screenPeerId;
    /**
     * Starts at 1. startCapture sets it to the facing it opened, 2 or 3, and puts it back to 1
     * when no camera matches.
     */
    public int captureDevice;
    /**
     * True only after startCapture has started a capturer, and false again after stopCapture.
     */
    public boolean capturing;
    /**
     * Starts at -1; each sendBlankFrame call lowers it by one.
     */
    public int blankFramesLeft;
    public final PeerConnectionFactory factory;
    /**
     * Shared EGL context taken from the singleton's trustAnchors field; the encoder and decoder
     * factories and each capture thread's SurfaceTextureHelper use it.
     */
    public final EglBase eglBase;

    public VideoCallManager() {
        this.peers = new SparseArray();
        this.messageSignal = new Semaphore(1);
        this.messages = new LinkedList();
        this.localStreamCreated = false;
        this.hasCamera = false;
        this.localPeerId = -1;
        this.screenPeerId = -1;
        this.captureDevice = 1;
        this.capturing = false;
        this.blankFramesLeft = -1;
        this.audioTrack = null;
        this.videoTrack = null;
        this.eglBase = (EglBase) CertChainValidator.getInstance().trustAnchors;
        // PeerConnectionFactory.initialize must run before the factory is built below, and it uses
        // the application context rather than the activity.
        PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(App.sActivity.getApplicationContext()).createInitializationOptions());
        // Encoders share the EGL context for hardware encoding; the two true flags enable the
        // Intel VP8 encoder and H.264 high profile.
        DefaultVideoEncoderFactory defaultVideoEncoderFactory = new DefaultVideoEncoderFactory(this.eglBase.getEglBaseContext(), true, true);
        DefaultVideoDecoderFactory defaultVideoDecoderFactory = new DefaultVideoDecoderFactory(this.eglBase.getEglBaseContext());
        this.factory = PeerConnectionFactory.builder().setOptions(new PeerConnectionFactory.Options()).setVideoEncoderFactory(defaultVideoEncoderFactory).setVideoDecoderFactory(defaultVideoDecoderFactory).createPeerConnectionFactory();
        ScreenCaptureState screenCaptureState = new ScreenCaptureState(1);
        screenCaptureState.rotation = -1;
        this.screenCapture = screenCaptureState;
        this.frameListener = new ChannelRegistry();
    }

    @Override
    public final void onFrame(VideoFrame videoFrame) {
    }

    @Override
    public final void start() {
        CallCommand callCommand = new CallCommand();
        callCommand.type = 24;
        callCommand.peerId = this.localPeerId;
        callCommand.screenSharing = false;
        postMessage(callCommand);
    }

    @Override
    public final void stop() {
        CallCommand callCommand = new CallCommand();
        callCommand.type = 24;
        callCommand.peerId = this.localPeerId;
        callCommand.screenSharing = true;
        postMessage(callCommand);
    }

    /**
     * Posts type 21 describing a peer's remote stream. The first video track is stored in the
     * shared SparseArray under the peer id, the peer id is also used as videoTrack, and width and
     * height go into bounds.x and bounds.y. Example: a stream with one video track and no audio
     * gives webcamStatus 5, micStatus 2 and videoTrack equal to peerId. mediaStream and its
     * audioTracks list must not be null.
     */
    public final void onRemoteStreamAdded(int peerId, MediaStream mediaStream, int width, int height) {
        CallCommand callCommand = new CallCommand();
        callCommand.type = 21;
        callCommand.peerId = peerId;
        // With no video track, only webcam status 2 is set; the bounds and video track keep
        // their defaults.
        if (mediaStream.videoTracks != null && mediaStream.videoTracks.size() > 0) {
            callCommand.videoTrack = peerId;
            VideoTrack videoTrack = mediaStream.videoTracks.get(0);
            ((SparseArray) CertChainValidator.getInstance().pathValidator).put(peerId, videoTrack);
            callCommand.webcamStatus = 5;
            VideoBounds videoBounds = callCommand.bounds;
            videoBounds.x = width;
            videoBounds.y = height;
        } else {
            callCommand.webcamStatus = 2;
        }
        // The microphone is 5 (acquired) when the stream has audio, 2 (not found) when it has
        // none, as for the camera.
        callCommand.micStatus = mediaStream.audioTracks.size() > 0 ? 5 : 2;
        postMessage(callCommand);
    }

    /**
     * Opens a Camera1 capturer for the facing given, 2 or 3, and feeds it into videoSource. When
     * no device matches, the method reports captureDevice 1 and leaves capturing false.
     */
    public final void startCapture(int facing) {
        // Does nothing when already capturing with the same facing; a different facing stops the
        // capturer and starts a new one.
        if (!this.capturing || facing != this.captureDevice) {
            // Releases any running capturer first; it does nothing when not capturing.
            stopCapture();
            // Capture is fixed at 720 by 720 and 30 frames per second.
            this.captureSize = new Size(720, 720);
            this.frameRate = 30;
            SurfaceTextureHelper surfaceTextureHelper = SurfaceTextureHelper.create("CaptureThread", this.eglBase.getEglBaseContext());
            // The false argument selects byte-buffer capture instead of texture capture.
            Camera1Enumerator camera1Enumerator = new Camera1Enumerator(false);
            String[] deviceNames = camera1Enumerator.getDeviceNames();
            int length = deviceNames.length;
            int index = 0;
            CameraVideoCapturer cameraVideoCapturer = null;
            // 2 selects the front camera, 3 the back camera
            while (true) {
                if (index >= length) {
                    break;
                }
                // Example: devices [back, front] with facing 2. Index 0 is back only, so the test
                // sends index to 1. Index 1 is front and facing is 2, so a capturer is created for
                // it.
                String deviceName = deviceNames[index];
                boolean isFrontFacing = camera1Enumerator.isFrontFacing(deviceName);
                boolean isBackFacing = camera1Enumerator.isBackFacing(deviceName);
                // Takes the first device that matches the asked facing; any other value of facing
                // matches no device.
                if ((!isFrontFacing || facing != 2) && (!isBackFacing || facing != 3)) {
                    index++;
                } else {
                    // FirstFrameListener calls reportCaptureDevice when this capturer yields its
                    // first frame.
                    cameraVideoCapturer = camera1Enumerator.createCapturer(deviceName, new FirstFrameListener(this));
                    break;
                }
            }
            this.cameraCapturer = cameraVideoCapturer;
            if (cameraVideoCapturer != null) {
                // Needs videoSource; it is null unless createLocalStream's second device lock
                // succeeded, and then this line throws NullPointerException.
                cameraVideoCapturer.initialize(surfaceTextureHelper, App.sActivity.getApplicationContext(), this.videoSource.getCapturerObserver());
                this.cameraCapturer.startCapture(this.captureSize.width, this.captureSize.height, this.frameRate);
                // Asks the source to scale and drop frames so its output matches the capture size
                // and rate.
                this.videoSource.adaptOutputFormat(this.captureSize.width, this.captureSize.height, this.frameRate);
                this.captureDevice = facing;
                this.capturing = true;
                return;
            }
            // With no matching camera, capturing stays false after the stopCapture above, and the
            // fallback value 1 is reported at once.
            this.captureDevice = 1;
            reportCaptureDevice();
        }
    }

    public final void postMessage(CallCommand callCommand) {
        // The add and the release happen together under the list's monitor, so each message put in
        // is matched by exactly one added permit.
        synchronized (this.messages) {
            this.messages.add(callCommand);
            this.messageSignal.release();
        }
    }

    /**
     * Sets up local media once. If NativeTryLockDevices(1, 1) succeeds, it creates an audio track
     * with voice-processing constraints and, when the second lock succeeds, a video source and
     * track. On API 31 and above it may then ask for the Bluetooth connect permission, waiting for
     * the answer. When that is allowed and a CallService instance exists, it starts Bluetooth
     * audio routing. If the first lock fails, nothing is created and later calls return at once.
     */
    public final void createLocalStream() {
        boolean bluetoothAllowed = true;
        // Runs only on the first call; localStreamCreated is set even when the device lock fails.
        if (!this.localStreamCreated) {
            this.localStreamCreated = true;
            if (MultimediaToolsImpl.NativeTryLockDevices(1, 1)) {
                MediaConstraints mediaConstraints = new MediaConstraints();
                // These are optional constraints, so the audio source applies them where supported
                // and ignores the rest.
                mediaConstraints.optional.add(new MediaConstraints.KeyValuePair("googEchoCancellation", "true"));
                mediaConstraints.optional.add(new MediaConstraints.KeyValuePair("googAutoGainControl", "true"));
                mediaConstraints.optional.add(new MediaConstraints.KeyValuePair("googHighpassFilter", "true"));
                mediaConstraints.optional.add(new MediaConstraints.KeyValuePair("googNoiseSuppression", "true"));
                mediaConstraints.optional.add(new MediaConstraints.KeyValuePair("googNoiseSuppression2", "true"));
                mediaConstraints.optional.add(new MediaConstraints.KeyValuePair("googEchoCancellation2", "true"));
                mediaConstraints.optional.add(new MediaConstraints.KeyValuePair("googAutoGainControl2", "true"));
                PeerConnectionFactory peerConnectionFactory = this.factory;
                this.audioTrack = peerConnectionFactory.createAudioTrack("audio", peerConnectionFactory.createAudioSource(mediaConstraints));
                // When this second lock fails, the call continues with audio only and videoSource
                // stays null.
                this.hasCamera = MultimediaToolsImpl.NativeTryLockDevices(2, 1);
                if (this.hasCamera) {
                    this.videoSource = peerConnectionFactory.createVideoSource(false);
                    this.videoTrack = peerConnectionFactory.createVideoTrack("video", this.videoSource);
                }
                if (Build.VERSION.SDK_INT >= 31) {
                    String[] permissions = {Manifest.permission.BLUETOOTH_CONNECT};
                    String message = Utils.NativeLoadString("IDS_PERMISSION_REQUEST_BLUETOOTH_CONNECT");
                    // One-element array so that BooleanFlagConsumer can write the answer back; it
                    // starts true.
                    boolean[] granted = {true};
                    SignalLatch signalLatch = new SignalLatch();
                    synchronized (signalLatch) {
                        signalLatch.signaled = true;
                    }
                    // wait for the user's answer when the request was not settled at once
                    if (!App.requestPermissions(0L, permissions, message, 12360, false, new BooleanFlagConsumer(granted, signalLatch))) {
                        signalLatch.await();
                        bluetoothAllowed = granted[0];
                    }
                }
                // bluetoothAllowed is false only when the request was not settled at once and
                // granted[0] came back false.
                if (bluetoothAllowed && CallService.instance != null) {
                    AudioDeviceManager audioRouter = CallService.instance.audioRouter;
                    // Routing starts only when the router reports Bluetooth available and, from
                    // API 31, the permission helper returns 0.
                    if (audioRouter.bluetoothAvailable && (Build.VERSION.SDK_INT < 31 || SystemServiceHelper.checkBluetoothPermission(App.sActivity) == 0)) {
                        audioRouter.bluetoothManager.start();
                        audioRouter.updateAudioDevice();
                    }
                }
            }
        }
    }

    /**
     * Posts type 35 with the current captureDevice for the local peer.
     */
    public final void reportCaptureDevice() {
        if (this.localPeerId != -1) {
            CallCommand callCommand = new CallCommand();
            callCommand.type = 35;
            callCommand.peerId = this.localPeerId;
            callCommand.captureDevice = this.captureDevice;
            postMessage(callCommand);
        }
    }

    /**
     * Removes the peer's remote video track, stored by onRemoteStreamAdded, and its source, stored
     * by attachSource, from the two shared SparseArrays, then posts type 22.
     */
    public final void notifyStreamClosed(int peerId) {
        CallCommand callCommand = new CallCommand();
        callCommand.type = 22;
        callCommand.peerId = peerId;
        ((SparseArray) CertChainValidator.getInstance().pathValidator).remove(peerId);
        ((SparseArray) CertChainValidator.getInstance().factory).remove(peerId);
        postMessage(callCommand);
    }

    /**
     * Pushes one frame straight into the video source's capturer observer without going through
     * the camera. The buffer has captureSize dimensions, rotation 0 and timestamp 0, and the frame
     * is released here after the observer has received it. Example: with blankFramesLeft at 3,
     * three calls bring it to 0.
     */
    public final void sendBlankFrame() {
        VideoFrame videoFrame = new VideoFrame(JavaI420Buffer.allocate(this.captureSize.width, this.captureSize.height), 0, 0L);
        this.videoSource.getCapturerObserver().onFrameCaptured(videoFrame);
        videoFrame.release();
        this.blankFramesLeft--;
    }

    /**
     * Does nothing unless capturing, so a second call has no effect.
     */
    public final void stopCapture() {
        if (this.capturing) {
            try {
                this.cameraCapturer.stopCapture();
                this.cameraCapturer.dispose();
                this.cameraCapturer = null;
            } catch (InterruptedException e) {
            }
            this.capturing = false;
        }
    }
}
