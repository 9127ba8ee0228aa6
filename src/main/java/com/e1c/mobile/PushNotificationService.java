package com.e1c.mobile;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Hands the push or local notification that an intent carries to the core: the text, title,
 * base and data extras, and whether it was a local notification.
 */
public final class PushNotificationService {
    /**
     * Throws when the core's notification library is not linked.
     */
    public static native void NativeFake();

    /**
     * running is true for an intent that reaches an app already running (handleIntent) and false
     * for the intent that started it (processIntent).
     */
    public static native void NativeProcessNotification(String base, String text, String title, String data, boolean local, boolean running);

    /**
     * An intent delivered to a running app, e.g. to a re-created activity.
     */
    public static void handleIntent(Intent intent) {
        process(intent, true);
    }

    /**
     * The intent that started the app.
     */
    public static void processIntent(Intent intent) {
        process(intent, false);
    }

    public static void process(Intent intent, boolean running) {
        Bundle extras = intent == null ? null : intent.getExtras();
        if (extras == null)
            return;
        String text = extras.getString("text");
        // Only an intent with non-empty text and a "local" extra counts as a notification; a plain
        // launch returns here.
        if (text == null || text.isEmpty() || extras.get("local") == null)
            return;
        // A missing base, title or data extra reaches the core as an empty string.
        NativeProcessNotification(extras.getString("base", ""), text, extras.getString("title", ""),
                extras.getString("data", ""), extras.getBoolean("local"), running);
    }

    /**
     * The app's own look for a notification it posts: its icon, and a tap that brings the app
     * back.
     */
    public static void configureNotificationBuilder(Context context, Notification.Builder builder) {
        int icon = context.getApplicationInfo().icon;
        // An app without an icon of its own (0) gets a system icon, so the builder always has a
        // small icon.
        builder.setSmallIcon(icon != 0 ? icon : android.R.drawable.ic_btn_speak_now);
        // SINGLE_TOP reuses the activity already on top instead of starting another copy; the
        // immutable flag is the mutability choice recent platform versions require.
        Intent intent = new Intent(context, App.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        builder.setContentIntent(PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_IMMUTABLE));
    }
}
