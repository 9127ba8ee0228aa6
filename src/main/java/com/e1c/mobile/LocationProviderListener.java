/*
 * Relays provider enable and disable events to native code through the static
 * LocationTools.nativeHandle; location and status updates are ignored.
 */
package com.e1c.mobile;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import java.util.List;

public final class LocationProviderListener implements LocationListener
{
	public final LocationTools locationTools;
	public final List providers;

	public LocationProviderListener(LocationTools parent)
	{
		locationTools = parent;
		// getProviders(false) also lists disabled providers; the list is read once, when the
		// listener is built.
		providers = parent.locationManager.getProviders(false);
	}

	@Override
	public final void onLocationChanged(Location location)
	{
	}

	@Override
	public final void onProviderDisabled(String provider)
	{
		LocationTools
			.NativeOnProviderStatusChanged(LocationTools.nativeHandle, provider, false);
	}

	@Override
	public final void onProviderEnabled(String provider)
	{
		LocationTools
			.NativeOnProviderStatusChanged(LocationTools.nativeHandle, provider, true);
	}

	@Override
	public final void onStatusChanged(String provider, int status, Bundle extras)
	{
	}
}
