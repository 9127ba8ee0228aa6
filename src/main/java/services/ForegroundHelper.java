package services;

import android.app.Notification;
import android.content.pm.ServiceInfo;
import android.os.Build;

import com.e1c.mobile.videocalls.ECSVideoCallForegroundService;

/**
 * Android 10 start of the call's service in the foreground, as a camera and microphone service
 * where Android knows those types.
 */
public final class ForegroundHelper {
    public static void startForeground(ECSVideoCallForegroundService service, Notification notification) {
        // The camera and microphone type constants arrived in API 30, so below it the type is 0,
        // none.
        int type = Build.VERSION.SDK_INT >= 30
                ? ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA | ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE : 0;
        service.startForeground(0x70000002, notification, type);
    }
}
