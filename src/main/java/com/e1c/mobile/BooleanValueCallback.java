package com.e1c.mobile;

import android.webkit.ValueCallback;

public final class BooleanValueCallback implements ValueCallback {

	@Override
	public final void onReceiveValue(Object value) {
		// Nothing waits for the cookies' removal.
	}

}
