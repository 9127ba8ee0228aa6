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
		// A distance below the sensor's maximum range counts as near; the maximum counts as far.
		App.NativeOnProximityStateChanged(event.values[0] < event.sensor.getMaximumRange());
	}
}
