package com.e1c.mobile;

import android.bluetooth.BluetoothAdapter;

/**
 * Bluetooth link of the printing tools.
 */
public class BluetoothConnection {
    public static BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
}
