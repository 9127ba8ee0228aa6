package com.e1c.mobile;

import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;

/**
 * The core's watch over the location providers: while started, each provider being turned on or off reaches
 * the core for the handle it was created with.
 */
public final class LocationTools
{
	public static long nativeHandle;

	public final LocationManager locationManager;
	public LocationProviderListener listener;

	public static native void NativeOnProviderStatusChanged(long nativeHandle, String provider, boolean enabled);

	public LocationTools(long handle)
	{
		// The handle is static, so the latest instance's handle is the one every instance reports
		// to.
		nativeHandle = handle;
		locationManager = (LocationManager) App.sActivity.getSystemService(Context.LOCATION_SERVICE);
	}

	public void start()
	{
		// Stopping first keeps a repeated start from registering the providers twice.
		stop();
		listener = new LocationProviderListener(this);
		for (Object provider : listener.providers)
			locationManager.requestLocationUpdates((String) provider, 0, 0, listener, Looper.getMainLooper());
	}

	public void stop()
	{
		if (listener != null) {
			locationManager.removeUpdates(listener);
			listener = null;
		}
	}
}
