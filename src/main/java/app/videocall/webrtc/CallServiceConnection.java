/*
 * Runs when the call's foreground service binds. On API 26 and above it first creates the
 * notification channel. It then stores the bound service on the CallService and promotes that
 * service to the foreground with a call notification built from CallService's notification info.
 * On unbind it clears the stored service.
 */
package app.videocall.webrtc;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;

import channels.NotificationChannelFactory;
import compat.PlatformCompat;
import services.ForegroundHelper;

import com.e1c.mobile.App;
import com.e1c.mobile.SystemServiceHelper;
import com.e1c.mobile.videocalls.CallService;

public final class CallServiceConnection implements ServiceConnection {
    public final CallService service;

    public CallServiceConnection(CallService service) { this.service = service; }

    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        // Notification channels exist only from API 26, so older versions skip this step; on newer
        // ones the channel has to be registered before the notification below is posted.
        if (Build.VERSION.SDK_INT >= 26) {
            Context context = App.sActivity.getApplicationContext();
            NotificationChannel channel = NotificationChannelFactory.create();
            PlatformCompat.applyChannelSettings(channel);
            ((NotificationManager) SystemServiceHelper.getNotificationManager(context)).createNotificationChannel(channel);
        }
        CallService callService = this.service;
        // The cast requires the binder to be a CallServiceBinder; any other IBinder throws
        // ClassCastException here.
        callService.foregroundService = ((CallServiceBinder) iBinder).service;
        // 2131558400: string resource with the notification text
        Notification notification = CallService.buildNotification(App.sActivity.getString(2131558400), callService.notificationInfo);
        // From API 29 the helper starts the foreground; below that the service's own
        // startForeground is called with this fixed notification id.
        if (Build.VERSION.SDK_INT >= 29) {
            ForegroundHelper.startForeground(callService.foregroundService, notification);
        } else {
            callService.foregroundService.startForeground(1879048194, notification);
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
        // Until the next onServiceConnected, foregroundService stays null.
        this.service.foregroundService = null;
    }
}
