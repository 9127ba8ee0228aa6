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
 * preview's surface exists. It turns with the device by itself: t follows the sensor, d the auto-rotate setting.
 */
public class CaptureActivity extends Activity implements SurfaceHolder.Callback {
    public static final String EXTRA_FORMATS = "formats";
    public static final String EXTRA_STATUS = "status";

    /**
     * Watches the system auto-rotate setting.
     */
    public ContentObserver d;
    /**
     * The camera.
     */
    public CameraManager e;
    /**
     * Handles decode results; null while the screen is paused.
     */
    public ResultHandler f;
    /**
     * The viewfinder.
     */
    public ViewfinderView g;
    /**
     * The status text.
     */
    public TextView h;
    /**
     * Closes the screen after a long time without a code.
     */
    public InactivityTimer j;
    /**
     * Beeps and vibrates for each code read.
     */
    public BeepManager k;
    /**
     * Switches the torch in the flash's automatic mode.
     */
    public AmbientLightManager l;
    /**
     * Holds the thumbnail of the last code read.
     */
    public RelativeLayout m;
    /**
     * The thumbnail of the last code read.
     */
    public ImageView n;
    /**
     * The status text the core gave.
     */
    public String o;
    /**
     * Follows the device orientation while rotation is not locked.
     */
    public OrientationEventListener t;
    /**
     * The user has locked rotation.
     */
    public boolean u;
    /**
     * When the tentative orientation x was first seen, 0 when none is pending.
     */
    public long v;
    /**
     * The orientation applied to the screen.
     */
    public int w;
    /**
     * The tentative orientation, applied once it has been held long enough.
     */
    public int x;
    /**
     * Draws the result points on a thumbnail.
     */
    public Canvas y;
    public Paint z;
    /**
     * The flash: 2 automatic, 3 on, 4 off.
     */
    public int F = 4;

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
        App activity = App.sActivity;
        activity.startActivity(new Intent(activity, CaptureActivity.class)
                .putExtra(EXTRA_FORMATS, barcodeTypes).putExtra(EXTRA_STATUS, statusText));
    }

    /**
     * The SCREEN_ORIENTATION_* value of a display rotation in quarter turns.
     */
    public int a(int rotation) {
        return Utils.orientationFromRotation(rotation);
    }

    /**
     * Draws the line between two result points on a thumbnail scaled by scale from the decoded frame.
     */
    public static void b(Canvas canvas, Paint paint, ResultPoint a, ResultPoint b, float scale) {
        if (a != null && b != null)
            canvas.drawLine(scale * a.x, scale * a.y, scale * b.x, scale * b.y, paint);
    }

    /**
     * Shows the flash mode on its button, each mode in its own colour.
     */
    public void e() {
        switch (F) {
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
        if (formats == null)
            formats = new int[0];
        o = intent.getStringExtra(EXTRA_STATUS);

        FrameLayout root = new FrameLayout(this);
        preview = new SurfaceView(this);
        root.addView(preview);
        g = new ViewfinderView(this);
        root.addView(g);
        m = new RelativeLayout(this);
        root.addView(m);
        n = new ImageView(this);
        h = new TextView(this);
        h.setTextColor(0xFFFFFFFF);
        h.setGravity(Gravity.CENTER);
        LinearLayout bottom = new LinearLayout(this);
        bottom.setOrientation(LinearLayout.VERTICAL);
        bottom.addView(h);
        LinearLayout buttons = new LinearLayout(this);
        flashButton = new Button(this);
        flashButton.setTextColor(0xFFFFFFFF);
        flashButton.setOnClickListener(new ActionClickListener(this, 0));
        Button back = new Button(this);
        back.setText("Back");
        back.setTextColor(0xFFFFFFFF);
        back.setBackgroundColor(0xFFC62828);
        back.setOnClickListener(new ActionClickListener(this, 1));
        buttons.addView(flashButton, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        buttons.addView(back, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        bottom.addView(buttons);
        root.addView(bottom, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
        setContentView(root);

        y = new Canvas();
        z = new Paint(Paint.ANTI_ALIAS_FLAG);
        z.setColor(0xFF00C853);
        j = new InactivityTimer(this);
        k = new BeepManager();
        k.activity = this;
        l = new AmbientLightManager();
        l.context = this;
        l.lightSensor = ((SensorManager) getSystemService(Context.SENSOR_SERVICE)).getDefaultSensor(Sensor.TYPE_LIGHT);
        d = new AutoRotateObserver(this, new Handler(), 3);
        t = new ScreenOrientationListener(this, this);
        e();
    }

    @Override
    protected void onResume() {
        super.onResume();
        e = new CameraManager();
        SurfaceHolder holder = preview.getHolder();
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
            e.open(holder);
        } catch (IOException | RuntimeException exception) {
            finish();
            return;
        }
        Camera.Size size = e.f.getParameters().getPreviewSize();
        if (size != null)
            g.setPreviewSize(size.width, size.height);
        k.prepareBeep();
        j.b();
        t.enable();
        f = new ResultHandler(this, e, formats);
        f.sendEmptyMessage(R.id.restart_preview);
    }

    @Override
    protected void onPause() {
        t.disable();
        j.cancel();
        l.stop();
        stopScanning();
        if (!hasSurface)
            preview.getHolder().removeCallback(this);
        super.onPause();
    }

    /**
     * Ends the decode thread and closes the camera.
     */
    public void stopScanning() {
        ResultHandler handler = f;
        if (handler != null) {
            f = null;
            try {
                handler.decodeThread.handlerInitLatch.await();
                Message.obtain(handler.decodeThread.handler, R.id.quit).sendToTarget();
                handler.decodeThread.join(500);
            } catch (InterruptedException ignored) {
            }
            handler.removeCallbacksAndMessages(null);
        }
        if (e != null)
            e.close();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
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
        hasSurface = false;
        stopScanning();
    }

    @Override
    protected void onDestroy() {
        getContentResolver().unregisterContentObserver(d);
        super.onDestroy();
    }
}
