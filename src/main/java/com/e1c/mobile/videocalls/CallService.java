package com.e1c.mobile.videocalls;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import app.videocall.webrtc.CallServiceConnection;
import channels.NotificationChannelFactory;

import com.e1c.mobile.App;
import com.e1c.mobile.AudioDeviceManager;
import com.e1c.mobile.PushNotificationService;

/**
 * A call in progress, made by the core when the call begins: it routes the call's audio and
 * binds the foreground service that shows the call's notification.
 */
public final class CallService {
    public static CallService instance;

    public final AudioDeviceManager audioRouter;
    public final CallServiceConnection connection;
    public ECSVideoCallForegroundService foregroundService;
    /**
     * The notification's second line, e.g. who the call is with.
     */
    public final String notificationInfo;

    public CallService(String notificationInfo) {
        // Set first, so the latest call's service is the one held.
        instance = this;
        this.notificationInfo = notificationInfo;
        audioRouter = new AudioDeviceManager();
        // Audio routing starts before the service is bound.
        audioRouter.start();
        Context context = App.sActivity.getApplicationContext();
        Intent intent = new Intent(context, ECSVideoCallForegroundService.class);
        // The package is set so the intent resolves only within this app.
        intent.setPackage(context.getPackageName());
        connection = new CallServiceConnection(this);
        // BIND_AUTO_CREATE creates the service when it is not running. bindService returns at once
        // and the service arrives through connection.
        context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    public static Notification buildNotification(String text, String info) {
        Context context = App.sActivity.getApplicationContext();
        // Ongoing, so the user cannot swipe the notification away.
        Notification.Builder builder = new Notification.Builder(context)
                .setContentTitle(text)
                .setContentText(info)
                .setOngoing(true);
        PushNotificationService.configureNotificationBuilder(context, builder);
        // Channels exist only from API 26; older systems ignore the channel.
        if (Build.VERSION.SDK_INT >= 26)
            builder.setChannelId(NotificationChannelFactory.CHANNEL_ID);
        return builder.build();
    }
}
