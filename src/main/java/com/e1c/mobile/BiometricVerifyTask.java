/*
 * Runnable that starts the biometric check chosen by method, using title and callback. Method 0 on
 * API 23 or later starts primary verification and method 1 starts secondary verification. Every
 * other case reports error 2 with a localized not-supported message through
 * Biometrics.notifyResult, using handle.
 */
package com.e1c.mobile;

import android.annotation.SuppressLint;
import android.os.Build;

public final class BiometricVerifyTask implements Runnable {

	public final int method;
	public final String title;
	public final BiometricResultCallback callback;
	public final long handle;
	
	public BiometricVerifyTask(int method, String title, BiometricCallbackAdapter callback, long handle) {
		this.method = method;
		this.title = title;
		this.callback = callback;
		this.handle = handle;
	}
	
	@Override
	@SuppressLint("NewApi")
	public final void run() {
		// Method 0 below API 23 fails this test and, not being 1, ends in the not-supported
		// branch.
		if ((Build.VERSION.SDK_INT >= 23) && (method == 0)) {
			Biometrics.startPrimaryVerification(null, title, callback);
		} else {
			if (method == 1)
				Biometrics.startSecondaryVerification(title, callback);
			else {
				// Метод проверки не поддерживается.
				Biometrics.notifyResult(
						2, 
						Utils.NativeLoadString("IDS_VERIFICATION_METHOD_NOT_SUPPORTED"), 
						handle);
			}
		}
	}

}
