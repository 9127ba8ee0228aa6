/*
 * Runs one of four jobs chosen by the action code. Code 0 tears the app down, 1 syncs the
 * hourglass, and 2 starts App.pendingIntent for a result. Any other value asks the user to enable
 * Bluetooth. A failed start signals App.activityResultLatch, since no result will arrive.
 */
package com.e1c.mobile;

public final class AppShutdownTask implements Runnable {
    public final int action;

    public AppShutdownTask(final int action) {
        super();
        this.action = action;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0:
                // Teardown order: terminate the native app, stop the executor, unload the native
                // libraries, clear the cache, finish the activity, and drop UIEdit.instance.
                App.NativeAppTerm();
                if (UIThread.executor != null) {
                    try {
                        UIThread.executor.shutdown();
                        // The wait returns after 10 s even if tasks are still running, and an
                        // interrupt is swallowed. The field is nulled either way, so a later
                        // start-up creates a fresh executor.
                        UIThread.executor.awaitTermination(10000L, java.util.concurrent.TimeUnit.MILLISECONDS);
                    } catch (InterruptedException e) {
                    }
                    UIThread.executor = null;
                }
                App.NativeUnLoadLibs();
                // clear the graphics cache
                synchronized (GraphicsImpl.cache) {
                    // The cache is cleared under its own lock so other threads holding that lock
                    // never see it half-cleared.
                    GraphicsImpl.cache.clear();
                }
                App.sActivity.finish();
                UIEdit.instance = null;
                break;
            case 1:
                UIThread.syncHourglass();
                break;
            case 2:
                try {
                    // Any failure sets activityStartFailed and signals the latch. pendingIntent is
                    // cleared after both outcomes.
                    App.sActivity.startActivityForResult(App.pendingIntent, App.activityRequestCode);
                } catch (final Throwable e) {
                    System.out.println("Activity not found: " + App.pendingIntent);
                    System.out.println("error: " + e);
                    App.activityStartFailed = true;
                    App.activityResultLatch.signal();
                }
                App.pendingIntent = null;
                break;
            default:
                try {
                    final android.content.Intent intent = new android.content.Intent(
                            android.bluetooth.BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    // This uses request code 2000. If no activity can handle the intent, only the
                    // latch is signalled.
                    App.sActivity.startActivityForResult(intent, 2000);
                } catch (android.content.ActivityNotFoundException e) {
                    App.activityResultLatch.signal();
                }
        }
    }
}
