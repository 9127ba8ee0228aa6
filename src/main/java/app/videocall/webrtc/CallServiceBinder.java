/*
 * Binder returned when the call foreground service is bound. CallServiceConnection casts the
 * IBinder it receives to this class to read the service object.
 */
package app.videocall.webrtc;

import android.os.Binder;

import com.e1c.mobile.videocalls.ECSVideoCallForegroundService;

public final class CallServiceBinder extends Binder {
    public final ECSVideoCallForegroundService service;

    public CallServiceBinder(ECSVideoCallForegroundService eCSVideoCallForegroundService) {
        this.service = eCSVideoCallForegroundService;
    }
}
