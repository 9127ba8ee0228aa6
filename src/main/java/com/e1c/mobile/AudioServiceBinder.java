/*
 * Binder carrying a reference to an AudioForegroundService, so whoever holds it can reach the
 * service object.
 */
package com.e1c.mobile;

import android.os.Binder;

public final class AudioServiceBinder extends Binder {
    public final AudioForegroundService service;

    public AudioServiceBinder(AudioForegroundService service) {
        this.service = service;
    }
}
