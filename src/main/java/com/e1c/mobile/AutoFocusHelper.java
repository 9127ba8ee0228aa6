package com.e1c.mobile;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

/**
 * Keeps the preview in focus on cameras without continuous focus: it focuses at once and again
 * every two seconds until stop() stops it.
 */
@SuppressWarnings("deprecation")
public final class AutoFocusHelper implements Camera.AutoFocusCallback, Runnable {
    public static final long INTERVAL_MS = 2000;

    public final Camera camera;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public boolean active;

    public AutoFocusHelper(Camera camera) {
        this.camera = camera;
        String mode = camera.getParameters().getFocusMode();
        // Only auto and macro focus need repeated requests; in any other mode the helper stays
        // inactive and does nothing.
        active = Camera.Parameters.FOCUS_MODE_AUTO.equals(mode) || Camera.Parameters.FOCUS_MODE_MACRO.equals(mode);
        run();
    }

    @Override
    public void run() {
        if (!active)
            return;
        try {
            // A throw here ends the cycle, since no callback follows to schedule the next run.
            camera.autoFocus(this);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAutoFocus(boolean success, Camera camera) {
        // The next request comes two seconds after each one completes, on the main thread, whether
        // or not it succeeded.
        if (active)
            handler.postDelayed(this, INTERVAL_MS);
    }

    /** Stops focusing, leaving no pending run or focus request behind. */
    public void stop() {
        if (!active)
            return;
        active = false;
        // The pending rerun is removed before the focus in progress is cancelled.
        handler.removeCallbacks(this);
        try {
            camera.cancelAutoFocus();
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }
}
