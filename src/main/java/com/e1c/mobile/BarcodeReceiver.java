package com.e1c.mobile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives each code the barcode scanner reads and hands its text to the core.
 */
public final class BarcodeReceiver extends BroadcastReceiver {
    public static native void NativeOnBarcodeReceived(String text);

    @Override
    public void onReceive(Context context, Intent intent) {
        String text = intent.getStringExtra("BARCODE_RECEIVED");
        // Intents without the extra are ignored; an empty text still reaches the core.
        if (text != null)
            NativeOnBarcodeReceived(text);
    }
}
