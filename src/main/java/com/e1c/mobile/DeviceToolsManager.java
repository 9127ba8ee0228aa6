/*
 * Picks one flashlight controller the first time it is needed and caches it. On API 23 or later it
 * uses the Camera2 controller when CameraNewImpl reports Camera2 support through a reflective
 * call; otherwise it uses the legacy controller. Each constructor call publishes the new object as
 * the static instance.
 */
package com.e1c.mobile;

import android.annotation.SuppressLint;
import android.os.Build;

public class DeviceToolsManager {

	public static DeviceToolsManager instance;
	
	public DeviceToolsManager() {
		instance = this;
	}
	
	public ToggleControl flashlightController;
	
	@SuppressLint("NewApi")
	public final ToggleControl getFlashlightController() {
		if (flashlightController != null)
			return flashlightController;
		
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
				// An exception here skips the legacy fallback, so null is returned and nothing is
				// cached.
				if ((boolean) CameraNewImpl.class.getDeclaredMethod("isCamera2ApiSupported").invoke(CameraNewImpl.class)) 
					flashlightController = new Camera2FlashlightController();
			}
			
			if (flashlightController == null) {
				flashlightController = new LegacyFlashlightController();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return flashlightController;
	}
	
	public boolean flashlightSupported() {
		return getFlashlightController().isEnabled();
	}
	
	public void turnFlashlightOn(boolean turnOn) {
		ToggleControl flashlightController = getFlashlightController();
		if (!flashlightController.isEnabled()) 
			return;
		
		flashlightController.setEnabled(turnOn);
	}
}
