/*
 * Runs a full-screen capture screen that takes a photo (mode 0), records audio (mode 1) or records
 * video (mode 2) for a native caller, then reports the outcome back to it. The static show method
 * packs the caller's settings into intent extras, and onCreate unpacks them by mode and builds the
 * first set of controls. In the camera modes it also creates a camera backend by reflection and
 * hands it the root layout. onClick, restartPreview and the release helpers move the screen
 * between a live stage and a stage for playing back or checking the result, and they fill
 * resultPath, resultMimeType, resultCode and resultData along the way. Static rotation fields,
 * shared with the orientation helpers, decide where buttons sit and how they turn, because the
 * camera screens are locked to portrait. onDestroy frees the camera, the player and the timers,
 * then sends the collected result through NativeOnResult once.
 */
package com.e1c.mobile;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.Chronometer;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.Timer;

import compat.Drawables;

/**
 * Serves as its own click listener for the close, record, play and accept buttons, and tells them
 * apart by comparing the view against each field. The mode in captureMode decides what each button
 * does.
 */
public class CaptureActivity extends Activity implements View.OnClickListener {

    /**
     * Holds the native peer passed in by show. It is non-zero only while the result is still owed,
     * because onDestroy sends the result and then resets it to 0.
     */
    public long nativeHandle;
    public FrameLayout rootLayout;
    /**
     * Result code sent to native code. The shown paths set 0 for an accepted capture, 1 for back,
     * 2 from finishWithError, 3 from finishWithData, 4 from cancelAndFinish and 5 when the audio
     * tools cannot be obtained. A non-zero code returned by the native audio start is passed on
     * unchanged.
     */
    public int resultCode = 0;
    public String resultPath;
    public String resultData;
    public String resultMimeType;
    /**
     * 0 is photo, 1 is audio and 2 is video. Every switch in this class branches on this value.
     */
    public int captureMode;

    /**
     * True while the live camera preview is showing. It only becomes true in photo and video
     * modes, so camera calls guarded by it never run in audio mode.
     */
    public boolean isPreviewRunning;
    public boolean autoRotate;
    public ZoomableImageView zoomView;
    public int flashlightMode;
    public boolean monochrome;
    public String photoStamp;
    public int photoWidth;
    public int photoHeight;
    public ImageSaveTask imageSaveTask;
    public ProgressBar progressSpinner;

    /**
     * Camera backend created by reflection from resolveCameraImplClass in onCreate. It stays null
     * in audio mode, and also when construction fails.
     */
    public ImageCaptureProcessor cameraController;
    public int quality;

    /**
     * Caches the backend class after the first successful lookup, so the capability check runs
     * once per process.
     */
    public static Class cameraImplClass = null;

    /**
     * Picks the camera backend. On API 22 and higher it calls the static isCamera2ApiSupported of
     * CameraNewImpl by reflection and uses that class if the call returns true; otherwise it falls
     * back to CameraOldImpl. If reflection throws, the cache stays null and the next call tries
     * again.
     */
    public static Class resolveCameraImplClass() {
        if (cameraImplClass == null) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
                    // The method is static, so the object passed to invoke does not matter; the
                    // Boolean result is unboxed directly.
                    if ((Boolean) CameraNewImpl.class.getDeclaredMethod("isCamera2ApiSupported").invoke(CameraNewImpl.class)) {
                        cameraImplClass = CameraNewImpl.class;
                    }
                }
                if (cameraImplClass == null) {
                    cameraImplClass = CameraOldImpl.class;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return cameraImplClass;
    }

    /**
     * Returns the backend's list of resolutions for the given camera, or null when no such camera
     * exists or the reflective call fails. A null from resolveCameraImplClass throws inside the
     * try and also ends in null.
     */
    public static int[] getSupportedCameraResolutions(int cameraOrientation) {
        if (!isSpecificDeviceCameraSupported(cameraOrientation))
            return null;

        // Like the other static entry points, this switches off the device flashlight through
        // DeviceToolsManager, when an instance exists, before it touches the camera.
        DeviceToolsManager deviceToolsManager = DeviceToolsManager.instance;
        if (deviceToolsManager != null) {
            deviceToolsManager.getFlashlightController().setEnabled(false);
        }
        try {
            Class cls = resolveCameraImplClass();
            return (int[])cls.getDeclaredMethod("getSupportedCameraResolutions", int.class).invoke(cls, cameraOrientation);
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Reports true only if the legacy Camera API counts at least one camera. Any exception thrown
     * by that query is taken as no camera.
     */
    public static boolean isCameraSupported() {
        DeviceToolsManager deviceToolsManager = DeviceToolsManager.instance;
        if (deviceToolsManager != null) {
            deviceToolsManager.getFlashlightController().setEnabled(false);
        }
        boolean cameraSupported = false;
        try {
            cameraSupported = Camera.getNumberOfCameras() > 0;
        } catch (Exception ignored) {
        }
        return cameraSupported;
    }

    /**
     * Checks for any camera first, then asks the backend by reflection about the camera requested.
     * Any reflection failure counts as unsupported.
     */
    public static boolean isSpecificDeviceCameraSupported(int cameraOrientation) {
        if (!isCameraSupported())
            return false;

        DeviceToolsManager deviceToolsManager = DeviceToolsManager.instance;
        if (deviceToolsManager != null) {
            deviceToolsManager.getFlashlightController().setEnabled(false);
        }
        try {
            Class cls = resolveCameraImplClass();
            return (Boolean)cls.getDeclaredMethod("isSpecificDeviceCameraSupported", int.class).invoke(cls, cameraOrientation);
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Rotation state shared through static fields. currentRotation is the device angle in degrees
     * (0, 90, 180 or 270) that the orientation helpers keep up to date. displayRotation is the
     * display's Surface.ROTATION_* index, captured in show before the activity starts.
     */
    public static int initialRotation = 0;
    public static int currentRotation = 0;
    public static boolean isNaturalPortrait = true;
    public static int displayRotation = 0;

    /**
     * Maps the current device angle and the camera facing to an angle for the camera backend.
     * Example: a portrait-natural device held at 0 gives 90 for the front camera and 270 for the
     * back one; at 90 it gives 0 for both. Any angle other than 0, 90, 180 or 270 gives 0.
     */
    public static int computeRotation(boolean isFrontCamera) {
        boolean deviceDefaultOrientation = isNaturalPortrait;
        switch (CaptureActivity.currentRotation) {
            case 0:
                if (deviceDefaultOrientation) {
                    return isFrontCamera ? 90 : 270;
                } else {
                    return 0;
                }
            case 90:
                if (deviceDefaultOrientation) {
                    return 0;
                } else {
                    return isFrontCamera ? 270 : 90;
                }
            case 180:
                if (deviceDefaultOrientation) {
                    return isFrontCamera ? 270 : 90;
                } else {
                    return 180;
                }
            case 270:
                if (deviceDefaultOrientation) {
                    return 180;
                } else {
                    return isFrontCamera ? 90 : 270;
                }
        }
        return 0;
    }

    /**
     * Builds a 300 ms rotation that stays at its end angle. The wrap cases take the short way
     * round. Example: 0 to 270 becomes 360 to 270, a 90 degree turn backward rather than 270
     * forward, and 270 to 0 becomes 270 to 360.
     */
    public static RotateAnimation createRotateAnimation(float px, float py, int fromDegrees, int toDegrees) {
        if (fromDegrees == 0 && toDegrees == 270) {
            fromDegrees = 360;
        } else if (fromDegrees == 270 && toDegrees == 0) {
            toDegrees = 360;
        }
        RotateAnimation rotateAnimation = new RotateAnimation(fromDegrees, toDegrees, px, py);
        rotateAnimation.setDuration(300);
        rotateAnimation.setFillAfter(true);
        rotateAnimation.setFillEnabled(true);
        return rotateAnimation;
    }

    /**
     * Created only in the camera modes. onStart and onStop turn it on and off, so rotation updates
     * arrive only while the screen is visible.
     */
    public OrientationTracker orientationListener;

    public int pendingRotation = -1;
    public Chronometer recordTimer;
    public String audioOutputPath;
    public int audioFormat;
    public boolean audioStereo;
    public int audioSampleRate;
    public int audioBitRate;
    public boolean isRecording;
    public boolean disableListening;
    public boolean startRecordingOnOpen;
    /**
     * Playback position in milliseconds. It is estimated by adding up 50 ms ticks and click-time
     * gaps, not read back from the player.
     */
    public long elapsedMillis;
    public ImageView previewIcon;
    public MediaPlayer mediaPlayer;
    public boolean isPlaying;
    public ImageButton playButton;
    public SeekBar seekBar;
    public TextView positionText;
    public TextView durationText;
    public Handler progressHandler;
    /**
     * Wall-clock time of the last play, pause or seek. The pause handler measures the time played
     * since this moment.
     */
    public long lastTickMillis;

    public RotatableFrameLayout secondaryContainer;
    public ImageButton acceptButton;
    public ImageButton closeButton;
    public ImageButton recordButton;
    public ImageButton switchCameraButton;
    public ImageButton flashButton;
    public RotatableFrameLayout videoContainer;

    public long pauseTime;
    public boolean backRecording;
    /**
     * Drives the record button's blinking while audio records. It is scheduled in
     * startAudioRecording and cancelled in stopRecordingUi and onDestroy.
     */
    public Timer blinkTimer;

    public MediaRecorder mediaRecorder;
    /**
     * Set once MediaRecorder.prepare has succeeded, or once native audio recording has started.
     * releaseRecorder only resets the recorder when this is set.
     */
    public boolean recorderPrepared;

    /**
     * Returns the native audio tools for the given handle. A null result leads to result code 5 on
     * start, and to a full stop when pausing.
     */
    public static native MultimediaToolsImpl NativeGetMultimediaToolsImpl(long p_obj);

    public static native void NativeOnResult(long p_obj, String path, String mimeType, int resultCode, String data);

    /**
     * Launches the capture screen from the app's main activity, App.sActivity. Only the extras for
     * the given mode are packed, and onCreate reads the same keys under the same mode numbers. An
     * unknown mode sends only the handle and the mode.
     */
    public static void show(long nativeHandle, int mode, int cameraType, int photoWidth, int photoHeight,
                            int quality, boolean monochrome, int flashlightMode, String photoStamp,
                            String audioOutputPath, int audioFormat, boolean audioStereo, int audioSampleRate,
                            int audioBitRate, boolean startRecordingOnOpen, boolean disableListening, boolean autoRotate,
                            boolean backRecording) {
        DeviceToolsManager deviceToolsManager = DeviceToolsManager.instance;
        if (deviceToolsManager != null) {
            deviceToolsManager.getFlashlightController().setEnabled(false);
        }
        // Recorded before the launch, because onCreate turns this index into the starting angle
        // (index 1 gives 90 degrees).
        displayRotation = App.sActivity.getWindowManager().getDefaultDisplay().getRotation();
        Intent intent = new Intent(App.sActivity, CaptureActivity.class);
        Bundle bundle = new Bundle();
        bundle.putLong("native", nativeHandle);
        bundle.putInt("mode", mode);
        switch (mode) {
            case 1:
                bundle.putString("audio_output_filepath", audioOutputPath);
                bundle.putInt("audio_format", audioFormat);
                bundle.putBoolean("audio_stereo", audioStereo);
                bundle.putInt("audio_sample_rate", audioSampleRate);
                bundle.putInt("audio_encoding_bit_rate", audioBitRate);
                bundle.putBoolean("startrecording", startRecordingOnOpen);
                bundle.putBoolean("disablelistening", disableListening);
                bundle.putBoolean("back_recording", backRecording);
                // Audio mode launches single-top, while both camera modes stay out of the recents
                // list.
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                break;
            case 2:
                bundle.putInt("camera_type", cameraType);
                bundle.putInt("quality", quality);
                intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                break;
            case 0:
                bundle.putInt("camera_type", cameraType);
                bundle.putInt("width", photoWidth);
                bundle.putInt("height", photoHeight);
                bundle.putInt("quality", quality);
                bundle.putBoolean("monochrome", monochrome);
                bundle.putInt("flashlight", flashlightMode);
                bundle.putString("photostamp", photoStamp);
                bundle.putBoolean("autorotate", autoRotate);
                intent.setFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                break;
        }
        intent.putExtras(bundle);
        // Restricting the intent to this app's package keeps it from resolving to another app's
        // activity.
        intent.setPackage((App.sActivity).getPackageName());
        App.sActivity.startActivity(intent);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // The native probe must succeed before anything else. If it throws any Throwable the
        // screen closes at once, before nativeHandle is read, so onDestroy sends no result.
        super.onCreate(savedInstanceState);
        try {
            //noinspection ResultOfMethodCallIgnored
            PushNotificationService.NativeFake();
        } catch (Throwable t) {
            super.finish();
            return;
        }
        //noinspection deprecation
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Fullscreen and no title bar, so the preview or recording UI fills the whole display.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Stays -1 in audio mode, where no camera type is passed in.
        int cameraType = -1;
        Bundle extras = getIntent().getExtras();
        // Without extras every setting keeps its default, which means mode 0 (photo) with a null
        // handle.
        if (extras != null) {
            nativeHandle = extras.getLong("native");
            captureMode = extras.getInt("mode");
            switch (captureMode) {
                case 1:
                    audioOutputPath = extras.getString("audio_output_filepath");
                    audioFormat = extras.getInt("audio_format");
                    audioStereo = extras.getBoolean("audio_stereo");
                    audioSampleRate = extras.getInt("audio_sample_rate");
                    audioBitRate = extras.getInt("audio_encoding_bit_rate");
                    startRecordingOnOpen = extras.getBoolean("startrecording");
                    disableListening = extras.getBoolean("disablelistening");
                    backRecording = extras.getBoolean("back_recording");
                    break;
                case 2:
                    cameraType = extras.getInt("camera_type");
                    quality = extras.getInt("quality");
                    break;
                case 0:
                    cameraType = extras.getInt("camera_type");
                    photoWidth = extras.getInt("width");
                    photoHeight = extras.getInt("height");
                    quality = extras.getInt("quality");
                    monochrome = extras.getBoolean("monochrome");
                    flashlightMode = extras.getInt("flashlight");
                    photoStamp = extras.getString("photostamp");
                    autoRotate = extras.getBoolean("autorotate");
                    break;
            }
        }
        rootLayout = new FrameLayout(this);
        setContentView(rootLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        // The cache folder emptied here is the parent of both videoDirPath and photoDirPath, so
        // each new screen starts without files left by an earlier session.
        Utils.clearDirectory(new File(Utils.getCacheDirectory() + "/" + cacheDirName));
        // Audio mode builds a white screen with a large status icon, a chronometer, a close button
        // and a record button. It follows the orientation of the activity behind it instead of
        // tracking rotation itself.
        if (captureMode == 1) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_BEHIND);
            LinearLayout layout = new LinearLayout(this);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setHorizontalGravity(Gravity.CENTER_HORIZONTAL);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.CENTER;
            rootLayout.addView(layout, layoutParams);

            previewIcon = new ImageView(this);
            previewIcon.setAdjustViewBounds(true);
            previewIcon.setImageResource(R.drawable.ic_start_recording);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(Utils.dpToPx(this, 256), ViewGroup.LayoutParams.WRAP_CONTENT);
            params.gravity = Gravity.CENTER;
            layout.addView(previewIcon, params);

            recordTimer = new Chronometer(this);
            recordTimer.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 50);
            recordTimer.setGravity(Gravity.CENTER);
            recordTimer.setTextColor(Color.BLACK);
            recordTimer.setPadding(0, 0, 0, 0);
            LinearLayout.LayoutParams params2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layout.addView(recordTimer, params2);

            addCloseButton(rootLayout, false);
            addRecordButton();
            rootLayout.setBackgroundColor(Color.WHITE);
            // Recording may begin right away; a failure there finishes the screen with the error
            // code.
            if (startRecordingOnOpen)
                startAudioRecording();
        } else {
            // Camera modes lock to portrait and turn individual views instead of relaunching on
            // rotation. The starting angle is the display index times 90, for example 3 gives 270.
            initialRotation = currentRotation = displayRotation * 90;
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            isNaturalPortrait = Utils.isNaturalPortrait;
            // On devices whose natural orientation is landscape the starting angle is forced to
            // 270, whatever the display index was.
            if (!isNaturalPortrait) {
                initialRotation = 270;
            }

            rootLayout.setBackgroundColor(Color.BLACK);
            // If the backend cannot be created, the controller stays null, startCapture is
            // skipped, and the screen finishes with the error.
            cameraController = null;
            // A failure to construct the backend sends the exception text as data (code 3) and
            // closes the screen.
            try {
                Class cls = resolveCameraImplClass();
                cameraController = (ImageCaptureProcessor) cls.getDeclaredConstructor().newInstance();
            } catch (Exception e) {
                e.printStackTrace();
                finishWithData(Utils.exceptionToString(e));
            }
            if (cameraController != null) {
                cameraController.startCapture(this, rootLayout, cameraType, captureMode, quality, photoWidth, photoHeight,
                        monochrome, flashlightMode, photoStamp, autoRotate);
                // The preview flag is set right after startCapture. From here onPause and onResume
                // forward lifecycle calls to the backend.
                isPreviewRunning = true;
            }
            if (orientationListener == null) {
                orientationListener = new OrientationTracker(this, this);
            }
        }

        // On API 24 and higher a layout listener is added to react to multi-window changes in the
        // root layout.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            rootLayout.getViewTreeObserver().addOnGlobalLayoutListener(new MultiWindowRotationListener(this));
        }

    }


    /**
     * Capture files live under this cache subfolder, which onCreate empties at start.
     */
    public static final String cacheDirName = "multimedia";
    public static final String videoDirPath = cacheDirName + "/video";
    /**
     * Calendar and zone used by formatTime. They belong to the instance and are reused on each
     * call.
     */
    public final Calendar cal = Calendar.getInstance();
    public final TimeZone timeZoneUTC = TimeZone.getTimeZone("UTC");
    public static final String photoDirPath = cacheDirName + "/photo";


    /**
     * Turns the device angle into the angle applied to on-screen views. Devices that are naturally
     * landscape get an extra 90 degrees, wrapped below 360. Example: 270 becomes 360, which wraps
     * to 0; 90 becomes 180. Portrait-natural devices get the angle back unchanged.
     */
    public static int adjustRotation(int rotation) {
        if (!CaptureActivity.isNaturalPortrait) {
            rotation += 90;
            while (rotation >= 360) {
                rotation -= 360;
            }
        }
        return rotation;
    }

    /**
     * Flash button position for each device angle: top-right at 180, top-left at 270, otherwise
     * bottom-left. It is 56 dp with 10 dp margins.
     */
    public final FrameLayout.LayoutParams createFlashLayoutParams(int rotation) {
        int buttonSize = Utils.dpToPx(this, 56);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(buttonSize, buttonSize);
        int margin = Utils.dpToPx(this, 10);
        layoutParams.setMargins(margin, margin, margin, margin);
        layoutParams.gravity = rotation == 180 ? Gravity.TOP | Gravity.RIGHT : (rotation == 270 ? Gravity.TOP | Gravity.LEFT : Gravity.BOTTOM | Gravity.LEFT);
        return layoutParams;
    }

    /**
     * Chronometer position for each device angle: centre-right at 90, centre-left at 270,
     * bottom-centre at 180, top-centre at 0 and any other value.
     */
    public static FrameLayout.LayoutParams createTimerLayoutParams(int rotation) {
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = rotation == 90 ? Gravity.CENTER_VERTICAL | Gravity.RIGHT : (rotation == 270 ? Gravity.CENTER_VERTICAL | Gravity.LEFT : (rotation == 180 ? Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL : Gravity.TOP | Gravity.CENTER_HORIZONTAL));
        return layoutParams;
    }

    /**
     * Adds the small white video chronometer once. Later calls do nothing while a timer exists,
     * and removeControls drops it in video mode so the next call builds a new one.
     */
    public final void addTimer() {
        if (recordTimer == null) {
            recordTimer = new Chronometer(this);
            recordTimer.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
            recordTimer.setTextColor(Color.WHITE);
            rootLayout.addView(recordTimer, createTimerLayoutParams(currentRotation));
            recordTimer.setPivotX(recordTimer.getWidth() >> 1);
            recordTimer.setPivotY(recordTimer.getHeight() >> 1);
            recordTimer.setRotation(adjustRotation(currentRotation));
        }
    }

    @Override
    public void onClick(View view) {
        // Close behaves exactly like the back button in every mode, so restartPreview gets the
        // first chance to handle it.
        if (view == closeButton) {
            onBackPressed();
            return;
        }
        switch (captureMode) {
            // Audio mode. The record button toggles recording, the play button toggles playback of
            // the finished file, and accept keeps the file.
            case 1:
                if (view == recordButton) {
                    if (isRecording) {
                        stopVideoRecording();
                    } else {
                        startAudioRecording();
                    }
                } else if (view == playButton) {
                    // Starts or resumes playback when nothing is playing, or when the player has
                    // stopped by itself at the end.
                    if (!isPlaying || !mediaPlayer.isPlaying()) {
                        if (mediaPlayer != null) {
                            mediaPlayer.start();
                            lastTickMillis = System.currentTimeMillis();
                            isPlaying = true;
                            previewIcon.setImageResource(R.drawable.ic_play_active);
                            playButton.setImageDrawable(Drawables.getDrawable(this, R.drawable.ic_track_pause));
                        }
                    } else {
                        if (mediaPlayer != null) {
                            long currentTime = System.currentTimeMillis();
                            // Adds the time played since the last tick, capped at the track
                            // length. Example: elapsed 1000 ms, last tick at 10,000 and now 10,030
                            // gives 1030 ms. If that passes the duration it is cut down to the
                            // duration.
                            elapsedMillis = currentTime - lastTickMillis + elapsedMillis;
                            elapsedMillis = Math.min(elapsedMillis, mediaPlayer.getDuration());
                            positionText.setText(formatTime(elapsedMillis));
                            seekBar.setProgress((int) elapsedMillis);
                            lastTickMillis = currentTime;
                            mediaPlayer.pause();
                            resetPlayButton();
                        }
                    }
                } else if (view == acceptButton) {
                    releasePlayer();
                    // The mime type follows the requested format: 0 gives audio/mp4 and any other
                    // value gives audio/wav.
                    this.resultMimeType = audioFormat == 0 ? "audio/mp4" : "audio/wav";
                    this.resultCode = 0;
                    finish();
                }
                break;
            case 2:
                // After recording stops, preview is off and the buttons on screen belong to the
                // result playback stage.
                if (!isPreviewRunning) {
                    if (view == playButton) {
                        if (!isPlaying || !mediaPlayer.isPlaying()) {
                            if (mediaPlayer != null) {
                                mediaPlayer.start();
                                lastTickMillis = System.currentTimeMillis();
                                isPlaying = true;
                                playButton.setImageDrawable(Drawables.getDrawable(this, R.drawable.ic_track_pause));

                                // While playing, the play button fades out after half a second and
                                // stays hidden, because the fill-after keeps the end state.
                                Animation anim = new AlphaAnimation(1.0f, 0.0f);
                                anim.setStartOffset(500);
                                anim.setDuration(1000);
                                anim.setFillAfter(true);
                                playButton.setAnimation(anim);
                            }
                        } else {
                            if (mediaPlayer != null) {
                                long currentTime = System.currentTimeMillis();
                                elapsedMillis = currentTime - lastTickMillis + elapsedMillis;
                                elapsedMillis = Math.min(elapsedMillis, mediaPlayer.getDuration());
                                positionText.setText(formatTime(elapsedMillis));
                                seekBar.setProgress((int) elapsedMillis);
                                lastTickMillis = currentTime;
                                mediaPlayer.pause();
                                resetPlayAnimation();
                            }
                        }
                    } else if (view == acceptButton) {
                        releaseVideoPreview();
                        this.resultMimeType = "video/mp4";
                        this.resultCode = 0;
                        finish();
                    }
                } else if (view == recordButton && this.cameraController.isRecording()) {
                    // A second press stops recording. It tears down the live controls, stops the
                    // recorder, pauses the camera and clears the root layout, then shows playback
                    // or returns to preview.
                    if (isRecording) {
                        isPreviewRunning = false;
                        removeControls();
                        releaseRecorder();
                        cameraController.onPause();
                        rootLayout.removeAllViews();
                        // resultPath is still set only if the recorder stopped cleanly, because
                        // releaseRecorder clears it when stop throws. Without a file the screen
                        // goes straight back to preview.
                        if (resultPath != null) {
                            elapsedMillis = 0;
                            videoContainer = new RotatableFrameLayout(this);
                            FrameLayout.LayoutParams videoContainerLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                            videoContainerLayoutParams.gravity = Gravity.CENTER;
                            rootLayout.addView(videoContainer, videoContainerLayoutParams);

                            playButton = new ImageButton(this);
                            playButton.setBackgroundResource(R.drawable.round_white_full);
                            playButton.setOnClickListener(this);
                            int buttonSize = Utils.dpToPx(this, 96);
                            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(buttonSize, buttonSize);
                            layoutParams.gravity = Gravity.CENTER;
                            videoContainer.addView(playButton, layoutParams);

                            addAcceptButton(videoContainer);

                            addCloseButton(videoContainer, false);

                            int margin = Utils.dpToPx(this, 10);
                            positionText = new TextView(this);
                            positionText.setTextSize(20);
                            positionText.setText("00:00");
                            positionText.setTextColor(Color.WHITE);
                            FrameLayout.LayoutParams layoutParams2 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            layoutParams2.gravity = Gravity.BOTTOM | Gravity.LEFT;
                            layoutParams2.rightMargin = margin * 3;
                            layoutParams2.leftMargin = layoutParams2.rightMargin;
                            layoutParams2.bottomMargin = Utils.dpToPx(this, 108);
                            videoContainer.addView(positionText, layoutParams2);

                            durationText = new TextView(this);
                            durationText.setTextSize(20);
                            durationText.setTextColor(Color.WHITE);
                            FrameLayout.LayoutParams layoutParams3 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            layoutParams3.gravity = Gravity.BOTTOM | Gravity.RIGHT;
                            layoutParams3.rightMargin = margin * 3;
                            layoutParams3.leftMargin = layoutParams3.rightMargin;
                            layoutParams3.bottomMargin = Utils.dpToPx(this, 108);
                            videoContainer.addView(durationText, layoutParams3);

                            seekBar = new SeekBar(this);
                            // A drag on the seek bar moves the estimated position. The player is
                            // only asked to seek while it is playing; otherwise the new position
                            // shows in the label only.
                            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                                @Override
                                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                                    positionText.setText(formatTime(progress));
                                    if (fromUser) {
                                        lastTickMillis = System.currentTimeMillis();
                                        elapsedMillis = progress;
                                        if (isPlaying) {
                                            mediaPlayer.seekTo((int) elapsedMillis);
                                        }
                                    }
                                }

                                @Override
                                public void onStartTrackingTouch(SeekBar seekBar) {
                                }

                                @Override
                                public void onStopTrackingTouch(SeekBar seekBar) {
                                }
                            });
                            FrameLayout.LayoutParams layoutParams1 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            layoutParams1.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
                            layoutParams1.rightMargin = margin;
                            layoutParams1.leftMargin = layoutParams1.rightMargin;
                            layoutParams1.bottomMargin = Utils.dpToPx(this, 96);
                            videoContainer.addView(seekBar, layoutParams1);

                            resetPlayAnimation();
                            // Tapping the video surface behaves like the play button.
                            VideoTextureView textureView = new VideoTextureView(this);
                            textureView.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (!isPlaying || !mediaPlayer.isPlaying()) {
                                        if (mediaPlayer != null) {
                                            mediaPlayer.start();
                                            lastTickMillis = System.currentTimeMillis();
                                            isPlaying = true;
                                            playButton.setImageDrawable(Drawables.getDrawable(CaptureActivity.this, R.drawable.ic_track_pause));

                                            Animation anim = new AlphaAnimation(1.0f, 0.0f);
                                            anim.setStartOffset(500);
                                            anim.setDuration(1000);
                                            anim.setFillAfter(true);
                                            playButton.setAnimation(anim);
                                        }
                                    } else {
                                        if (mediaPlayer != null) {
                                            long currentTime = System.currentTimeMillis();
                                            elapsedMillis = currentTime - lastTickMillis + elapsedMillis;
                                            elapsedMillis = Math.min(elapsedMillis, mediaPlayer.getDuration());
                                            positionText.setText(formatTime(elapsedMillis));
                                            seekBar.setProgress((int) elapsedMillis);
                                            lastTickMillis = currentTime;
                                            mediaPlayer.pause();
                                            resetPlayAnimation();
                                        }
                                    }
                                }
                            });
                            // The player is built only when the texture surface exists. prepare
                            // runs synchronously, and the player reaches the field only after it
                            // succeeds; on IOException it is released and the field stays null.
                            textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
                                @Override
                                public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
                                    final MediaPlayer mediaPlayer = new MediaPlayer();
                                    try {
                                        mediaPlayer.setDataSource(resultPath);
                                        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                                            @Override
                                            public void onPrepared(MediaPlayer mp) {
                                                // The player gets a Surface built on the texture,
                                                // and then the local Surface object is released.
                                                Surface s = new Surface(surface);
                                                mediaPlayer.setSurface(s);
                                                s.release();
                                                // The seek range's start is set only on API 26+,
                                                // where SeekBar.setMin exists.
                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                                                    seekBar.setMin(0);
                                                }
                                                durationText.setText(formatTime(mediaPlayer.getDuration()));
                                                seekBar.setMax(mediaPlayer.getDuration());
                                            }
                                        });
                                        mediaPlayer.prepare();
                                        CaptureActivity.this.mediaPlayer = mediaPlayer;
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                        mediaPlayer.release();
                                    }
                                }

                                @Override
                                public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {

                                }

                                @Override
                                public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                                    // Returning false means the view does not release the
                                    // SurfaceTexture itself; the listener takes that on.
                                    return false;
                                }

                                @Override
                                public void onSurfaceTextureUpdated(SurfaceTexture surface) {

                                }
                            });
                            FrameLayout.LayoutParams layoutParams4 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                            layoutParams4.gravity = Gravity.CENTER;
                            // Index 0 puts the video behind the play button, labels and seek bar
                            // that were already added to the container.
                            videoContainer.addView(textureView, 0, layoutParams4);
                            // A ticker on the main thread redraws the position label every 50 ms.
                            // While playing it moves the seek bar and adds 50 ms to the estimate.
                            // It posts itself again until releaseVideoPreview or onDestroy removes
                            // its callbacks.
                            progressHandler = new Handler();
                            progressHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    long duration = elapsedMillis;
                                    if (duration < 0) {
                                        duration = 0;
                                    }
                                    positionText.setText(formatTime(duration));
                                    if (isPlaying) {
                                        seekBar.setProgress((int) elapsedMillis);
                                        elapsedMillis += 50;
                                    }
                                    progressHandler.postDelayed(this, 50);
                                }
                            }, 50);
                            videoContainer.setRotation(currentRotation);
                        } else {
                            restartPreview();
                        }
                    } else {
                        try {
                            // Removing the listener stops another tap from starting a second
                            // recorder while this one is being set up.
                            recordButton.setOnClickListener(null);
                            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                            mediaRecorder = new MediaRecorder();
                            cameraController.prepareRecorder(mediaRecorder);
                            // The output file is created under the video cache folder. If creation
                            // fails, resultPath becomes null.
                            File outFile = Utils.createUniqueFile(videoDirPath, ".mp4");
                            resultPath = outFile != null ? outFile.getAbsolutePath() : null;
                            mediaRecorder.setOutputFile(resultPath);
                            mediaRecorder.prepare();
                            recorderPrepared = true;
                            cameraController.startRecording(mediaRecorder);
                        } catch (Exception e) {
                            // Any failure while setting up or starting the recorder frees it and
                            // leaves the preview and its controls in place.
                            e.printStackTrace();
                            releaseRecorder();
                            return;
                        }
                        // The camera switch button is removed once recording starts, so the camera
                        // cannot change in the middle of a clip.
                        if (switchCameraButton != null) {
                            rootLayout.removeView(switchCameraButton);
                            switchCameraButton = null;
                        }
                        recordButton.setImageDrawable(Drawables.getDrawable(this, R.drawable.camera_stop));
                        recordButton.setColorFilter(0xffff0000);
                    }
                }
                break;
            case 0:
                // Photo mode after a shot. If a save task is pending, accept shows a white spinner
                // and blocks touches until the save ends elsewhere; otherwise accept clears the
                // preview and finishes with image/jpeg.
                if (!isPreviewRunning) {
                    if (view == acceptButton && this.imageSaveTask != null) {
                        progressSpinner = new ProgressBar(this);
                        progressSpinner.setIndeterminate(true);
                        FrameLayout.LayoutParams layoutParams5 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        layoutParams5.gravity = Gravity.CENTER;
                        rootLayout.addView(progressSpinner, layoutParams5);
                        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE, WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                        progressSpinner.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
                    } else if (view == acceptButton) {
                        removePhotoPreview();
                        this.resultMimeType = "image/jpeg";
                        this.resultCode = 0;
                        finish();
                    }
                } else if (cameraController.isRecording()) {
                    removeControls();
                    cameraController.startPreview();
                }
                break;
        }

    }

    /**
     * Removes the photo preview and its overlay. It expects secondaryContainer to exist whenever
     * videoContainer does, and clears the accept and close button fields along with them.
     */
    public final void removePhotoPreview() {
        if (videoContainer != null) {
            videoContainer.removeAllViews();
            zoomView = null;
            rootLayout.removeView(videoContainer);
            videoContainer = null;
            secondaryContainer.removeAllViews();
            acceptButton = null;
            closeButton = null;
            rootLayout.removeView(secondaryContainer);
            secondaryContainer = null;
        }
    }

    /**
     * Stops and releases the video player and ends the 50 ms ticker. Removing the container takes
     * all the playback controls off the screen at once, since they were all added to it.
     */
    public final void releaseVideoPreview() {
        isPlaying = false;
        if (progressHandler != null) {
            progressHandler.removeCallbacksAndMessages(null);
            progressHandler = null;
        }
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (videoContainer != null) {
            videoContainer.removeAllViews();
            acceptButton = null;
            closeButton = null;
            seekBar = null;
            positionText = null;
            durationText = null;
            playButton = null;
            rootLayout.removeView(videoContainer);
            videoContainer = null;
        }
    }

    /**
     * Formats milliseconds in UTC, so the time zone adds no offset. The hour is shown only when
     * the calendar's HOUR field is non-zero. Example: 65,000 gives 01:05 and 3,725,000 gives
     * 01:02:05. Negative input is shown as 00:00.
     */
    public final String formatTime(long elapsedMillis) {
        if (elapsedMillis < 0) {
            elapsedMillis = 0;
        }
        Date date = new Date(elapsedMillis);
        cal.setTimeZone(timeZoneUTC);
        cal.setTime(date);
        DateFormat format = new SimpleDateFormat(cal.get(Calendar.HOUR) != 0 ? "HH:mm:ss" : "mm:ss");
        format.setTimeZone(timeZoneUTC);
        return format.format(date);
    }

    /**
     * Audio counterpart of releaseVideoPreview. The audio playback controls sit directly in
     * rootLayout, so each one is removed separately; the seek bar and accept button act as markers
     * that the matching group exists.
     */
    public final void releasePlayer() {
        isPlaying = false;
        if (progressHandler != null) {
            progressHandler.removeCallbacksAndMessages(null);
            progressHandler = null;
        }
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        if (seekBar != null) {
            rootLayout.removeView(seekBar);
            seekBar = null;
            rootLayout.removeView(positionText);
            positionText = null;
            rootLayout.removeView(durationText);
            durationText = null;
            rootLayout.removeView(playButton);
            playButton = null;
        }
        if (acceptButton != null) {
            rootLayout.removeView(acceptButton);
            acceptButton = null;
            rootLayout.removeView(closeButton);
            closeButton = null;
        }
    }

    /**
     * Listeners are cleared before each live control is removed and its field set to null. The
     * null fields are what restartPreview and rotateViews check later.
     */
    public final void removeControls() {
        if (closeButton != null) {
            closeButton.setOnClickListener(null);
            rootLayout.removeView(closeButton);
            closeButton = null;
        }
        if (recordButton != null) {
            recordButton.setOnClickListener(null);
            rootLayout.removeView(recordButton);
            recordButton = null;
        }
        if (switchCameraButton != null) {
            switchCameraButton.setOnClickListener(null);
            rootLayout.removeView(switchCameraButton);
            switchCameraButton = null;
        }
        if (flashButton != null) {
            flashButton.setOnClickListener(null);
            rootLayout.removeView(flashButton);
            flashButton = null;
        }
        // Only the video chronometer is removed here. In audio mode the chronometer lives in the
        // central layout and is hidden and shown again instead.
        if (captureMode == 2 && recordTimer != null) {
            recordTimer.stop();
            rootLayout.removeView(recordTimer);
            recordTimer = null;
        }
    }

    /**
     * Adds the close and record buttons, plus the switch and flash buttons when they apply, or
     * removes them all. Each add helper skips a button that already exists, so repeated calls do
     * not stack duplicates.
     */
    public final void setControlsVisible(boolean visible) {
        if (visible) {
            addCloseButton(rootLayout, true);
            addRecordButton();
            boolean hasSeveralCameras = false;
            try {
                Class cls = resolveCameraImplClass();
                // A failed reflective call counts as a single camera, and then no switch button is
                // offered.
                hasSeveralCameras = (Boolean)cls.getDeclaredMethod("hasSeveralCameras").invoke(cls);
            } catch (Exception e) {
            }
            if (hasSeveralCameras && switchCameraButton == null) {
                switchCameraButton = new ImageButton(this);
                switchCameraButton.setBackgroundResource(R.drawable.round_white_full);
                switchCameraButton.setImageDrawable(Drawables.getDrawable(this, R.drawable.ic_camera_switch));
                rootLayout.addView(switchCameraButton, createSwitchLayoutParams(currentRotation));
                switchCameraButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        DeviceToolsManager deviceToolsManager = DeviceToolsManager.instance;
                        if (deviceToolsManager != null) {
                            deviceToolsManager.getFlashlightController().setEnabled(false);
                        }
                        // The flashlight is turned off before the switch. The root is redrawn only
                        // when the backend reports that the switch happened.
                        if (cameraController.switchCamera()) {
                            rootLayout.invalidate();
                        }
                    }
                });
                switchCameraButton.setRotation(adjustRotation(currentRotation));
            }
            // The flash toggle is offered only in photo mode, on hardware with a flash, when the
            // backend reports paused, and only if the button is not already shown.
            if (captureMode == 0 && getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH) &&
                    cameraController != null && cameraController.isPaused() && flashButton == null) {
                flashButton = new ImageButton(this);
                flashButton.setBackgroundResource(R.drawable.round_white_full);
                int resId;
                // Icon for the starting mode: 1 is on, 0 is off, and any other value shows the
                // auto icon.
                switch (flashlightMode) {
                    case 1:
                        resId = R.drawable.ic_camera_flash_on;
                        break;
                    case 0:
                        resId = R.drawable.ic_camera_flash;
                        break;
                    default:
                        resId = R.drawable.ic_camera_flash_auto;
                        break;
                }
                flashButton.setImageDrawable(Drawables.getDrawable(this, resId));
                flashButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
                rootLayout.addView(flashButton, createFlashLayoutParams(currentRotation));
                flashButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int resId;
                        // Each tap cycles off, on, auto, off (0, 1, 2, 0) and pushes the new mode
                        // to the backend. Any value outside 0 to 2 goes back to 0.
                        switch (flashlightMode) {
                            case 0:
                                resId = R.drawable.ic_camera_flash_on;
                                flashlightMode = 1;
                                break;
                            case 1:
                                resId = R.drawable.ic_camera_flash_auto;
                                flashlightMode = 2;
                                break;
                            default:
                                resId = R.drawable.ic_camera_flash;
                                flashlightMode = 0;
                                break;
                        }
                        flashButton.setImageDrawable(Drawables.getDrawable(CaptureActivity.this, resId));
                        cameraController.refreshFlashMode(flashlightMode);
                    }
                });
                flashButton.setRotation(adjustRotation(currentRotation));
            }
            if (captureMode == 2) {
                addTimer();
            }
        } else {
            removeControls();
        }
    }

    /**
     * Moves each live control to its slot for the new angle, then turns it. The buttons get a 300
     * ms animation, while the timer and any preview containers are turned directly.
     */
    public final void rotateViews(int oldRotation, int newRotation) {
        if (recordButton != null) {
            recordButton.setLayoutParams(createRecordLayoutParams(newRotation));
        }
        if (switchCameraButton != null) {
            switchCameraButton.setLayoutParams(createSwitchLayoutParams(newRotation));
        }
        if (flashButton != null) {
            flashButton.setLayoutParams(createFlashLayoutParams(newRotation));
        }
        if (captureMode == 2 && recordTimer != null) {
            recordTimer.setLayoutParams(createTimerLayoutParams(newRotation));
        }
        // The close button is moved only in camera modes and only during preview. Inside a preview
        // container it moves with the container.
        if (captureMode != 1 && videoContainer == null) {
            if (closeButton != null) {
                closeButton.setLayoutParams(createBottomLayoutParams(newRotation, true));
            }
        }

        int oldRotationR = adjustRotation(oldRotation);
        int newRotationR = adjustRotation(newRotation);

        if (recordButton != null) {
            // The static rotation is reset first, because the animation's fill-after transform now
            // carries the final angle; otherwise the two rotations would add up.
            recordButton.setRotation(0);
            recordButton.startAnimation(createRotateAnimation(recordButton.getWidth() >> 1, recordButton.getHeight() >> 1, oldRotationR, newRotationR));
        }
        if (flashButton != null) {
            flashButton.setRotation(0);
            flashButton.startAnimation(createRotateAnimation(flashButton.getWidth() >> 1, flashButton.getHeight() >> 1, oldRotationR, newRotationR));
        }
        if (switchCameraButton != null) {
            switchCameraButton.setRotation(0);
            switchCameraButton.startAnimation(createRotateAnimation(switchCameraButton.getWidth() >> 1, switchCameraButton.getHeight() >> 1, oldRotationR, newRotationR));
        }
        if (captureMode == 2 && recordTimer != null) {
            recordTimer.setPivotX(recordTimer.getWidth() >> 1);
            recordTimer.setPivotY(recordTimer.getHeight() >> 1);
            recordTimer.setRotation(newRotationR);
        }
        // In the result stage the whole container turns, and the close button inside it turns with
        // it.
        if (videoContainer != null) {
            videoContainer.setRotation(newRotationR);
            if (secondaryContainer != null) {
                secondaryContainer.setRotation(newRotationR);
            }
        } else if (closeButton != null) {
            closeButton.setRotation(0);
            closeButton.startAnimation(createRotateAnimation(closeButton.getWidth() >> 1, closeButton.getHeight() >> 1, oldRotationR, newRotationR));
        }
    }

    @Override
    public final void onBackPressed() {
        // Back first tries to return from the result stage to live capture. Only when there is
        // nothing to return to does it cancel with code 1 and finish; an audio recording in
        // progress is stopped first.
        if (!restartPreview()) {
            if (captureMode == 1 && isRecording) {
                stopRecordingUi();
            }
            this.resultPath = null;
            this.resultMimeType = null;
            this.resultCode = 1;
            removeControls();
            finish();
        }
    }

    /**
     * Returns true when it has switched the screen back to live capture. In audio mode a null
     * record button means stopRecordingUi has removed it, so the playback stage is showing. In
     * video and photo modes the flag is false during the result stage.
     */
    public final boolean restartPreview() {
        switch (captureMode) {
            case 1:
                if (recordButton == null) {
                    releasePlayer();
                    addCloseButton(rootLayout, false);
                    addRecordButton();
                    // Resets the audio chronometer to zero and shows it again, since
                    // stopRecordingUi hid it.
                    recordTimer.setBase(SystemClock.elapsedRealtime());
                    recordTimer.setVisibility(View.VISIBLE);
                    previewIcon.setImageResource(R.drawable.ic_start_recording);
                    return true;
                }
                break;
            case 2:
                if (!isPreviewRunning) {
                    releaseVideoPreview();
                    addTimer();
                    cameraController.onResume();
                    isPreviewRunning = true;
                    return true;
                }
                break;
            default:
                // While the photo save spinner is up this returns false, so back and close fall
                // through to cancelling the screen.
                if (!isPreviewRunning && progressSpinner == null) {
                    removePhotoPreview();
                    cameraController.onResume();
                    isPreviewRunning = true;
                    return true;
                }
                break;
        }
        return false;
    }

    /**
     * Close button slot, 48 dp. With fromLeft false it is always top-left. With fromLeft true it
     * follows the angle: top-left at 0, top-right at 90, bottom-right at 180 and bottom-left at
     * 270.
     */
    public final FrameLayout.LayoutParams createBottomLayoutParams(int rotation, boolean fromLeft) {
        int buttonSize = Utils.dpToPx(this, 48);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(buttonSize, buttonSize);
        int margin = Utils.dpToPx(this, 10);
        layoutParams.setMargins(margin, margin, margin, margin);
        layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        if (fromLeft) {
            layoutParams.gravity = rotation == 90 ? Gravity.TOP | Gravity.RIGHT : (rotation == 270 ? Gravity.BOTTOM | Gravity.LEFT : (rotation == 180 ? Gravity.BOTTOM | Gravity.RIGHT : layoutParams.gravity));
        }
        return layoutParams;
    }

    /**
     * Audio variant: it also turns the large status icon back to play.
     */
    public final void resetPlayButton() {
        isPlaying = false;
        previewIcon.setImageResource(R.drawable.ic_play);
        playButton.setImageDrawable(Drawables.getDrawable(this, R.drawable.ic_track_play_n));
    }

    /**
     * Video variant: it cancels the fade so the play button shows again.
     */
    public final void resetPlayAnimation() {
        isPlaying = false;
        playButton.setAnimation(null);
        playButton.setImageDrawable(Drawables.getDrawable(this, R.drawable.ic_track_play_n));
    }

    /**
     * Accept button, 64 dp, placed at the bottom end of the given parent. The parent is the video
     * container in video mode and the root layout in audio mode.
     */
    public final void addAcceptButton(FrameLayout parent) {
        acceptButton = new ImageButton(this);
        acceptButton.setBackgroundResource(R.drawable.round_gray);
        acceptButton.setImageDrawable(Drawables.getDrawable(this, R.drawable.ic_done));
        acceptButton.setOnClickListener(this);
        ImageButton acbut = acceptButton;
        int buttonSize = Utils.dpToPx(this, 64);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(buttonSize, buttonSize);
        int margin = Utils.dpToPx(this, 10);
        params.setMargins(margin, margin, margin, margin);
        params.gravity = Gravity.END | Gravity.BOTTOM;
        parent.addView(acbut, params);
    }

    /**
     * Switch button slot: top-left at 180, otherwise bottom-right.
     */
    public final FrameLayout.LayoutParams createSwitchLayoutParams(int rotation) {
        int buttonSize = Utils.dpToPx(this, 56);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(buttonSize, buttonSize);
        int margin = Utils.dpToPx(this, 10);
        layoutParams.setMargins(margin, margin, margin, margin);
        layoutParams.gravity = rotation == 180 ? Gravity.TOP | Gravity.LEFT : Gravity.BOTTOM | Gravity.RIGHT;
        return layoutParams;
    }

    /**
     * Created only if none exists. A button added with fromLeft true is turned to the view angle
     * itself; inside a preview container it relies on the container's rotation.
     */
    public final void addCloseButton(FrameLayout parent, boolean fromLeft) {
        if (closeButton == null) {
            closeButton = new ImageButton(this);
            closeButton.setBackgroundResource((fromLeft || captureMode == 1) ? R.drawable.round_white_full : R.drawable.round_transparent);
            closeButton.setImageDrawable(Drawables.getDrawable(this, R.drawable.ic_close_white));
            closeButton.setOnClickListener(this);
            parent.addView(closeButton, createBottomLayoutParams(currentRotation, fromLeft));
            if (fromLeft) {
                closeButton.setRotation(adjustRotation(currentRotation));
            }
        }
    }

    /**
     * Created only if none exists, and placed by createRecordLayoutParams. Photo mode gets a
     * camera icon with 3 dp padding, while audio and video get the start icon. Audio uses a
     * transparent background.
     */
    public final void addRecordButton() {
        if (recordButton == null) {
            recordButton = new ImageButton(this);
            recordButton.setBackground(Drawables.getDrawable(this, captureMode == 1 ? R.drawable.round_transparent : R.drawable.round_white_full));
            int resId;
            switch (captureMode) {
                case 0:
                    resId = R.drawable.ic_camera;
                    break;
                default:
                    resId = R.drawable.camera_start;
                    break;
            }
            recordButton.setImageDrawable(Drawables.getDrawable(this, resId));
            recordButton.setOnClickListener(this);
            if (captureMode == 0) {
                int padding = Utils.dpToPx(this, 3);
                recordButton.setScaleType(ImageView.ScaleType.FIT_CENTER);
                recordButton.setPadding(padding, padding, padding, padding);
            }
            rootLayout.addView(recordButton, createRecordLayoutParams(currentRotation));
            recordButton.setRotation(adjustRotation(currentRotation));
        }
    }

    /**
     * Record button slot: top-centre at 180, otherwise bottom-centre.
     */
    public final FrameLayout.LayoutParams createRecordLayoutParams(int rotation) {
        int buttonSize = Utils.dpToPx(this, 64);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(buttonSize, buttonSize);
        int margin = Utils.dpToPx(this, 10);
        layoutParams.setMargins(margin, margin, margin, margin);
        layoutParams.gravity = rotation == 180 ? Gravity.TOP | Gravity.CENTER_HORIZONTAL : Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        return layoutParams;
    }

    /**
     * Starts native audio recording into audioOutputPath. A return of 0 switches the UI to
     * recording; any other code stops the attempt and finishes with that code. Missing tools
     * finish with code 5.
     */
    public final void startAudioRecording() {
        MultimediaToolsImpl multimediaTools = NativeGetMultimediaToolsImpl(nativeHandle);
        if (multimediaTools != null) {
            int r = multimediaTools.startAudioRecording(audioOutputPath, audioFormat, audioStereo, audioSampleRate, audioBitRate, false, backRecording);
            if (r == 0) {
                this.resultPath = audioOutputPath;
                this.recorderPrepared = true;
                isRecording = true;
                recordButton.setOnClickListener(this);
                previewIcon.setImageResource(R.drawable.ic_stop_recording);
                recordButton.setImageDrawable(Drawables.getDrawable(this, R.drawable.camera_stop));
                recordButton.setColorFilter(0xffa62720);
                this.blinkTimer = new Timer();
                // The blink task first runs after 500 ms and then every 500 ms.
                this.blinkTimer.schedule(new CaptureFlashTask(this), 500, 500);
                this.recordTimer.setBase(SystemClock.elapsedRealtime());
                this.recordTimer.start();
                // With background recording the screen is allowed to sleep; stopVideoRecording
                // applies the same rule when it clears the flag.
                if (!backRecording) {
                    this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                }
                return;
            } else {
                multimediaTools.stopAudioRecording(false);
                this.resultPath = null;
                this.resultMimeType = null;
                this.resultCode = r;
            }
        } else {
            this.resultPath = null;
            this.resultMimeType = null;
            this.resultCode = 5;
        }
        finish();
    }

    /**
     * In audio mode this stops recording. With disableListening set it finishes at once and
     * accepts the file. Otherwise, if a path exists, it builds the playback controls in the root
     * layout, and with no path it returns to the recording screen.
     */
    public final void stopVideoRecording() {
        if (!backRecording) {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        stopRecordingUi();
        if (disableListening) {
            this.resultMimeType = audioFormat == 0 ? "audio/mp4" : "audio/wav";
            this.resultCode = 0;
            finish();
        } else if (resultPath != null) {
            int margin = Utils.dpToPx(this, 10);
            elapsedMillis = 0;
            playButton = new ImageButton(this);
            playButton.setBackgroundResource(R.drawable.round_white_full);
            playButton.setOnClickListener(this);
            int buttonSize = Utils.dpToPx(this, 96);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(buttonSize, buttonSize);
            layoutParams.gravity = Gravity.CENTER;
            rootLayout.addView(playButton, layoutParams);

            addAcceptButton(rootLayout);

            addCloseButton(rootLayout, false);

            positionText = new TextView(this);
            positionText.setTextSize(20);
            positionText.setText("00:00");
            positionText.setTextColor(Color.BLACK);
            FrameLayout.LayoutParams layoutParams2 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams2.gravity = Gravity.BOTTOM | Gravity.LEFT;
            layoutParams2.rightMargin = margin * 3;
            layoutParams2.leftMargin = layoutParams2.rightMargin;
            layoutParams2.bottomMargin = Utils.dpToPx(this, 100);
            rootLayout.addView(positionText, layoutParams2);

            durationText = new TextView(this);
            durationText.setTextSize(20);
            durationText.setTextColor(Color.BLACK);
            FrameLayout.LayoutParams layoutParams3 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams3.gravity = Gravity.BOTTOM | Gravity.RIGHT;
            layoutParams3.rightMargin = margin * 3;
            layoutParams3.leftMargin = layoutParams3.rightMargin;
            layoutParams3.bottomMargin = Utils.dpToPx(this, 100);
            rootLayout.addView(durationText, layoutParams3);

            seekBar = new SeekBar(this);
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    positionText.setText(formatTime(progress));
                    if (fromUser) {
                        lastTickMillis = System.currentTimeMillis();
                        elapsedMillis = progress;
                        if (isPlaying) {
                            mediaPlayer.seekTo((int) elapsedMillis);
                        }
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            FrameLayout.LayoutParams layoutParams1 = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams1.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            layoutParams1.rightMargin = margin;
            layoutParams1.leftMargin = layoutParams1.rightMargin;
            layoutParams1.bottomMargin = Utils.dpToPx(this, 88);
            rootLayout.addView(seekBar, layoutParams1);

            resetPlayButton();
            // Unlike the video stage, the player is stored in the field before prepare, so it
            // stays set even if prepare throws.
            mediaPlayer = new MediaPlayer();
            try {
                mediaPlayer.setDataSource(resultPath);
                mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                    @Override
                    public void onPrepared(MediaPlayer mp) {
                        durationText.setText(formatTime(mp.getDuration()));
                        seekBar.setMax(mp.getDuration());
                    }
                });
                mediaPlayer.prepare();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Same 50 ms ticker as in video mode. releasePlayer and onDestroy remove its
            // callbacks.
            progressHandler = new Handler();
            progressHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    long duration = elapsedMillis;
                    if (duration < 0) {
                        duration = 0;
                    }
                    positionText.setText(formatTime(duration));
                    if (isPlaying) {
                        seekBar.setProgress((int) elapsedMillis);
                        elapsedMillis += 50;
                    }
                    progressHandler.postDelayed(this, 50);
                }
            }, 50);
        } else {
            restartPreview();
        }
    }

    /**
     * Removes the live controls and stops the blinking and the chronometer, then stops the native
     * recording. The record button field ends up null, which restartPreview reads as the playback
     * stage.
     */
    public final void stopRecordingUi() {
        removeControls();
        if (blinkTimer != null) {
            blinkTimer.cancel();
            blinkTimer.purge();
            blinkTimer = null;
        }
        recordTimer.stop();
        recordTimer.setVisibility(View.GONE);
        isRecording = false;
        MultimediaToolsImpl multimediaTools = NativeGetMultimediaToolsImpl(nativeHandle);
        if (multimediaTools != null) {
            multimediaTools.stopAudioRecording(false);
        }
    }

    /**
     * Finishes with code 2 and the error text. finishWithData below uses code 3 and
     * cancelAndFinish uses code 4; none of them carry a path.
     */
    public final void finishWithError(String errorDesc) {
        this.resultPath = null;
        this.resultMimeType = null;
        this.resultCode = 2;
        this.resultData = errorDesc;
        finish();
    }

    public final void finishWithData(String data) {
        this.resultPath = null;
        this.resultMimeType = null;
        this.resultCode = 3;
        this.resultData = data;
        finish();
    }

    public final void cancelAndFinish() {
        this.resultPath = null;
        this.resultMimeType = null;
        this.resultCode = 4;
        finish();
    }

    /**
     * Tears down the video recorder in a fixed order: stop if recording, reset if prepared, then
     * release. If stop throws, resultPath is cleared, and the stop branch in onClick then returns
     * to preview instead of playback.
     */
    public final void releaseRecorder() {
        if (mediaRecorder != null) {
            if (isRecording) {
                try {
                    mediaRecorder.stop();
                } catch (RuntimeException re) {
                    resultPath = null;
                }
                isRecording = false;
            }
            if (recorderPrepared) {
                mediaRecorder.reset();
                recorderPrepared = false;
            }
            mediaRecorder.release();
            mediaRecorder = null;
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }

    /**
     * The result goes out after super.onDestroy. Resetting the handle to 0 means the callback
     * fires at most once, and not at all if onCreate closed early.
     */
    @Override
    public final void onDestroy() {
        // The camera is released before super.onDestroy, whatever the result, and so are a
        // review's player and tick and the record button's blink.
        if (cameraController != null) {
            cameraController.release();
            cameraController = null;
        }
        if (progressHandler != null)
            progressHandler.removeCallbacksAndMessages(null);
        if (mediaPlayer != null)
            mediaPlayer.release();
        if (blinkTimer != null)
            blinkTimer.cancel();
        super.onDestroy();
        if (nativeHandle != 0) {
            NativeOnResult(nativeHandle, resultPath, resultMimeType, resultCode, resultData);
            nativeHandle = 0;
        }
    }

    @Override
    public final void onPause() {
        // Audio keeps recording across a pause when the native tools can pause it. The chronometer
        // is frozen and the time noted unless background recording is on. If the tools are missing
        // or the pause fails, recording is stopped as if the user had pressed stop.
        if (captureMode == 1) {
            if (isRecording) {
                if (!backRecording) {
                    pauseTime = SystemClock.elapsedRealtime();
                    recordTimer.stop();
                }
                MultimediaToolsImpl multimediaTools = NativeGetMultimediaToolsImpl(nativeHandle);
                if (multimediaTools == null || !multimediaTools.pauseAudioRecording(this)) {
                    stopVideoRecording();
                }
            }
        } else {
            // In the camera modes, leaving the screen stops and frees any video recorder.
            releaseRecorder();
        }
        if (isPreviewRunning) {
            cameraController.onPause();
        }
        super.onPause();
    }

    @Override
    public final void onResume() {
        super.onResume();
        if (captureMode == 1) {
            if (isRecording) {
                // pauseTime is set only when background recording is off. Moving the base forward
                // by the paused time keeps the shown time where it stopped. Example: base 1000,
                // paused at 5000, resumed at 8000 gives base 4000, so it still shows 4 s.
                if (pauseTime > 0) {
                    recordTimer.setBase(recordTimer.getBase() + SystemClock.elapsedRealtime() - pauseTime);
                    pauseTime = 0;
                    recordTimer.start();
                }
                MultimediaToolsImpl multimediaTools = NativeGetMultimediaToolsImpl(nativeHandle);
                if (multimediaTools != null) {
                    multimediaTools.resumeAudioRecording(this);
                }
            }
        } else if (isPreviewRunning) {
            cameraController.onResume();
        }
    }

    @Override
    public final void onStart() {
        super.onStart();
        // The listener exists only in camera modes, so audio mode skips this.
        if (orientationListener != null) {
            orientationListener.enable();
        }
    }

    @Override
    public final void onStop() {
        if (orientationListener != null) {
            orientationListener.disable();
        }
        super.onStop();
    }
}
