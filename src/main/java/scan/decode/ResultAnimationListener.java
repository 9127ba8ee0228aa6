package scan.decode;

import android.view.View;
import android.view.animation.Animation;

import com.google.zxing.client.android.CaptureActivity;

/**
 * When the thumbnail of an accepted code has played its animation, it goes and the viewfinder scans again.
 */
public final class ResultAnimationListener implements Animation.AnimationListener {
    public final CaptureActivity activity;

    public ResultAnimationListener(CaptureActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // The thumbnail goes and the result points show again; invalidate makes the viewfinder
        // redraw with them.
        activity.thumbnailView.setVisibility(View.GONE);
        activity.viewfinderView.showPoints = true;
        activity.viewfinderView.invalidate();
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
