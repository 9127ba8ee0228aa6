package compat;

import android.app.NotificationChannel;

/**
 * Settings of the calls' notification channel: the call's notice makes no sound and no badge.
 */
public final class PlatformCompat {
    public static void applyChannelSettings(NotificationChannel channel) {
        // A null sound leaves the channel's notifications silent.
        channel.setSound(null, null);
        channel.setShowBadge(false);
    }
}
