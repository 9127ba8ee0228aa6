package com.google.zxing.client.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.e1c.mobile.App;
import com.e1c.mobile.AutoRotateObserver;
import com.e1c.mobile.R;
import com.e1c.mobile.ScreenOrientationListener;
import com.e1c.mobile.Utils;
import com.google.zxing.client.android.oldcamera.CameraManager;

import java.io.IOException;

import app.widget.BeepManager;
import scan.decode.ActionClickListener;
import scan.decode.AmbientLightManager;
import scan.decode.ResultPoint;
import scan.handler.ResultHandler;

/**
 * The barcode scanner screen: the camera preview under a viewfinder, scanning continuously for the barcode types
 * the core asked for; each code read is broadcast, and scanning goes on until back. The camera runs while the
 * preview's surface exists. It turns with the device by itself: orientationListener follows the sensor,
 * autoRotateObserver the auto-rotate setting.
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback {
    public static final String EXTRA_FORMATS = "formats";
    public static final String EXTRA_STATUS = "status";

    /**
     * Watches the system auto-rotate setting.
     */
    public ContentObserver autoRotateObserver;
    /**
     * The camera.
     */
    public CameraManager cameraManager;
    /**
     * Handles decode results; null while the screen is paused.
     */
    public ResultHandler resultHandler;
    /**
     * The viewfinder.
     */
    public ViewfinderView viewfinderView;
    /**
     * The status text.
     */
    public TextView statusView;
    /**
     * Closes the screen after a long time without a code.
     */
    public InactivityTimer inactivityTimer;
    /**
     * Beeps and vibrates for each code read.
     */
    public BeepManager beepManager;
    /**
     * Switches the torch in the flash's automatic mode.
     */
    public AmbientLightManager ambientLightManager;
    /**
     * Holds the thumbnail of the last code read.
     */
    public RelativeLayout thumbnailLayout;
    /**
     * The thumbnail of the last code read.
     */
    public ImageView thumbnailView;
    /**
     * The status text the core gave.
     */
    public String statusText;
    /**
     * Follows the device orientation while rotation is not locked.
     */
    public OrientationEventListener orientationListener;
    /**
     * The user has locked rotation.
     */
    public boolean rotationLocked;
    /**
     * When the tentative orientation was first seen, 0 when none is pending.
     */
    public long tentativeOrientationTime;
    /**
     * The orientation applied to the screen.
     */
    public int appliedOrientation;
    /**
     * The tentative orientation, applied once it has been held long enough.
     */
    public int tentativeOrientation;
    /**
     * Draws the result points on a thumbnail.
     */
    public Canvas thumbnailCanvas;
    public Paint pointPaint;
    /**
     * The flash: 2 automatic, 3 on, 4 off.
     */
    public int flashMode = 4;

    public int[] formats;
    public Button flashButton;
    public SurfaceView preview;
    /**
     * The preview's surface exists.
     */
    public boolean hasSurface;

    /**
     * The core's entry: opens the scanner for the barcode types it wants (see scan.decode.BarcodeFormats), with
     * the status text shown after each code read.
     */
    public static void start(int[] barcodeTypes, String statusText) {
        // The intent names this class directly and carries the formats and status text as extras.
        App activity = App.sActivity;
        activity.startActivity(new Intent(activity, CaptureActivity.class)
                .putExtra(EXTRA_FORMATS, barcodeTypes).putExtra(EXTRA_STATUS, statusText));
    }

    /**
     * The SCREEN_ORIENTATION_* value of a display rotation in quarter turns.
     */
    public int orientationFromRotation(int rotation) {
        return Utils.orientationFromRotation(rotation);
    }

    /**
     * Draws the line between two result points on a thumbnail scaled by scale from the decoded frame.
     */
    public static void drawLine(Canvas canvas, Paint paint, ResultPoint a, ResultPoint b, float scale) {
        if (a != null && b != null)
            canvas.drawLine(scale * a.x, scale * a.y, scale * b.x, scale * b.y, paint);
    }

    /**
     * Shows the flash mode on its button, each mode in its own colour.
     */
    public void showFlashMode() {
        // Any value other than 2 or 3 shows as off.
        switch (flashMode) {
            case 2:
                flashButton.setText("Flash: auto");
                flashButton.setBackgroundColor(0xFF1565C0);
                break;
            case 3:
                flashButton.setText("Flash: on");
                flashButton.setBackgroundColor(0xFFF9A825);
                break;
            default:
                flashButton.setText("Flash: off");
                flashButton.setBackgroundColor(0xFF424242);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        formats = intent.getIntArrayExtra(EXTRA_FORMATS);
        // Missing formats are passed on as an empty array.
        if (formats == null)
            formats = new int[0];
        statusText = intent.getStringExtra(EXTRA_STATUS);

        FrameLayout root = new FrameLayout(this);
        preview = new SurfaceView(this);
        root.addView(preview);
        viewfinderView = new ViewfinderView(this);
        root.addView(viewfinderView);
        thumbnailLayout = new RelativeLayout(this);
        root.addView(thumbnailLayout);
        thumbnailView = new ImageView(this);
        statusView = new TextView(this);
        statusView.setTextColor(0xFFFFFFFF);
        statusView.setGravity(Gravity.CENTER);
        LinearLayout bottom = new LinearLayout(this);
        bottom.setOrientation(LinearLayout.VERTICAL);
        bottom.addView(statusView);
        LinearLayout buttons = new LinearLayout(this);
        flashButton = new Button(this);
        flashButton.setTextColor(0xFFFFFFFF);
        // Action 0 is the flash button and 1 is back.
        flashButton.setOnClickListener(new ActionClickListener(this, 0));
        Button back = new Button(this);
        back.setText("Back");
        back.setTextColor(0xFFFFFFFF);
        back.setBackgroundColor(0xFFC62828);
        back.setOnClickListener(new ActionClickListener(this, 1));
        // Zero width with equal weights gives the two buttons equal halves.
        buttons.addView(flashButton, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        buttons.addView(back, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        bottom.addView(buttons);
        // Added last, so it draws over the preview and the viewfinder, anchored at the bottom.
        root.addView(bottom, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        setContentView(root);

        thumbnailCanvas = new Canvas();
        pointPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        pointPaint.setColor(0xFF00C853);
        inactivityTimer = new InactivityTimer(this);
        beepManager = new BeepManager();
        beepManager.activity = this;
        ambientLightManager = new AmbientLightManager();
        ambientLightManager.context = this;
        // Null on devices without a light sensor.
        ambientLightManager.lightSensor = ((SensorManager) getSystemService(Context.SENSOR_SERVICE)).getDefaultSensor(Sensor.TYPE_LIGHT);
        autoRotateObserver = new AutoRotateObserver(this, new Handler(), 3);
        orientationListener = new ScreenOrientationListener(this, this);
        showFlashMode();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A new manager on each resume; the previous one is closed in onPause.
        cameraManager = new CameraManager();
        SurfaceHolder holder = preview.getHolder();
        // A surface that outlived the pause is used at once; otherwise scanning waits for
        // surfaceCreated.
        if (hasSurface)
            startScanning(holder);
        else
            holder.addCallback(this);
    }

    /**
     * Opens the camera on the preview's surface and starts decoding its frames.
     */
    public void startScanning(SurfaceHolder holder) {
        try {
            // Opening the camera can throw a RuntimeException, e.g. when it is in use; either
            // failure closes the screen.
            cameraManager.open(holder);
        } catch (IOException | RuntimeException exception) {
            finish();
            return;
        }
        // The viewfinder needs the preview size, so this runs after open.
        Camera.Size size = cameraManager.camera.getParameters().getPreviewSize();
        if (size != null)
            viewfinderView.setPreviewSize(size.width, size.height);
        beepManager.prepareBeep();
        inactivityTimer.restart();
        orientationListener.enable();
        resultHandler = new ResultHandler(this, cameraManager, formats);
        // The first message, which starts the preview and decoding.
        resultHandler.sendEmptyMessage(R.id.restart_preview);
    }

    @Override
    protected void onPause() {
        // Sensor, timer and light listeners stop before the camera closes.
        orientationListener.disable();
        inactivityTimer.cancel();
        ambientLightManager.stop();
        stopScanning();
        // With a surface the callback stays registered, so surfaceDestroyed still arrives and
        // onResume does not add it twice.
        if (!hasSurface)
            preview.getHolder().removeCallback(this);
        super.onPause();
    }

    /**
     * Ends the decode thread and closes the camera.
     */
    public void stopScanning() {
        // The field is cleared first, so a second call from surfaceDestroyed or onPause only
        // closes the camera.
        ResultHandler handler = resultHandler;
        if (handler != null) {
            resultHandler = null;
            try {
                // Waits until the decode thread has made its handler; before that the quit message
                // would have no target.
                handler.decodeThread.handlerInitLatch.await();
                Message.obtain(handler.decodeThread.handler, R.id.quit).sendToTarget();
                // Waits at most 500 ms, so the thread may still be running afterwards.
                handler.decodeThread.join(500);
            } catch (InterruptedException ignored) {
            }
            // Drops queued results so none arrive after the camera is closed.
            handler.removeCallbacksAndMessages(null);
        }
        if (cameraManager != null)
            cameraManager.close();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // Guards against starting twice if the callback fires again.
        if (!hasSurface) {
            hasSurface = true;
            startScanning(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Cleared before stopping so the next onResume waits for a new surface.
        hasSurface = false;
        stopScanning();
    }

    @Override
    protected void onDestroy() {
        // The observer is removed at destroy, not at pause.
        getContentResolver().unregisterContentObserver(autoRotateObserver);
        super.onDestroy();
    }
}
