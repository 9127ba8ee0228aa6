/*
 * Tracks the device orientation from the sensor and snaps it to a multiple of 90 degrees in
 * CaptureActivity.currentRotation. Once that value has held for more than 150 ms, it rotates the
 * activity's views. lastChangeMillis marks when the snapped value last changed, and zero means no
 * change is pending.
 */
package com.e1c.mobile;

import android.content.Context;
import android.view.OrientationEventListener;

public final class OrientationTracker extends OrientationEventListener
{
    public final CaptureActivity activity;
    public int lastOrientation = CaptureActivity.initialRotation;
    public long lastChangeMillis = 0;
    
    public OrientationTracker(CaptureActivity parent, Context context)
    {
        super(context, android.hardware.SensorManager.SENSOR_DELAY_UI);
        activity = parent;
    }

    @Override
    public void onOrientationChanged(int orientation)
    {
        if (orientation != OrientationEventListener.ORIENTATION_UNKNOWN)
        {
            // Snap to the nearest multiple of 90 degrees, counted in the opposite direction
            int roundOrientation = (405 - orientation) / 90 * 90;
            // Examples: 10 degrees gives 395/90*90 = 360, reduced to 0; 80 gives 325/90*90 = 270;
            // 0 gives 405/90*90 = 360, reduced to 0.
            while (roundOrientation >= 360)
                roundOrientation -= 360;
            CaptureActivity.currentRotation = roundOrientation;
            if (lastOrientation != roundOrientation)
            {
                lastChangeMillis = System.currentTimeMillis();
                lastOrientation = CaptureActivity.currentRotation;
            }
        }
        // The check also runs on unknown-orientation callbacks, so a pending change fires on the
        // first callback that arrives more than 150 ms after it.
        if ((lastChangeMillis != 0)  && (System.currentTimeMillis() - lastChangeMillis > 150))
        {
            lastChangeMillis = 0;
            // Rotate only once the orientation has been stable for a while
            if (CaptureActivity.initialRotation != CaptureActivity.currentRotation)
            {
                // initialRotation is updated only after rotateViews, so the call receives both the
                // old and the new angle.
                activity.rotateViews(CaptureActivity.initialRotation,
                        CaptureActivity.currentRotation);
                CaptureActivity.initialRotation = CaptureActivity.currentRotation;
            }
        }
    }
}
