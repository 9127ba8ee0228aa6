/*
 * Installs a CrashHandler for this application as the process default handler for uncaught
 * exceptions.
 */
package com.e1c.mobile;

import android.app.Application;

public class E1cApplication extends Application {

    @Override
    public final void onCreate() {
        super.onCreate();

        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
    }
}
