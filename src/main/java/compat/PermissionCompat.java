/*
 * Thin wrappers over Context.checkSelfPermission and Activity.requestPermissions. Each check
 * returns PackageManager's granted or denied value, and the answer to a request comes back to the
 * activity's permission-result callback.
 */
package compat;

import android.Manifest;
import android.app.Activity;
import android.content.Context;

/**
 * Permission checks of the media library, and its request under client code 12361.
 */
public final class PermissionCompat {
    public static int checkReadMediaImages(Context context) {
        return context.checkSelfPermission(Manifest.permission.READ_MEDIA_IMAGES);
    }

    public static int checkReadMediaVideo(Context context) {
        return context.checkSelfPermission(Manifest.permission.READ_MEDIA_VIDEO);
    }

    public static int checkReadExternalStorage(Context context) {
        return context.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    public static int checkReadMediaVisualUserSelected(Context context) {
        return context.checkSelfPermission(Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED);
    }

    /**
     * Every request uses the same fixed code, and the activity's result callback recognises the
     * answer by that code.
     */
    public static void requestPermissions(Activity activity, String[] permissions) {
        activity.requestPermissions(permissions, 12361);
    }
}
