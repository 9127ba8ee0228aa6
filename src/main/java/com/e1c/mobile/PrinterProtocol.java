/*
 * Printer driver contract: open, close, move data between streams with an orientation override,
 * and print bitmaps; each step may throw BluetoothException.
 */
package com.e1c.mobile;

import android.graphics.Bitmap;

import java.io.InputStream;
import java.io.OutputStream;

public interface PrinterProtocol {
	void open() throws BluetoothException;
	void close() throws BluetoothException;
	void transferData(int orientationOverride, OutputStream output, InputStream input) throws BluetoothException;
	void printBitmap(Bitmap bitmap) throws BluetoothException;
}
