package com.e1c.mobile;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import androidx.appcompat.widget.ActionBarOverlayLayout;

/**
 * Animation end handler whose action depends on kind; kind 2 and above expect an
 * ActionBarOverlayLayout.
 */
public final class ViewAnimatorListener extends AnimatorListenerAdapter {
    public final int kind;
    public final Object target;

    public ViewAnimatorListener(final int kind, final Object target) {
        super();
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onAnimationEnd(final Animator animation) {
        switch (this.kind) {
            case 0:
                ((LayoutHost) this.target).popup.dismiss();
                ((LayoutHost) this.target).panel.removeAllViews();
                break;
            case 1:
                ((LayoutHost) this.target).popup.dismiss();
                break;
            default:
                final ActionBarOverlayLayout layout = (ActionBarOverlayLayout) this.target;
                layout.mCurrentActionBarTopAnimator = null;
                layout.mAnimatingForFling = false;
                break;
        }
    }

    @Override
    public void onAnimationCancel(final Animator animation) {
        // Only kind 2 resets the layout on cancel, so a cancelled fling does not leave the
        // animator reference set.
        switch (this.kind) {
            case 2:
                final ActionBarOverlayLayout layout = (ActionBarOverlayLayout) this.target;
                layout.mCurrentActionBarTopAnimator = null;
                layout.mAnimatingForFling = false;
                break;
            default:
                super.onAnimationCancel(animation);
                break;
        }
    }
}
