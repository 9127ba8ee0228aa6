/*
 * Checked Bluetooth failure carrying a numeric code beside its message.
 */
package com.e1c.mobile;

public final class BluetoothException extends Exception {
	public final int code;
	public BluetoothException(String message, int code) {
		super(message);
		this.code = code;
	}
}
