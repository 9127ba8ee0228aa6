package compat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;

/**
 * Registers a receiver of system broadcasts, which Android 13 and later want marked exported.
 */
public final class ReceiverCompat {
    public static void registerReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        // The exported flag lets broadcasts from outside the app, including the system's, reach
        // the receiver.
        context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
    }
}
