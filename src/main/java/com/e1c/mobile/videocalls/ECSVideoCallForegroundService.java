package com.e1c.mobile.videocalls;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import app.videocall.webrtc.CallServiceBinder;

/**
 * Keeps a call's camera and microphone going while the app is in the background; bound by
 * CallService, whose connection puts it in the foreground with the call notification.
 */
public final class ECSVideoCallForegroundService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        // A new binder per bind, holding this service so the connection can reach it.
        return new CallServiceBinder(this);
    }
}
