package com.e1c.mobile;

import android.webkit.ValueCallback;

public final class BooleanValueCallback implements ValueCallback {

	@Override
	public final void onReceiveValue(Object value) {
		// The value and the lock are read but not used.
		Boolean b = (Boolean)value; 
		Object lock = HTTPConnectionImpl.LOCK;
	}

}
