/*
 * Hands the bound service's instance to its owner when the binding connects, and clears it again
 * on disconnect. Only mode 2 does anything: it casts owner to MultimediaToolsImpl and the binder
 * to AudioServiceBinder.
 */
package com.e1c.mobile;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * Keeps the bound foreground service for its owner; mode 2 is the audio recording of
 * MultimediaToolsImpl.
 */
public final class ForegroundServiceConnection implements ServiceConnection {
    public final Object owner;
    public final int mode;

    public ForegroundServiceConnection(Object owner, int mode) {
        this.owner = owner;
        this.mode = mode;
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        if (mode == 2)
            ((MultimediaToolsImpl) owner).foregroundService = ((AudioServiceBinder) binder).service;
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        if (mode == 2)
            ((MultimediaToolsImpl) owner).foregroundService = null;
    }
}
