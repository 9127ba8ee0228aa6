package com.e1c.mobile;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Bluetooth link of the printing tools: a serial-port (RFCOMM) socket to the printer, opened on first use; two
 * links are equal when they reach the same device.
 */
public class BluetoothConnection implements StreamConnection {
    /**
     * The standard Serial Port Profile UUID.
     */
    public static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    /**
     * The default adapter, which is null on a device without Bluetooth.
     */
    public static BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    public static boolean discoveryRunning;
    public static BroadcastReceiver discoveryReceiver = new PrinterDiscoveryReceiver();

    public final BluetoothDevice device;
    public BluetoothSocket socket;

    public BluetoothConnection(String address) {
        // getRemoteDevice throws IllegalArgumentException on an address that is not in valid form.
        device = adapter.getRemoteDevice(address);
    }

    @Override
    public boolean isConnected() {
        if (socket == null) {
            try {
                // Discovery slows a connection, so it is cancelled before connecting.
                adapter.cancelDiscovery();
                BluetoothSocket opened = device.createRfcommSocketToServiceRecord(SERIAL_PORT);
                // connect blocks until it connects or fails; keep this call off the main thread.
                opened.connect();
                // Kept only once connected, so a failed try is made again on the next call.
                socket = opened;
            } catch (IOException | SecurityException e) {
                // An I/O failure or a missing permission reads as not connected.
                return false;
            }
        }
        return socket.isConnected();
    }

    @Override
    public OutputStream openOutputStream() throws BluetoothException {
        try {
            return socket.getOutputStream();
        } catch (IOException | NullPointerException e) {
            throw new BluetoothException("Cannot write to " + device.getAddress(), 4);
        }
    }

    @Override
    public InputStream openInputStream() throws BluetoothException {
        try {
            return socket.getInputStream();
        } catch (IOException | NullPointerException e) {
            throw new BluetoothException("Cannot read from " + device.getAddress(), 4);
        }
    }

    @Override
    public void close() throws BluetoothException {
        // Nothing to close when the link never opened. socket stays set after closing, so a later
        // isConnected reports the closed socket and does not reopen.
        if (socket == null)
            return;
        try {
            socket.close();
        } catch (IOException e) {
            throw new BluetoothException(e.getMessage(), 4);
        }
    }

    @Override
    public boolean equals(Object other) {
        // Equality and hash both follow the device, so two links to one printer count as one in
        // sets and maps.
        return other instanceof BluetoothConnection && ((BluetoothConnection) other).device.equals(device);
    }

    @Override
    public int hashCode() {
        return device.hashCode();
    }
}
