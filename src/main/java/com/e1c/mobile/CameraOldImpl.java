/*
 * Runs photo and video capture for a CaptureActivity on the legacy android.hardware.Camera API.
 * startCapture only stores settings, and onResume opens and configures the camera and adds a
 * preview view. startPreview starts autofocus; onAutoFocus takes the picture, onPictureTaken stops
 * the preview, and reviewPicture decodes it and posts a DeferredUiTask to the UI thread, with the
 * saving done in processImage. prepareRecorder hands the unlocked camera to a MediaRecorder
 * instead. The camera, previewing flag, focusHelper and preview view are shared state that
 * openCamera sets up and release tears down; static helpers report camera availability and picture
 * sizes.
 */
package com.e1c.mobile;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.SystemClock;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

public class CameraOldImpl implements ImageCaptureProcessor,
        Camera.AutoFocusCallback, Camera.PictureCallback {

    /**
     * Holds the result of findCameraId: CAMERA_FACING_BACK (0), CAMERA_FACING_FRONT (1) or -1, and
     * is also passed to Camera.open as the camera index.
     */
    public int cameraId;
    public CaptureActivity activity;

    public Camera camera;
    public int width, height;
    /**
     * captureMode 0 makes openCamera apply the picture size, JPEG quality and flash; in
     * prepareRecorder a jpegQuality of 0 selects the high-quality video profile.
     */
    public int captureMode, jpegQuality;
    public boolean keepOriginal;
    public boolean rotateImage;
    /**
     * A Camera.Parameters FLASH_MODE_* string mapped from an integer code: 1 is on, 0 is off, and
     * any other value, such as 2 or -1, is auto.
     */
    public String flashMode;
    public FrameLayout container;
    public CameraPreview preview;
    public String watermark;

    /**
     * Set by openCamera after a camera is opened and configured and cleared by release; each
     * change posts an ActivityHolder to the UI thread.
     */
    public boolean previewing;

    /**
     * Created on every successful open; it is stopped and dropped before a single autofocus shot,
     * before recording and on release.
     */
    public AutoFocusHelper focusHelper;

    /**
     * Only records settings and resolves the camera type code; the camera itself is opened later
     * by onResume.
     */
    @Override
    public void startCapture(CaptureActivity activity, FrameLayout container, int cameraId, int captureMode,
            int jpegQuality, int width, int height, boolean keepOriginal, int flashMode,
            String watermark, boolean rotateImage) {
        this.activity = activity;
        this.container = container;
        this.captureMode = captureMode;
        // For example, a requested quality of 100 becomes 95 on API 26 to 28 and stays 100 on
        // other levels.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            // Limit JPEG quality to 95 on API 26-28.
            jpegQuality = Math.min(jpegQuality, 95);
        }
        this.jpegQuality = jpegQuality;
        this.width = width;
        this.height = height;
        this.keepOriginal = keepOriginal;
        switch (flashMode) {
            case 1:
                this.flashMode = Camera.Parameters.FLASH_MODE_ON;
                break;
            case 0:
                this.flashMode = Camera.Parameters.FLASH_MODE_OFF;
                break;
            default:
                this.flashMode = Camera.Parameters.FLASH_MODE_AUTO;
        }
        // No stamp is the same as an empty one.
        this.watermark = watermark == null ? "" : watermark;
        this.rotateImage = rotateImage;

        // With no camera feature reported this is -1; openCamera's Camera.open(-1) then fails and
        // ends in finishWithData("Camera opening error.").
        this.cameraId = findCameraId(cameraId);
    }

    @Override
    public void onResume() {
        // A pause nulls the camera through release, so the next resume reopens it, while a second
        // resume with an open camera does nothing.
        if (camera == null) openCamera(cameraId);
    }

    @Override
    public void onPause() {
        release();
    }

    @Override
    public boolean isRecording() {
        // Reports the previewing flag, that is, whether a camera is currently open and configured.
        return previewing;
    }

    /**
     * Takes a still picture: it requires an open camera, switches to single autofocus when
     * supported and lets onAutoFocus and onPictureTaken continue the chain.
     */
    @Override
    public void startPreview() {
        // Stop smooth autofocus
        if (focusHelper != null) {
            focusHelper.stop();
            focusHelper = null;
        }
        Camera.Parameters params = camera.getParameters();
        // When AUTO is not supported, the focus mode chosen in openCamera stays and autoFocus is
        // still called.
        if (params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO))
            params.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        camera.setParameters(params);
        camera.autoFocus(this); // onAutoFocus() takes the picture
    }

    @Override
    public boolean switchCamera() {
        // Only acts while previewing; the back id (0) switches to front, and any other id,
        // including -1, switches to back. The return is false when the reopen fails, because
        // release cleared the flag and openCamera never set it again.
        if (previewing) {
            release();
            openCamera(cameraId == Camera.CameraInfo.CAMERA_FACING_BACK?
                    Camera.CameraInfo.CAMERA_FACING_FRONT : Camera.CameraInfo.CAMERA_FACING_BACK);
        }
        return previewing;
    }

    @Override
    public void startRecording(MediaRecorder mediaRecorder) {
        // Starts activity.mediaRecorder, not the argument; MediaRecorder.start needs that recorder
        // to be configured and prepared already. The timer base is set to now, so the shown time
        // counts from this call.
        activity.isRecording = true;
        activity.mediaRecorder.start();
        activity.recordButton.setOnClickListener(activity);
        activity.recordTimer.setBase(SystemClock.elapsedRealtime());
        activity.recordTimer.start();
    }

    @Override
    public void refreshFlashMode(int flashMode) {
        // Without an open camera nothing changes. Otherwise the stored mode is updated even when
        // unsupported, and the next openCamera checks it again.
        if (previewing) {
            Camera.Parameters params = camera.getParameters();
            List<String> flashModes = params.getSupportedFlashModes();
            switch (flashMode) {
                case 1:
                    this.flashMode = Camera.Parameters.FLASH_MODE_ON;
                    break;
                case 0:
                    this.flashMode = Camera.Parameters.FLASH_MODE_OFF;
                    break;
                default:
                    this.flashMode = Camera.Parameters.FLASH_MODE_AUTO;
            }
            // Apply the mode only if the camera supports it.
            if (flashModes != null && flashModes.contains(this.flashMode)) {
                params.setFlashMode(this.flashMode);
                camera.setParameters(params);
            }
        }
    }

    @Override
    public boolean isPaused() {
        // True only when a camera is open and it reports more than one supported flash mode; a
        // null list or a single mode gives false.
        if (camera != null) {
            Camera.Parameters params = camera.getParameters();
            List<String> flashModes = params.getSupportedFlashModes();
            return flashModes != null && flashModes.size() > 1;
        }
        return false;
    }

    @Override
    public void prepareRecorder(MediaRecorder recorder) {
        // Stop smooth autofocus
        if (focusHelper != null) {
            focusHelper.stop();
            focusHelper = null;
        }
        // MediaRecorder needs the preview stopped and the camera unlocked before setCamera; output
        // file and prepare are left to the caller.
        camera.stopPreview();
        camera.unlock();
        recorder.setCamera(camera);
        recorder.setAudioSource(MediaRecorder.AudioSource.CAMCORDER); // May use DEFAULT, MIC etc values.
        recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
        CamcorderProfile profile;
        // Quality 0 (only possible when the caller passed 0) gives QUALITY_HIGH: the default
        // camera's profile for the back id and camera 1's profile otherwise.
        if (jpegQuality == 0) {
            if (cameraId == Camera.CameraInfo.CAMERA_FACING_BACK)
                profile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
            else
                profile = CamcorderProfile.get(Camera.CameraInfo.CAMERA_FACING_FRONT, CamcorderProfile.QUALITY_HIGH);
        } else {
            // Any nonzero quality uses the default camera's low profile unchanged; only the
            // fallback profile gets MPEG_4 and 15 fps.
            profile = CamcorderProfile.get(CamcorderProfile.QUALITY_LOW);
            if (profile == null) {
                // Fall back to the low quality profile of camera 0.
                profile = CamcorderProfile.get(0, CamcorderProfile.QUALITY_LOW);
                profile.fileFormat = MediaRecorder.OutputFormat.MPEG_4;
                profile.videoFrameRate = 15;
            }
        }
        recorder.setProfile(profile);
        boolean isBackCamera = cameraId == Camera.CameraInfo.CAMERA_FACING_BACK;
        recorder.setOrientationHint(activity.computeRotation(isBackCamera));
        recorder.setPreviewDisplay(preview.getHolder().getSurface());
    }

    /*
     * Ищет настоящий идентификатор камеры по типу камеры.
     */
    public static int findCameraId(int id) {
        // Code 1 gives front (1) and 0 gives back (0); any other code prefers back when
        // FEATURE_CAMERA exists, then front, else -1. For example, code 5 on a front-only device
        // gives 1. Needs App.sActivity to be set.
        switch (id) {
            case 1:
                return Camera.CameraInfo.CAMERA_FACING_FRONT;
            case 0:
                return Camera.CameraInfo.CAMERA_FACING_BACK;
            default:
                PackageManager pm = App.sActivity.getPackageManager();
                if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
                    return Camera.CameraInfo.CAMERA_FACING_BACK;
                } else if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)) {
                    return Camera.CameraInfo.CAMERA_FACING_FRONT;
                } else {
                    return -1;
                }
        }
    }

    /*
    * Возвращает доступные разрешения камеры.
    */
    public static int[] getSupportedCameraResolutions(int id) {
        int cameraId = findCameraId(id);
        Camera cam = null;
        try {
            // If opening the front camera fails and the front feature exists, the back camera is
            // opened instead; when any other open fails, cam stays null and the result is null.
            cam = Camera.open(cameraId);
        } catch (Exception e) {
            try {
                if (cameraId == Camera.CameraInfo.CAMERA_FACING_FRONT &&
                        App.sActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)) {
                    cam = Camera.open(Camera.CameraInfo.CAMERA_FACING_BACK);
                }
            } catch (Exception ignored) {
                return null;
            }
        }
        int[] resolutions = null;
        try {
            if (cam != null) {
                List<Camera.Size> sizes = cam.getParameters().getSupportedPictureSizes();
                if (sizes != null) {
                    // Layout is the count followed by width,height pairs: sizes 640x480 and
                    // 1280x720 give {2, 640, 480, 1280, 720}. A null size list leaves the result
                    // null.
                    resolutions = new int[sizes.size() * 2 + 1];
                    resolutions[0] = sizes.size();
                    for (int i = 0; i < sizes.size(); i++) {
                        resolutions[i * 2 + 1] = sizes.get(i).width;
                        resolutions[i * 2 + 2] = sizes.get(i).height;
                    }
                }
                // The camera is released right after reading, so other code can open it; any
                // exception leaves resolutions as built so far and still releases it.
                cam.release();
            }
        } catch (Exception ignored) {
            cam.release();
        }
        return resolutions;
    }

    public static boolean hasSeveralCameras() {
        // Code 1 always resolves to front, so this needs the front feature and more than one
        // camera counted.
        return isSpecificDeviceCameraSupported(1)
                && Camera.getNumberOfCameras() > 1;
    }

    /*
     * Возвращает доступная ли заданная камера.
     */
    public static boolean isSpecificDeviceCameraSupported(int cameraType) {
        PackageManager pm;
        // The back id checks FEATURE_CAMERA and the front id checks FEATURE_CAMERA_FRONT; -1, or a
        // missing front feature, falls through to false.
        switch (findCameraId(cameraType)) {
            case Camera.CameraInfo.CAMERA_FACING_BACK:
                return App.sActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA);
            case Camera.CameraInfo.CAMERA_FACING_FRONT:
                pm = App.sActivity.getPackageManager();
                if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)) {
                    return true;
                }
        }
        return false;
    }

    @Override
    public void onAutoFocus(boolean success, Camera camera) {
        // Take the picture regardless of the focus result.
        try {
            // Uses the camera field rather than the callback argument; a RuntimeException ends the
            // activity with the exception text.
            this.camera.takePicture(null, null, this); // Call onPictureTaken() in callback
        } catch (RuntimeException e) {
            e.printStackTrace();
            activity.finishWithData(Utils.exceptionToString(e));
        }
    }

    @Override
    public void onPictureTaken(byte[] data, Camera camera) {
        // Stop preview while image is being saved
        camera.cancelAutoFocus();
        camera.stopPreview();
        reviewPicture(data);
    }

    /**
     * Decodes the taken JPEG and opens its review, which then saves it.
     */
    public void reviewPicture(byte[] data) {
        // Without an activity no capture was started, so the picture is dropped.
        if (activity == null) return;
        Bitmap bitmap;
        try {
            // Decoding is retried once after NativeOnLowMemory and a GC; a second OutOfMemoryError
            // cancels and finishes the activity.
            bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
        } catch (OutOfMemoryError e) {
            App.NativeOnLowMemory();
            System.gc();
            try {
                bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
            } catch (OutOfMemoryError e2) {
                activity.cancelAndFinish();
                return;
            }
        }
        CaptureParams picParams = new CaptureParams();
        if (rotateImage) {
            picParams.matrix = new Matrix();
            // Mirror pictures from the front camera.
            if (cameraId == Camera.CameraInfo.CAMERA_FACING_FRONT ||
                    (!isSpecificDeviceCameraSupported(0)
                            && isSpecificDeviceCameraSupported(1))) {
                Matrix mx = new Matrix();
                // Row-major values that map x to -x; the flipped image lands at negative x, and
                // drawWatermark's deviceRect translation moves it back.
                mx.setValues(new float[] { -1, 0, 0, 0, 1, 0, 0, 0, 1 }); // -1 => horizontal flipping
                picParams.matrix.postConcat(mx);
                picParams.mirrored = true;
            }
            boolean isBackCamera = cameraId == Camera.CameraInfo.CAMERA_FACING_BACK;
            // Matrix.preRotate takes degrees, so computeRotation's result is used directly as an
            // angle.
            picParams.rotation = activity.computeRotation(isBackCamera);
            // The picture is turned upright first, then mirrored.
            picParams.matrix.preRotate(picParams.rotation);
            // If image has not change its orientation, then a Matrix is identity and overhead for
            // creating a new Bitmap object with drawing can be avoid.
            if (picParams.matrix.isIdentity()) picParams.matrix = null;
        }
        // Raw JPEG bytes are kept only when there is no matrix, no keepOriginal and an empty
        // watermark. For example, the back camera at rotation 0 with no stamp saves the camera's
        // bytes unchanged.
        byte[] saveData = (picParams.matrix != null || keepOriginal || !watermark.isEmpty())? null : data;
        if (picParams.matrix != null || keepOriginal || !watermark.isEmpty()) System.gc();
        // activity.isPreviewRunning may be false if activity is recreating
        if (activity.isPreviewRunning) {
            activity.isPreviewRunning = false;
            activity.runOnUiThread(new DeferredUiTask(activity,
                    bitmap, picParams, saveData, 0));
        }
    }

    /**
     * Writes a unique .jpg in photoDirPath and returns its absolute path or null. A missing file
     * returns null with no finish call; a null bitmap cancels; a failed compress or an IOException
     * finishes with an error. The finally block closes the stream on every path and ignores close
     * errors.
     */
    @Override
    public String processImage(Bitmap bitmap, CaptureParams picParams, byte[] saveData) {
        File pictureFile = Utils.createUniqueFile(
                CaptureActivity.photoDirPath, ".jpg");
        if (pictureFile == null) return null;
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(pictureFile);
            if (saveData != null) { // Без поворота и водяных знаков
                fos.write(saveData);
                fos.flush();
                return pictureFile.getAbsolutePath();
            } else {
                // keepOriginal is passed as isGray, so when it is set the output is grayscale
                // RGB_565.
                Bitmap bm = drawWatermark(bitmap, picParams.matrix, keepOriginal, watermark);
                if (bm == null) {
                    activity.cancelAndFinish();
                } else if (!bm.compress(Bitmap.CompressFormat.JPEG, jpegQuality, fos)) {
                    activity.finishWithError("Bitmap to JPEG compressing error.");
                } else {
                    fos.flush();
                    return pictureFile.getAbsolutePath();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            activity.finishWithError(Utils.exceptionToString(e));
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) { }
            }
        }
        return null;
    }

    /**
     * @param bm The source bitmap to work with
     * @param transform The transformation to perform on the source
     * @param isGray if the created bitmap should be converted to grayscale
     * @param watermark A watermark string
     * @return A bitmap that is changed by <var>transform</var>, or null if memory runs out
     */
    public static Bitmap drawWatermark(Bitmap bm, Matrix transform, boolean isGray, String watermark) {
        // Tries allocation up to three times, scaling by 0.75 after each OutOfMemoryError. For
        // example, 4000x3000 rotated 90 degrees needs 3000x4000, then 2250x3000, then 1688x2250; a
        // third failure returns null.
        int width = bm.getWidth();
        int height = bm.getHeight();
        RectF r = new RectF(0, 0, width, height);
        RectF deviceRect = null;
        Bitmap bitmap = null;
        Canvas c;
        Paint paint;
        String text;
        int i = 0;
        do {
            if (transform != null) {
                deviceRect = new RectF();
                // mapRect yields the bounding box of the transformed image; for a mirrored
                // 4000-wide image it spans -4000..0, so the width stays 4000.
                transform.mapRect(deviceRect, r);
                width = Math.round(deviceRect.width());
                height = Math.round(deviceRect.height());
            }
            try {
                bitmap = Bitmap.createBitmap(width, height,
                        isGray? Bitmap.Config.RGB_565 : Bitmap.Config.ARGB_8888);
            } catch (OutOfMemoryError e) {
                if (++i > 2) {
                    return null;
                }
                // Free memory
                App.NativeOnLowMemory();
                System.gc();
                // Scale the result down to avoid OutOfMemoryError
                if (transform == null) transform = new Matrix();
                transform.postScale(0.75f, 0.75f);
            }
        } while (bitmap == null);
        bitmap.setDensity(bm.getDensity());
        c = new Canvas(bitmap);
        if (isGray) {
            // Zero saturation removes colour; RGB_565 stores no alpha, which the opaque photo does
            // not need.
            ColorMatrix cm = new ColorMatrix();
            cm.setSaturation(0.0f);
            paint = new Paint();
            paint.setColorFilter(new ColorMatrixColorFilter(cm));
        } else {
            paint = null;
        }
        if (deviceRect != null) {
            // The translate is applied after the transform to each point, moving the mapped box to
            // the origin; a mirrored box with left -4000 shifts right by 4000.
            c.translate(-deviceRect.left, -deviceRect.top);
            c.concat(transform);
        }
        c.drawBitmap(bm, 0, 0, paint);
        if (!(text = watermark).isEmpty()) {
            TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
            textPaint.setColor(0xffffff00);
            textPaint.setShadowLayer(1, 1, 1, Color.argb(1, 255, 140, 0));
            // Text size and margin scale with the short side: 288 px gives 12 px text and an 8 px
            // margin, and 2250 px gives 94 px text and a 63 px margin.
            int shortSide = width < height ? width : height;
            float defaultMinSide = 288.0f;
            float defaultTextSize = 12.0f;
            float DENSITY = shortSide / defaultMinSide;
            textPaint.setTextSize((int) (defaultTextSize * DENSITY + 0.5f));
            int defaultMargin = 8;
            int margin = (int) (defaultMargin * DENSITY + 0.5f);
            // The layout is canvas width minus two margins, so posX works out to the margin;
            // ALIGN_OPPOSITE then right-aligns the text inside it, and posY anchors the block
            // above the bottom margin.
            StaticLayout staticLayout = new StaticLayout(text, textPaint,
                    c.getWidth() - margin * 2, Layout.Alignment.ALIGN_OPPOSITE, 1.0f, 0, false);
            int posX, posY;
            posX = width - staticLayout.getWidth() - margin;
            posY = height - staticLayout.getHeight() - margin;
            // Resetting the matrix drops the picture transform, so the stamp is drawn upright in
            // output pixel coordinates.
            c.setMatrix(null);
            c.translate(posX, posY);
            staticLayout.draw(c);
        }
        // Detach the canvas from the bitmap
        c.setBitmap(null);
        return bitmap;
    }

    /**
     * Opens the requested camera, falling back from front to back when the front feature exists,
     * then configures it. With no cameras or a failed open it finishes with "Camera opening
     * error."; any exception during setup finishes with its text.
     */
    private void openCamera(int cameraId) {
        camera = null;
        try {
            if (Camera.getNumberOfCameras() > 0) {
                try {
                    camera = Camera.open(cameraId);
                } catch (Exception e) {
                    if (cameraId == Camera.CameraInfo.CAMERA_FACING_FRONT &&
                            App.sActivity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)) {
                        camera = Camera.open(Camera.CameraInfo.CAMERA_FACING_BACK);
                    }
                }
                if (camera != null) {
                    this.cameraId = cameraId;
                    // The preview is always turned 90 degrees, whatever the device orientation.
                    camera.setDisplayOrientation(90);
                    // Set parameters for taking pictures
                    Camera.Parameters params = camera.getParameters();
                    List<String> focusModes = params.getSupportedFocusModes();
                    Camera.Size size = null;
                    // Picture settings apply only in captureMode 0; otherwise size stays null and
                    // createPreview skips preview size selection.
                    if (captureMode == 0) {
                        List<Camera.Size> sizes = params.getSupportedPictureSizes();
                        List<String> flashModes = params.getSupportedFlashModes();
                        params.setJpegQuality(jpegQuality);
                        // Apply the mode only if the camera supports it.
                        if (flashModes != null && flashModes.contains(flashMode))
                            params.setFlashMode(flashMode);
                        if (width != 0 && height != 0) { // Specified a picture size
                            size = pickPictureSize(sizes);
                        } else {
                            // Select the biggest picture size
                            size = (Camera.Size) Collections.max(sizes, new SizeComparator(1));
                        }
                        params.setPictureSize(size.width, size.height);
                    }
                    String mode;
                    // Prefers continuous-picture focus, then auto; when neither is supported the
                    // focus mode is left unchanged.
                    if (focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))
                        mode = Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE;
                    else if (focusModes.contains(Camera.Parameters.FOCUS_MODE_AUTO))
                        mode = Camera.Parameters.FOCUS_MODE_AUTO;
                    else
                        mode = null;
                    if (mode != null) params.setFocusMode(mode);
                    camera.setParameters(params);
                    // Init autofocus helper
                    focusHelper = new AutoFocusHelper(camera);
                    // Show preview from the camera
                    createPreview(size);
                    // Set previewing flag and update the ui
                    if (!previewing) {
                        previewing = true;
                        activity.runOnUiThread(new ActivityHolder(4, this));
                    }
                    return;
                }
            }
            activity.finishWithData("Camera opening error.");
        } catch (Exception e) {
            e.printStackTrace();
            activity.finishWithData(Utils.exceptionToString(e));
        }
    }

    @Override
    public void release() {
        if (previewing) {
            previewing = false;
            activity.runOnUiThread(new ActivityHolder(4, this));
        }
        if (focusHelper != null) {
            focusHelper.stop();
            focusHelper = null;
        }
        if (camera != null) {
            // Важно! Иначе камера не отдастся другим приложениям.
            camera.stopPreview();
            camera.release();
            camera = null;
        }
        if (container != null && preview != null) {
            container.removeView(preview);
            preview = null;
        }
    }

    /**
     * Three passes: an exact match, then the width closest to the request among sizes within 0.1
     * of its aspect ratio, then the closest width overall. For example, 1000x750 with 1280x720,
     * 1024x768 and 800x600 gives 1024x768.
     */
    private Camera.Size pickPictureSize(List<Camera.Size> sizes) {
        // Width over height of the requested size; it is compared with each size's width over
        // height within a tolerance of 0.1.
        final double targetAspectRatio = ((double) width) / height;
        Camera.Size optimalSize = null;
        double minDiff = Double.MAX_VALUE;

        // If sizes is null, return null
        if (sizes == null) return null;

        // Find exactly suiting size
        for (Camera.Size size : sizes) {
            if (size.width == width && size.height == height) return size;
        }

        // Find size with similar aspect ratio
        for (Camera.Size size : sizes) {
            double aspectRatio = (double) size.width / size.height;
            if (Math.abs(aspectRatio - targetAspectRatio) > 0.1d) continue;
            if (Math.abs(size.width - width) < minDiff) {
                optimalSize = size;
                minDiff = Math.abs(size.width - width);
            }
        }

        // Reaching this means no ratio matched, so minDiff is still Double.MAX_VALUE and every
        // size competes.
        if (optimalSize == null) {
            // Find a size with smaller difference to the width requested
            for (Camera.Size size : sizes) {
                if (Math.abs(size.width - width) < minDiff) {
                    optimalSize = size;
                    minDiff = Math.abs(size.width - width);
                }
            }
        }
        return optimalSize;
    }

    /**
     * Builds the preview view on the current camera and registers it as its own surface callback.
     * A preview size and ratio are chosen only when a picture size is known; for example,
     * 4000x3000 gives an aspectRatio of 0.75.
     */
    private void createPreview(Camera.Size currentSize) {
        CameraPreview cameraPreview = new CameraPreview(activity);
        cameraPreview.viewSize = new Point();
        cameraPreview.camera = camera;
        SurfaceHolder holder = cameraPreview.getHolder();
        holder.addCallback(cameraPreview);
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        if (currentSize != null) {
            cameraPreview.previewSize = cameraPreview.choosePreviewSize(
                    camera.getParameters().getSupportedPreviewSizes(), currentSize.width, currentSize.height);
            int sizeWidth = currentSize.width;
            int sizeHeight = currentSize.height;
            // Ratio of the short side to the long side
            cameraPreview.aspectRatio = sizeWidth > sizeHeight
                    ? (float) sizeHeight / sizeWidth : (float) sizeWidth / sizeHeight;
        }
        preview = cameraPreview;
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER;
        // Index 0 puts the preview behind the container's other children, centred at its wrapped
        // size.
        container.addView(preview, 0, params);
    }
}
