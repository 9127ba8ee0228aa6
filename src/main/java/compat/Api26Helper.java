/*
 * Static helpers for the recording notification's channel and its vibration.
 * createNotificationChannel and setChannelId share CHANNEL_ID, so a builder passed to setChannelId
 * posts into the channel built here once that channel is registered.
 */
package compat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.VibrationEffect;

import com.e1c.mobile.App;

/**
 * Android 8 calls of the multimedia tools: the recording notification's channel and the short
 * vibration.
 */
public final class Api26Helper {
    public static final String CHANNEL_ID = "multimedia";

    public static NotificationChannel createNotificationChannel() {
        // The channel's visible name is the app's label, read through App.sActivity, which must be
        // set before this runs.
        CharSequence name = App.sActivity.getApplicationInfo().loadLabel(App.sActivity.getPackageManager());
        return new NotificationChannel(CHANNEL_ID, name, NotificationManager.IMPORTANCE_LOW);
    }

    public static void setChannelId(Notification.Builder builder) {
        builder.setChannelId(CHANNEL_ID);
    }

    public static VibrationEffect createVibrationEffect() {
        return VibrationEffect.createOneShot(400, VibrationEffect.DEFAULT_AMPLITUDE);
    }
}
