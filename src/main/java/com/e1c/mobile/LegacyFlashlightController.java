/*
 * Controls the torch through the older Camera API. Enabling opens the default camera, sets torch
 * flash mode and, where supported, infinity focus, then gives the preview a texture and starts it.
 * Disabling stops the preview and releases the camera. isEnabled reports whether the device has a
 * camera flash, not whether the torch is on.
 */
package com.e1c.mobile;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Build;

import java.io.IOException;
import java.util.List;

import org.webrtc.CapturerObserver;
import org.webrtc.VideoFrame;

@SuppressWarnings("deprecation")
public final class LegacyFlashlightController implements ToggleControl, CapturerObserver {
   /**
    * Null while the torch is off and the opened Camera while it is on; getItem and the capturer
    * callbacks cast it to their own types.
    */
   public Object camera;
   
   @Override
   public void setEnabled(boolean enable) {
	   
	    if (enable) {
	        if (camera != null) {
	            return;
	        }
	        
	        camera = Camera.open();
	        
	        Camera.Parameters params = ((Camera)camera).getParameters();
	        String focusMode = Camera.Parameters.FOCUS_MODE_INFINITY;
	          
	        // A camera that cannot focus at infinity keeps its own focus mode.
	        List<String> focusModes = params.getSupportedFocusModes();
	        if (focusModes != null && focusModes.contains(focusMode))
	            params.setFocusMode(focusMode);
	        params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
	          
	        ((Camera)camera).setParameters(params);
	        
	        try {
	            ((Camera)camera).setPreviewTexture(new SurfaceTexture(0));
	          } catch (IOException e) {
	            e.printStackTrace();
	          } 
	          
	        ((Camera)camera).startPreview();
	        
	        String manufacturer = Build.MANUFACTURER;
	          
	        // Matches "samsung" or "Samsung" anywhere in the name; "SAMSUNG" would not match.
	        if (manufacturer.contains("samsung") || manufacturer.contains("Samsung")) {
	            Camera.AutoFocusCallback nullCallback = new NoOpAutoFocusCallback();
	            ((Camera)camera).autoFocus(nullCallback);
	          }
	          
	      
	    } else {
	        if (camera != null) {
				((Camera)camera).stopPreview();
				((Camera)camera).release();
				// Cleared so the next enable opens the camera again; disabling while off does
				// nothing.
				camera = null;
	        }
	      }
	    
	    
   }
   
   
   public String getItem(int index) {
	    return (String) ((Object[])camera)[index];
	  }
   
   @Override
   public boolean isEnabled() {
        Context context = App.sActivity;
        // if device support camera flash?
        if(context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH)){
            return true;
        }
        return false;
   }

   @Override
   public void onCapturerStarted(boolean success) {
	   ((ScreenCaptureState)camera).onStarted();
   }

   @Override
   public void onCapturerStopped() {
	   ((ScreenCaptureState)camera).onStopped();
   }

   @Override
   public void onFrameCaptured(VideoFrame frame) {
	   ((ScreenCaptureState)camera).onFrame(frame);
   }
}
