/*
 * Passes download-complete broadcasts on to the core only for ids that App registered. Each id is
 * claimed from App.downloadIds under that set's lock, so it is reported at most once.
 */
package com.e1c.mobile;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Mode 2: reports each finished download that App started to the native core.
 */
public final class DownloadReceiver extends BroadcastReceiver {
    public final int mode;

    public DownloadReceiver(int mode) {
        this.mode = mode;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (mode != 2 || !DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(intent.getAction()))
            return;
        long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
        boolean ours;
        synchronized (App.downloadIds) {
            // Removing the id both tests and consumes it, so a second broadcast for the same id is
            // dropped.
            ours = App.downloadIds.remove(id);
        }
        if (ours)
            App.notifyDownloadComplete(id);
    }
}
