/*
 * Byte-stream link that can be opened for input and output, checked and closed.
 */
package com.e1c.mobile;

import java.io.InputStream;
import java.io.OutputStream;

public interface StreamConnection {
	void close() throws BluetoothException;
	OutputStream openOutputStream() throws BluetoothException;
	InputStream openInputStream() throws BluetoothException;
	boolean isConnected();
}
