package com.e1c.mobile;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the results of BluetoothDiscovery's search: each device found reaches the core, and at the end of the
 * search the receiver unregisters itself and tells the core, through BluetoothDiscovery's natives.
 */
public final class PrinterDiscoveryReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction())) {
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // A found broadcast without a device extra is dropped, and the core hears nothing.
            if (device != null)
                BluetoothDiscovery.NativeOnPrinterFound(device.getName(), device.getAddress());
        } else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intent.getAction())) {
            // The flag is cleared before the core hears of the end, so a new search started from
            // that callback finds no search running.
            BluetoothConnection.discoveryRunning = false;
            // The receiver serves a single search and must be registered again for the next one.
            App.sActivity.unregisterReceiver(this);
            BluetoothDiscovery.NativeOnPrinterSearchFinished();
        }
    }
}
