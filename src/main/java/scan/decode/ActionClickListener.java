package scan.decode;

import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;

import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.client.android.oldcamera.CameraManager;

/**
 * Handles a click according to mode: 0 cycles the flash state in activity.F, and any other value
 * acts as the back button.
 */
public final class ActionClickListener implements View.OnClickListener {
    public final CaptureActivity activity;
    public final int mode;

    public ActionClickListener(CaptureActivity captureActivity, int mode) {
        this.mode = mode;
        activity = captureActivity;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 0:
                int i;
                // The cycle runs 2 to 3, 3 to 4, and anything else to 2, or to 3 when there is no
                // light sensor, so 2 is never picked here without a sensor.
                if (activity.F != 2) {
                    if (activity.F == 3) {
                        i = 4;
                    } else if (activity.l.lightSensor != null) {
                        i = 2;
                    } else {
                        i = 3;
                    }
                } else {
                    i = 3;
                }
                activity.F = i;
                activity.e();
                if (activity.F == 2) {
                    // Automatic mode: follow the ambient light sensor
                    AmbientLightManager lightManager = activity.l;
                    CameraManager cameraManager = activity.e;
                    Sensor lightSensor = lightManager.lightSensor;
                    // A non-null cameraManager marks the listener as registered, so repeated
                    // clicks never register it twice. 3 is SensorManager.SENSOR_DELAY_NORMAL.
                    if (lightSensor != null && lightManager.cameraManager == null) {
                        ((SensorManager) lightManager.context.getSystemService("sensor")).registerListener(lightManager, lightSensor, 3);
                        lightManager.cameraManager = cameraManager;
                    }
                } else {
                    activity.l.stop();
                    CameraManager cameraManager = activity.e;
                    boolean torchOn = activity.F == 3;
                    // The torch is on only in state 3. It is switched only when it differs from
                    // the current camera setting, and skipped while cameraManager.f is null.
                    synchronized (cameraManager) {
                        if (torchOn != DecodeReader.isTorchOn(cameraManager.f)) {
                            Camera camera = cameraManager.f;
                            if (camera != null) {
                                DecodeReader.setTorch(torchOn, camera);
                            }
                        }
                    }
                }
                return;
            default:
                activity.onBackPressed();
                return;
        }
    }
}
