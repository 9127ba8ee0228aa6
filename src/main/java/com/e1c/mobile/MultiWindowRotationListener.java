/*
 * On each global layout, while the capture activity is in multi-window mode, turns the root layout
 * against the current screen orientation. The activity's pendingRotation holds the last
 * orientation handled, so the rotation changes only when the orientation differs from it.
 */
package com.e1c.mobile;

import android.content.pm.ActivityInfo;
import android.view.ViewTreeObserver;

public final class MultiWindowRotationListener implements ViewTreeObserver.OnGlobalLayoutListener
{
    public final CaptureActivity activity;

    public MultiWindowRotationListener(CaptureActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onGlobalLayout()
    {
        if (activity.isInMultiWindowMode())
        {
            int rotation = Utils.getScreenOrientation();

            // An orientation value that matches no case leaves the rotation as it is, but it is
            // still stored in pendingRotation.
            if (activity.pendingRotation != rotation)
            {
                switch (rotation)
                {
                    case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
                        // Landscape gives -90 and reverse landscape -270, so each case turns the
                        // root layout back against the screen.
                        activity.rootLayout.setRotation(-90);
                        break;
                    case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
                        activity.rootLayout.setRotation(0);
                        break;
                    case ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT:
                        activity.rootLayout.setRotation(-180);
                        break;
                    case ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE:
                        activity.rootLayout.setRotation(-270);
                        break;
                }
                activity.pendingRotation = rotation;
            }
        }
    }
}
