/*
 * Controls the torch through the camera2 CameraManager. setEnabled switches the torch of the first
 * listed camera; isEnabled reports whether camera "0" has a flash unit, not whether the torch is
 * lit. Failures are printed and swallowed, and isEnabled then returns false.
 */
package com.e1c.mobile;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;

public final class Camera2FlashlightController implements ToggleControl {
   @Override
   public final void setEnabled(boolean enable) {
      CameraManager cameraManager = (CameraManager)App.sActivity.getSystemService(Context.CAMERA_SERVICE);
      if(cameraManager != null) {
         try {
            // An empty id list throws ArrayIndexOutOfBoundsException, caught below, and nothing
            // changes.
            cameraManager.setTorchMode(cameraManager.getCameraIdList()[0], enable);
         } catch (Exception e) {
            e.printStackTrace();
         }
      }
   }

   @Override
   public final boolean isEnabled() {
      try {
         CameraManager cameraManager = (CameraManager)App.sActivity.getSystemService(Context.CAMERA_SERVICE);
         if(cameraManager != null) {
            return cameraManager.getCameraCharacteristics("0").get(CameraCharacteristics.FLASH_INFO_AVAILABLE)
                  .booleanValue();
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

      return false;
   }
}
