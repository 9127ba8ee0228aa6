package com.e1c.mobile;

import android.content.BroadcastReceiver;

import java.util.ArrayList;
import java.util.List;

/**
 * Telephony tools of the core; each instance keeps the receivers it registered on App so they can
 * be dropped when the app ends.
 */
public final class TelephonyToolsImpl {
    public static final List<TelephonyToolsImpl> instances = new ArrayList<>();

    public final List<BroadcastReceiver> receivers = new ArrayList<>();

    public void unregisterReceivers() {
        for (BroadcastReceiver receiver : receivers) {
            // Unregistering a receiver that is already gone throws IllegalArgumentException; it is
            // ignored so the remaining receivers are still dropped.
            try {
                App.sActivity.unregisterReceiver(receiver);
            } catch (IllegalArgumentException ignored) {
                // already unregistered
            }
        }
        receivers.clear();
        // The instance leaves the registry once its receivers are dropped.
        instances.remove(this);
    }
}
