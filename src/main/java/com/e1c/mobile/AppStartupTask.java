/*
 * Starts the app. It creates the shared scheduled executor if there is none, initialises the
 * native side, and passes the launch intent to push-notification processing before marking Starter
 * ready. It then tries advertising managers by reflection: the Google one first, and the Huawei
 * one only when Google did not return true. Last, it wakes a thread waiting on lock.
 */
package com.e1c.mobile;

import android.app.Activity;

public final class AppStartupTask implements Runnable {
    public final App app;
    public final Object lock;

    public AppStartupTask(final App app, final Object lock) {
        super();
        this.app = app;
        this.lock = lock;
    }

    @Override
    public final void run() {
        if (UIThread.executor == null) {
            // we create background thread for internal usage
            UIThread.executor = new java.util.concurrent.ScheduledThreadPoolExecutor(15);
        }
        App.NativeAppInit(null);
        
        PushNotificationService.processIntent(this.app.getIntent());
    	Starter.setReady(true);

        boolean advertisingInitialized = false;
        try {
        	final Class<?> mgrClazz = Class.forName("com.e1c.mobile.ads.google.AdvertisingManagerImpl");
        	final java.lang.reflect.Method m = mgrClazz.getDeclaredMethod("initialize", Activity.class);
        	// The receiver is ignored for a static method. A missing class or method, or any
        	// thrown exception, leaves the flag false.
        	advertisingInitialized = (Boolean) m.invoke(mgrClazz, App.sActivity);
        } catch (Throwable e) {
		}        
        if (!advertisingInitialized) {
            try {
            	final Class<?> mgrClazz = Class.forName("com.e1c.mobile.ads.huawei.AdvertisingManagerImpl");
            	final java.lang.reflect.Method m = mgrClazz.getDeclaredMethod("initialize", Activity.class);
            	advertisingInitialized = (Boolean) m.invoke(mgrClazz, App.sActivity);
            } catch (Throwable e) {
    		}        
        }
        synchronized (this.lock) {
            // notify wakes at most one thread, and only one already waiting on lock when this
            // runs.
            this.lock.notify();
        }
    }
}
