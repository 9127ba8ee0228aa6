/*
 * Discards the autofocus result, so an autofocus call can be made when its outcome is not used.
 */
package com.e1c.mobile;

import android.hardware.Camera;

public final class NoOpAutoFocusCallback implements Camera.AutoFocusCallback {
   @Override
   public final void onAutoFocus(boolean success, Camera camera) {
   }
}
