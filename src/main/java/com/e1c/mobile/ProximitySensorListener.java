package com.e1c.mobile;

public final class ProximitySensorListener implements android.hardware.SensorEventListener
{
	@Override
	public final void onAccuracyChanged(android.hardware.Sensor sensor, int accuracy)
	{
	}
	@Override
	public final void onSensorChanged(android.hardware.SensorEvent event)
	{
		// Events from any other sensor are ignored.
		if (event.sensor.getType() != android.hardware.Sensor.TYPE_PROXIMITY)
			return;
		// A reading of exactly zero counts as near; any other distance counts as far.
		App.NativeOnProximityStateChanged(event.values[0] == 0.0f);
	}
}
