package com.e1c.mobile;

import android.content.Context;
import android.graphics.ImageFormat;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.CamcorderProfile;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;
import android.util.Size;
import android.view.Gravity;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * The Camera2 back end. The camera is picked by its facing (cameraId holds the facing, as in
 * CameraOldImpl); pictures come through a JPEG ImageReader and go through the same review and save
 * as the legacy back end's.
 */
@SuppressWarnings("deprecation")
public class CameraNewImpl extends CameraOldImpl implements ImageReader.OnImageAvailableListener, SurfaceHolder.Callback {
    /**
     * Camera, session and reader callbacks all run on the main thread through this handler.
     */
    public final Handler handler = new Handler(Looper.getMainLooper());
    public CameraDevice device;
    public CameraCaptureSession session;
    public ImageReader reader;
    public SurfaceView surfaceView;
    public Surface recorderSurface;
    public MediaRecorder recorder;

    public static CameraManager getManager() {
        return (CameraManager) App.sActivity.getSystemService(Context.CAMERA_SERVICE);
    }

    /**
     * True when some camera is more than a legacy one behind the Camera2 API.
     */
    public static boolean isCamera2ApiSupported() {
        try {
            CameraManager manager = getManager();
            for (String id : manager.getCameraIdList()) {
                Integer level = manager.getCameraCharacteristics(id).get(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL);
                // A null level counts as unsupported; one camera above legacy is enough.
                if (level != null && level != CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL_LEGACY)
                    return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The id of the first camera with the facing of a CameraOldImpl camera id, or null.
     */
    public static String findCamera(int facingId) {
        // Every id other than front is taken as back.
        int lensFacing = facingId == Camera.CameraInfo.CAMERA_FACING_FRONT
                ? CameraCharacteristics.LENS_FACING_FRONT : CameraCharacteristics.LENS_FACING_BACK;
        try {
            CameraManager manager = getManager();
            for (String id : manager.getCameraIdList()) {
                Integer facing = manager.getCameraCharacteristics(id).get(CameraCharacteristics.LENS_FACING);
                if (facing != null && facing == lensFacing)
                    return id;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static Size[] getPictureSizes(String id) throws CameraAccessException {
        StreamConfigurationMap map = getManager().getCameraCharacteristics(id).get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP);
        // Null when the camera lists no stream map; open then falls back to 640x480.
        return map == null ? null : map.getOutputSizes(ImageFormat.JPEG);
    }

    public static int[] getSupportedCameraResolutions(int type) {
        String id = findCamera(findCameraId(type));
        try {
            Size[] sizes = id == null ? null : getPictureSizes(id);
            if (sizes == null)
                return null;
            // Count first, then width and height pairs: 1920x1080 and 640x480 give {2, 1920, 1080,
            // 640, 480}.
            int[] resolutions = new int[sizes.length * 2 + 1];
            resolutions[0] = sizes.length;
            for (int i = 0; i < sizes.length; i++) {
                resolutions[i * 2 + 1] = sizes[i].getWidth();
                resolutions[i * 2 + 2] = sizes[i].getHeight();
            }
            return resolutions;
        } catch (Exception e) {
            return null;
        }
    }

    public static boolean isSpecificDeviceCameraSupported(int type) {
        int facingId = findCameraId(type);
        // A facing of -1 is unsupported outright, with no camera lookup.
        return facingId != -1 && findCamera(facingId) != null;
    }

    public static boolean hasSeveralCameras() {
        try {
            // True only with a front camera and more than one camera id in all.
            return findCamera(Camera.CameraInfo.CAMERA_FACING_FRONT) != null && getManager().getCameraIdList().length > 1;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The requested picture size when offered, else the offered one of the nearest width and of
     * about the same shape, else the largest.
     */
    public Size choosePictureSize(Size[] sizes) {
        // Relies on width and height, the requested size; a zero side means none was requested.
        Size best = null;
        for (Size size : sizes) {
            // With nothing requested, the first loop picks nothing and the largest size wins.
            if (width != 0 && height != 0) {
                if (size.getWidth() == width && size.getHeight() == height)
                    return size;
                // Same shape means the ratios differ by at most 0.1: for 1280x720 (1.78),
                // 1920x1080 passes and 640x480 (1.33) does not.
                boolean sameShape = Math.abs((double) size.getWidth() / size.getHeight() - (double) width / height) <= 0.1;
                // Nearest width among same-shape sizes; on a tie the earlier size stays.
                if (sameShape && (best == null || Math.abs(size.getWidth() - width) < Math.abs(best.getWidth() - width)))
                    best = size;
            }
        }
        if (best != null)
            return best;
        // Largest area, multiplied in long.
        for (Size size : sizes)
            if (best == null || (long) size.getWidth() * size.getHeight() > (long) best.getWidth() * best.getHeight())
                best = size;
        return best;
    }

    @Override
    public void onResume() {
        // Opens only after release cleared the device, so resuming with an open camera does
        // nothing.
        if (device == null)
            open();
    }

    public void open() {
        String id = findCamera(cameraId);
        try {
            // With no camera of that facing, the activity ends with an error.
            if (id == null) {
                activity.finishWithData("Camera opening error.");
                return;
            }
            Size[] sizes = getPictureSizes(id);
            Size size = sizes == null || sizes.length == 0 ? new Size(640, 480) : choosePictureSize(sizes);
            // maxImages 1: the reader holds one picture at a time.
            reader = ImageReader.newInstance(size.getWidth(), size.getHeight(), ImageFormat.JPEG, 1);
            reader.setOnImageAvailableListener(this, handler);
            getManager().openCamera(id, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(CameraDevice camera) {
                    // Preview view first, then the session; the session picks up the preview
                    // surface once it exists.
                    device = camera;
                    addPreview();
                    createSession();
                    if (!previewing) {
                        previewing = true;
                        // Controls are shown on the UI thread, once each time the preview starts.
                        activity.runOnUiThread(new ActivityHolder(4, CameraNewImpl.this));
                    }
                }

                @Override
                public void onDisconnected(CameraDevice camera) {
                    // A disconnect releases everything but keeps the activity; with device null,
                    // onResume opens again.
                    release();
                }

                @Override
                public void onError(CameraDevice camera, int error) {
                    release();
                    activity.finishWithData("Camera opening error.");
                }
            }, handler);
        } catch (Exception e) {
            e.printStackTrace();
            activity.finishWithData(Utils.exceptionToString(e));
        }
    }

    public void addPreview() {
        surfaceView = new SurfaceView(activity);
        surfaceView.getHolder().addCallback(this);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        params.gravity = Gravity.CENTER;
        // Index 0 puts the preview under the container's other children.
        container.addView(surfaceView, 0, params);
    }

    public Surface previewSurface() {
        // Only a valid surface counts; before surfaceCreated there is none, and the session goes
        // without preview.
        Surface surface = surfaceView == null ? null : surfaceView.getHolder().getSurface();
        return surface != null && surface.isValid() ? surface : null;
    }

    /**
     * Opens a session over the picture reader, the preview when its surface exists and the
     * recorder while recording, and keeps the preview (or the recording) running in it.
     */
    public void createSession() {
        if (device == null)
            return;
        // One session at a time: the old one closes before the new targets are set.
        if (session != null) {
            session.close();
            session = null;
        }
        final List<Surface> targets = new ArrayList<>();
        final Surface preview = previewSurface();
        if (preview != null)
            targets.add(preview);
        // The recorder's surface takes the reader's place, so no picture can be taken while
        // recording.
        if (recorderSurface != null)
            targets.add(recorderSurface);
        else
            targets.add(reader.getSurface());
        try {
            device.createCaptureSession(targets, new CameraCaptureSession.StateCallback() {
                @Override
                public void onConfigured(CameraCaptureSession s) {
                    // Released while configuring: the new session is closed at once and not kept.
                    if (device == null) {
                        s.close();
                        return;
                    }
                    session = s;
                    try {
                        // With neither preview nor recorder there is no repeating request; the
                        // reader gets only single captures.
                        if (recorderSurface != null || preview != null) {
                            CaptureRequest.Builder builder = device.createCaptureRequest(recorderSurface != null
                                    ? CameraDevice.TEMPLATE_RECORD : CameraDevice.TEMPLATE_PREVIEW);
                            // The reader is never a repeating target, so it receives only the
                            // still capture.
                            for (Surface target : targets)
                                if (target != reader.getSurface())
                                    builder.addTarget(target);
                            s.setRepeatingRequest(builder.build(), null, handler);
                        }
                        // The recorder starts only once its surface is in a running session,
                        // through CameraOldImpl's startRecording.
                        if (recorderSurface != null)
                            CameraNewImpl.super.startRecording(recorder);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onConfigureFailed(CameraCaptureSession s) {
                    activity.finishWithData("Camera session error.");
                }
            }, handler);
        } catch (Exception e) {
            e.printStackTrace();
            activity.finishWithData(Utils.exceptionToString(e));
        }
    }

    /**
     * Takes the picture, with the flash mode chosen; it arrives in onImageAvailable.
     */
    @Override
    public void startPreview() {
        try {
            CaptureRequest.Builder builder = device.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            builder.addTarget(reader.getSurface());
            // CaptureRequest.JPEG_QUALITY takes a byte.
            builder.set(CaptureRequest.JPEG_QUALITY, (byte) jpegQuality);
            // Flash on always fires, off keeps auto exposure without flash, and anything else is
            // auto flash.
            builder.set(CaptureRequest.CONTROL_AE_MODE, Camera.Parameters.FLASH_MODE_ON.equals(flashMode)
                    ? CaptureRequest.CONTROL_AE_MODE_ON_ALWAYS_FLASH : Camera.Parameters.FLASH_MODE_OFF.equals(flashMode)
                    ? CaptureRequest.CONTROL_AE_MODE_ON : CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH);
            session.capture(builder.build(), null, handler);
        } catch (Exception e) {
            e.printStackTrace();
            activity.finishWithData(Utils.exceptionToString(e));
        }
    }

    @Override
    public void onImageAvailable(ImageReader imageReader) {
        // The latest image only. It must be closed, or the one-image reader takes no more.
        Image image = imageReader.acquireLatestImage();
        if (image == null)
            return;
        ByteBuffer buffer = image.getPlanes()[0].getBuffer();
        // Copied out before close, because the buffer belongs to the image.
        byte[] data = new byte[buffer.remaining()];
        buffer.get(data);
        image.close();
        reviewPicture(data);
    }

    @Override
    public boolean switchCamera() {
        // Switches only while previewing, toggling between back and front.
        if (previewing) {
            release();
            cameraId = cameraId == Camera.CameraInfo.CAMERA_FACING_BACK
                    ? Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK;
            open();
        }
        // device is set later, in onOpened, so a camera still opening counts through its reader.
        return device != null || reader != null;
    }

    @Override
    public boolean isPaused() {
        // True when the camera of the current facing reports a flash unit; false when it is
        // missing or on error.
        String id = findCamera(cameraId);
        try {
            Boolean flash = id == null ? null : getManager().getCameraCharacteristics(id).get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
            return flash != null && flash;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public void refreshFlashMode(int mode) {
        // 1 is on, 0 is off, and any other value is auto.
        flashMode = mode == 1 ? Camera.Parameters.FLASH_MODE_ON
                : mode == 0 ? Camera.Parameters.FLASH_MODE_OFF : Camera.Parameters.FLASH_MODE_AUTO;
    }

    @Override
    public void prepareRecorder(MediaRecorder rec) {
        // Video comes from a surface, fed by the capture session.
        rec.setAudioSource(MediaRecorder.AudioSource.CAMCORDER);
        rec.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        // A jpegQuality of 0 selects the high profile; anything else selects low.
        rec.setProfile(CamcorderProfile.get(jpegQuality == 0 ? CamcorderProfile.QUALITY_HIGH : CamcorderProfile.QUALITY_LOW));
        // The orientation hint depends on whether the back camera is in use.
        rec.setOrientationHint(CaptureActivity.computeRotation(cameraId == Camera.CameraInfo.CAMERA_FACING_BACK));
    }

    /**
     * Moves the session to the recorder's surface; the recorder starts once the session runs.
     */
    @Override
    public void startRecording(MediaRecorder mediaRecorder) {
        recorder = mediaRecorder;
        // The recorder must already be prepared for getSurface; the session is then rebuilt around
        // it.
        recorderSurface = mediaRecorder.getSurface();
        createSession();
    }

    @Override
    public void release() {
        // Controls are hidden on the UI thread, once per stop of the preview.
        if (previewing) {
            previewing = false;
            activity.runOnUiThread(new ActivityHolder(4, this));
        }
        // Session, device, then reader are closed, each set to null so release can run again.
        if (session != null) {
            session.close();
            session = null;
        }
        if (device != null) {
            device.close();
            device = null;
        }
        if (reader != null) {
            reader.close();
            reader = null;
        }
        recorderSurface = null;
        recorder = null;
        // The preview view is removed, so the next open adds a fresh one.
        if (container != null && surfaceView != null) {
            container.removeView(surfaceView);
            surfaceView = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // A new surface rebuilds the session to include it, except while recording.
        if (recorderSurface == null)
            createSession();
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
    }
}
