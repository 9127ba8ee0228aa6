package servicecompat;

import android.app.Notification;
import android.content.pm.ServiceInfo;

import com.e1c.mobile.AudioForegroundService;

/**
 * Android 11 start of the recording service in the foreground, as a microphone service.
 */
public final class Api30Helper {
    public static void startForeground(AudioForegroundService service, Notification notification) {
        // The first argument is the notification id, 0x70000000, kept apart from the call
        // service's 0x70000002.
        service.startForeground(0x70000000, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE);
    }
}
