package scan.decode;

import android.content.Context;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.view.View;

import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.client.android.oldcamera.CameraManager;

/**
 * Handles a click according to mode: 0 cycles the flash state in activity.flashMode, and any other value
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
                if (activity.flashMode != 2) {
                    if (activity.flashMode == 3) {
                        i = 4;
                    } else if (activity.ambientLightManager.lightSensor != null) {
                        i = 2;
                    } else {
                        i = 3;
                    }
                } else {
                    i = 3;
                }
                activity.flashMode = i;
                activity.showFlashMode();
                if (activity.flashMode == 2) {
                    // Automatic mode: follow the ambient light sensor
                    AmbientLightManager lightManager = activity.ambientLightManager;
                    CameraManager cameraManager = activity.cameraManager;
                    Sensor lightSensor = lightManager.lightSensor;
                    // A non-null cameraManager marks the listener as registered, so repeated
                    // clicks never register it twice.
                    if (lightSensor != null && lightManager.cameraManager == null) {
                        ((SensorManager) lightManager.context.getSystemService(Context.SENSOR_SERVICE)).registerListener(lightManager, lightSensor, SensorManager.SENSOR_DELAY_NORMAL);
                        lightManager.cameraManager = cameraManager;
                    }
                } else {
                    activity.ambientLightManager.stop();
                    CameraManager cameraManager = activity.cameraManager;
                    boolean torchOn = activity.flashMode == 3;
                    // The torch is on only in state 3. It is switched only when it differs from
                    // the current camera setting, and skipped while cameraManager.camera is null.
                    synchronized (cameraManager) {
                        if (torchOn != DecodeReader.isTorchOn(cameraManager.camera)) {
                            Camera camera = cameraManager.camera;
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
