package com.e1c.mobile;

import android.app.AlertDialog;
import android.content.DialogInterface;

/**
 * UI-thread work on a held object, chosen by mode; mode 1 tells the user that the native
 * libraries did not load and closes the app from its button; mode 4 shows the camera controls
 * while the camera previews and hides them when it stops; mode 5 puts the floating toolbar's
 * panels at rest.
 */
public final class ActivityHolder implements Runnable {
    public final int mode;
    public final Object activity;

    public ActivityHolder(int mode, Object activity) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public void run() {
        // Any other mode does nothing.
        switch (mode) {
            case 1: {
                // The core is not loaded, so its string table cannot be used here.
                App app = (App) activity;
                AlertDialog alert = new AlertDialog.Builder(app).create();
                alert.setMessage(app.getString(R.string.nativeLibrariesNotLoaded));
                // The listener is built with mode 2; per the class comment, its button closes the
                // app.
                alert.setButton(DialogInterface.BUTTON_POSITIVE, app.getString(R.string.close),
                        new DialogClickListener(this, 2));
                // Not cancelable, so back and outside touches do not dismiss it; the button is the
                // only way out.
                alert.setCancelable(false);
                alert.show();
                break;
            }
            case 4: {
                CameraOldImpl camera = (CameraOldImpl) activity;
                // previewing is read when this runs on the UI thread, not when it was posted.
                camera.activity.setControlsVisible(camera.previewing);
                break;
            }
            // Mode 5 expects a ToggleAnimationListener.
            case 5:
                // The floating toolbar's overflow has finished opening or closing.
                ((ToggleAnimationListener) activity).host.setPanelsAtRest();
                break;
        }
    }
}
