package scan.decode;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.google.zxing.client.android.oldcamera.CameraManager;

/**
 * The flash's automatic mode: the torch goes on in the dark (45 lux or less) and off in bright light (450 lux or
 * more). Listening while cameraManager is set; the light sensor is looked up once and kept.
 */
public final class AmbientLightManager implements SensorEventListener {
    public static final float TOO_DARK_LUX = 45.0F;
    public static final float BRIGHT_ENOUGH_LUX = 450.0F;

    public Context context;
    public CameraManager cameraManager;
    public Sensor lightSensor;

    public void stop() {
        // Unregisters only while cameraManager is set, then clears it, so a second stop does
        // nothing.
        if (cameraManager != null) {
            ((SensorManager) context.getSystemService(Context.SENSOR_SERVICE)).unregisterListener(this);
            cameraManager = null;
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Read once into a local, so a stop() that nulls the field meanwhile cannot null the lock
        // below.
        CameraManager manager = cameraManager;
        if (manager == null)
            return;
        float lux = event.values[0];
        // Between 45 and 450 lux, bounds excluded, the torch is left as it is. At 100 lux nothing
        // changes, so a light level near one bound cannot switch it on and off.
        if (lux > TOO_DARK_LUX && lux < BRIGHT_ENOUGH_LUX)
            return;
        // The camera is null once closed; the check and the torch change happen under the
        // manager's lock.
        synchronized (manager) {
            if (manager.camera != null)
                DecodeReader.setTorch(lux <= TOO_DARK_LUX, manager.camera);
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
