package com.google.zxing.client.android;

import android.app.Activity;
import android.database.ContentObserver;
import android.view.OrientationEventListener;

import com.e1c.mobile.Utils;

/**
 * The barcode scanner screen. It turns with the device by itself: t follows the sensor, d the
 * auto-rotate setting.
 */
public class CaptureActivity extends Activity {
    /**
     * Watches the system auto-rotate setting.
     */
    public ContentObserver d;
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
     * The SCREEN_ORIENTATION_* value of a display rotation in quarter turns.
     */
    public int a(int rotation) {
        return Utils.orientationFromRotation(rotation);
    }
}
