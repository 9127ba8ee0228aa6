/*
 * A timer job that, on each tick, posts a kind-0 UiActionTask to the UI thread. That task flips
 * flashOn and recolours the record button.
 */
package com.e1c.mobile;

public final class CaptureFlashTask extends java.util.TimerTask {
    public final CaptureActivity activity;
    public boolean flashOn;

    public CaptureFlashTask(final CaptureActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void run() {
        this.activity.runOnUiThread(new UiActionTask(0, this));
    }
}
