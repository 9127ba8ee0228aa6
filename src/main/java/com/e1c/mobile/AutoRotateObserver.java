/*
 * Reacts to a settings change according to mode. Mode 0 syncs the App's rotation lock with the
 * system accelerometer-rotation setting. Modes 1 and 2 report a multimedia content change with
 * flags 0 and 0x2. Any other mode does the same lock sync on a CaptureActivity. The activity must
 * be of the type its mode expects, or the cast throws ClassCastException. Enabling or disabling
 * the orientation listener happens only when the lock value actually changes.
 */
package com.e1c.mobile;

import android.app.Activity;
import android.os.Handler;
import android.provider.Settings;

public final class AutoRotateObserver extends android.database.ContentObserver {

    public final int mode;
    public final Activity activity;

    public AutoRotateObserver(final Activity activity, final Handler handler, final int mode) {
        super(handler);
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onChange(final boolean selfChange) {
        switch (mode) {
            case 0: {
                final App app = (App) activity;
                final ScreenOrientationListener orientationListener = app.orientationListener;
                if (orientationListener == null) {
                    return;
                }
                final boolean lockEnabled;
                // A setting of 0, or a missing setting, means auto-rotate is off, so the lock is
                // enabled.
                if (Settings.System.getInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 0) {
                    lockEnabled = true;
                }
                else {
                    lockEnabled = false;
                }
                // Repeated notifications carrying the same value leave the listener alone.
                if (app.lockDeviceOrientation != lockEnabled) {
                    app.lockDeviceOrientation = lockEnabled;
                    if (lockEnabled) {
                        orientationListener.disable();
                    }
                    else {
                        orientationListener.enable();
                    }
                }
                return;
            }
            case 1:
                // Without a content view, no change is reported.
                if (((App) activity).contentView == null) {
                    return;
                }
                App.notifyMultimediaContentChanged(0);
                return;
            case 2:
                if (((App) activity).contentView == null) {
                    return;
                }
                App.notifyMultimediaContentChanged(0x2);
                return;
        }
        // This is reached only for modes other than 0–2, because each of those cases returns.
        super.onChange(selfChange);
        final com.google.zxing.client.android.CaptureActivity captureActivity = (com.google.zxing.client.android.CaptureActivity) activity;
        if (captureActivity.orientationListener == null) {
            return;
        }
        final boolean lockEnabled;
        if (Settings.System.getInt(captureActivity.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 0) == 0) {
            lockEnabled = true;
        }
        else {
            lockEnabled = false;
        }
        // As in mode 0, nothing happens unless the lock value has changed.
        if (captureActivity.rotationLocked == lockEnabled) {
            return;
        }
        captureActivity.rotationLocked = lockEnabled;
        if (lockEnabled) {
            captureActivity.orientationListener.disable();
        }
        else {
            captureActivity.orientationListener.enable();
        }
    }
}
