package com.e1c.mobile;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Keeps audio recording going while the app is in the background; bound by MultimediaToolsImpl,
 * which puts it in the foreground with its notification.
 */
public final class AudioForegroundService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this service.
        return new AudioServiceBinder(this);
    }
}
