package com.e1c.mobile;

import android.content.Intent;

/**
 * Keeps the intent that started or re-opened the app (a file, a link, a share) until the core is
 * ready, then hands it to the core.
 */
public final class Starter {
    /**
     * Class name of the component the app was last started through.
     */
    public static String name;
    /**
     * At most one intent is kept; a newer one replaces one not yet processed.
     */
    public static Intent pendingIntent;
    public static boolean ready;

    public static native void NativeProcessIntent(String action, String data, String type, boolean atStartup);

    /**
     * Only an intent that carries data or a shared item is kept; a plain launch is not.
     */
    public static synchronized void handleIntent(Intent intent) {
        if (intent == null)
            return;
        if (intent.getComponent() != null)
            name = intent.getComponent().getClassName();
        if (intent.getData() != null || intent.hasExtra(Intent.EXTRA_STREAM) || intent.hasExtra(Intent.EXTRA_TEXT))
            pendingIntent = intent;
    }

    public static synchronized void setReady(boolean isReady) {
        ready = isReady;
        // Becoming ready delivers any intent kept meanwhile, marked as at startup.
        if (isReady)
            processPendingIntent(true);
    }

    public static synchronized void processPendingIntent(boolean atStartup) {
        Intent intent = pendingIntent;
        if (!ready || intent == null)
            return;
        // Cleared before the core is called, so each intent reaches the core once.
        pendingIntent = null;
        String data = intent.getDataString();
        // The data is the URI first, then the shared stream as text, then the shared text; it can
        // still be null.
        if (data == null && intent.hasExtra(Intent.EXTRA_STREAM))
            data = String.valueOf(intent.getParcelableExtra(Intent.EXTRA_STREAM));
        if (data == null)
            data = intent.getStringExtra(Intent.EXTRA_TEXT);
        NativeProcessIntent(intent.getAction(), data, intent.getType(), atStartup);
    }
}
