package com.google.zxing.client.android;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Closes the scanner after five minutes without a code read.
 */
public final class InactivityTimer implements Runnable {
    public static final long INACTIVITY_DELAY_MS = 5 * 60 * 1000L;

    private final Activity activity;
    /**
     * The main looper runs the close on the UI thread, whichever thread calls restart.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public InactivityTimer(Activity activity) {
        this.activity = activity;
    }

    /** A code was read, or the screen came back: the wait starts again. */
    public void restart() {
        // Drop the pending close first so only one is ever queued; otherwise an earlier one would
        // still fire.
        handler.removeCallbacks(this);
        handler.postDelayed(this, INACTIVITY_DELAY_MS);
    }

    public void cancel() {
        handler.removeCallbacks(this);
    }

    @Override
    public void run() {
        activity.finish();
    }
}
