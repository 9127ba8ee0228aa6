package com.e1c.mobile;

import android.content.Context;

/**
 * System services looked up for the tools and the calls.
 */
public final class SystemServiceHelper {
    public static Object getNotificationManager(Context context) {
        return context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
