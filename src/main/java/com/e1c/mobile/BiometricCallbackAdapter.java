/*
 * Holds a native handle and forwards each biometric result, with its error code and message, to
 * Biometrics.notifyResult tagged with that handle.
 */
package com.e1c.mobile;

public final class BiometricCallbackAdapter implements BiometricResultCallback {

	public final long handle;
	
	public BiometricCallbackAdapter(long handle) {
		this.handle = handle;
	}
	
	@Override
	public final void onResult(int errorCode, String errorMessage) {
		Biometrics.notifyResult(errorCode, errorMessage, handle);
	}
}
