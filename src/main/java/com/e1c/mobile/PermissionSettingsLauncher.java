package com.e1c.mobile;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

/**
 * Opens a settings screen where the user grants what a dialog can no longer ask for: mode 0 the
 * all-files access screen (answered at request code 9500), mode 1 the app's details screen for
 * the photo library (9501).
 */
public final class PermissionSettingsLauncher implements Runnable {
    public final long requestId;
    public final int mode;

    public PermissionSettingsLauncher(long requestId, int mode) {
        this.requestId = requestId;
        this.mode = mode;
    }

    @Override
    public void run() {
        App app = App.sActivity;
        // The package URI points the settings screen at this app.
        Uri uri = Uri.parse("package:" + app.getPackageName());
        Intent intent;
        int requestCode;
        RequestSpec pending;
        if (mode == 0) {
            intent = new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, uri);
            requestCode = 9500;
            pending = new RequestSpec(requestId, 1);
        } else {
            intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, uri);
            requestCode = 9501;
            pending = new RequestSpec(requestId, 0);
        }
        // Recorded before the screen opens, so the result can find it.
        App.pendingPermissionRequests.add(pending);
        try {
            app.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            // With no screen to open, the request is dropped and the core told it was refused.
            App.pendingPermissionRequests.remove(pending);
            App.NativeOnPermission(requestId, false);
        }
    }
}
