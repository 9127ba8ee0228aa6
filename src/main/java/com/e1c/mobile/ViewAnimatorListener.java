package com.e1c.mobile;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

/**
 * End of the floating toolbar's fade-outs: kind 0 dismisses the popup and empties it, kind 1
 * only dismisses it.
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
        }
    }
}
