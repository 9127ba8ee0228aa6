package com.e1c.mobile;

import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Animates the overflow button's x position as the overflow opens or closes; both kinds behave
 * the same.
 */
public final class PositionAnimation extends Animation {
    public final LayoutHost owner;
    public final float startValue;
    public final float endValue;
    public final int kind;
    public final int inset; // offset from the right edge in left-to-right layouts

    public PositionAnimation(LayoutHost owner, float fromValue, float toValue, int lateralInset, int kind) {
        this.kind = kind;
        this.owner = owner;
        startValue = fromValue;
        endValue = toValue;
        inset = lateralInset;
    }

    @Override
    protected void applyTransformation(float progress, Transformation transformation) {
        switch (kind) {
        case 0:
            float leftEdge = Interpolation.Linear.apply(endValue, startValue, progress, startValue);
            // In left-to-right layouts the position is measured from the right edge, shifted by
            // the panel width minus the inset.
            leftEdge += owner.isRtl() ? 0 : owner.panel.getWidth() - inset;
            owner.toggleView.setX(leftEdge);
            break;
        default:
            leftEdge = Interpolation.Linear.apply(endValue, startValue, progress, startValue);
            leftEdge += owner.isRtl() ? 0 : owner.panel.getWidth() - inset;
            owner.toggleView.setX(leftEdge);
        }
    }
}
