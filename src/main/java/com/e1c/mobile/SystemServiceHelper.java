package com.e1c.mobile;

import android.Manifest;
import android.content.Context;

/**
 * System services looked up for the tools and the calls.
 */
public final class SystemServiceHelper {
    public static Object getNotificationManager(Context context) {
        return context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** 0 (granted) when the app may connect to Bluetooth devices. */
    public static int checkBluetoothPermission(Context context) {
        // This is PackageManager.PERMISSION_GRANTED (0) or PERMISSION_DENIED (-1).
        return context.checkSelfPermission(Manifest.permission.BLUETOOTH_CONNECT);
    }
}
