/*
 * Starts a Bluetooth device search. If the adapter is off, it first has the UI thread switched on.
 * Before discovery starts, it registers BluetoothConnection's shared discovery receiver for
 * found-device and discovery-finished broadcasts. The shared discoveryRunning flag keeps two
 * searches from overlapping.
 */
package com.e1c.mobile;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.IntentFilter;
import android.os.Build;

public abstract class BluetoothDiscovery {
	public static long discoveryTimeout;
	public static StreamConnection lastConnection;

	public static native void NativeOnPrinterFound(String name, String address);

	public static native void NativeOnPrinterSearchFinished();

	/**
	 * A timeout of 0 only records the value and starts nothing. Failures throw code 1 (no adapter,
	 * adapter still off, permission refused) or code 2 (search already running).
	 */
	public static void startDiscovery(long timeout) throws BluetoothException {
		discoveryTimeout = timeout;
		if (timeout != 0)
		{
			final BluetoothAdapter adapter = BluetoothConnection.adapter;
			if (adapter == null)
				throw new BluetoothException("BluetoothAdapter is null", 1);
			if (BluetoothConnection.discoveryRunning)
				throw new BluetoothException("Search already running", 2);
			try
			{
				if (!adapter.isEnabled())
				{
					// wait until the UI thread has handled the request to enable the adapter
					final SignalLatch latch = App.activityResultLatch;
					synchronized (latch)
					{
						// Set before the task is posted: if the UI thread signals first, signal
						// clears the flag and await returns at once instead of blocking.
						latch.signaled = true;
					}
					App.sActivity.runOnUiThread(new AppShutdownTask(3));
					latch.await();
				}
				// Still off after the UI round trip, for example if the user declined, ends with
				// code 1.
				if (!adapter.isEnabled())
					throw new BluetoothException("BluetoothAdapter is null", 1);
				// Marked running before the receiver is registered, so a second call throws code 2
				// and the SecurityException handler knows to undo the registration.
				BluetoothConnection.discoveryRunning = true;
				// Any discovery already under way is cancelled so the new one starts from scratch.
				if (adapter.isDiscovering())
					adapter.cancelDiscovery();
				IntentFilter intentFilter = new IntentFilter();
				intentFilter.addAction(BluetoothDevice.ACTION_FOUND);
				intentFilter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
				// On API 33 and later, registration goes through the compat helper rather than the
				// plain registerReceiver call.
				if (Build.VERSION.SDK_INT >= 33 /*API_LEVEL.TIRAMISU*/)
				{
					compat.ReceiverCompat.registerReceiver(App.sActivity, BluetoothConnection.discoveryReceiver, intentFilter);
				}
				else {
					App.sActivity.registerReceiver(BluetoothConnection.discoveryReceiver, intentFilter);
				}
				adapter.startDiscovery();
			}
			catch (SecurityException e)
			{
				e.printStackTrace();
				// A search refused after it was marked running takes back its mark and receiver.
				if (BluetoothConnection.discoveryRunning)
				{
					BluetoothConnection.discoveryRunning = false;
					try
					{
						App.sActivity.unregisterReceiver(BluetoothConnection.discoveryReceiver);
					}
					catch (IllegalArgumentException notRegistered)
					{
					}
				}
				throw new BluetoothException("Need BLUETOOTH permission", 1);
			}
		}
	}
}
