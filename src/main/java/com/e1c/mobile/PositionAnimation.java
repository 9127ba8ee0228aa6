package com.e1c.mobile;

import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Animates the panel's x position; both kinds currently behave the same.
 */
public final class PositionAnimation extends Animation {
    public final LayoutHost owner;
    public final float startValue;
    public final float endValue;
    public final int kind;
    public final int inset; // offset from the right edge when the owner is not left-aligned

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
            // When the owner is not left-aligned the position is measured from the right edge,
            // shifted by the container width minus the inset.
            leftEdge += owner.isLeftAligned() ? 0 : owner.container.getWidth() - inset;
            owner.panel.setX(leftEdge);
            break;
        default:
            leftEdge = Interpolation.Linear.apply(endValue, startValue, progress, startValue);
            leftEdge += owner.isLeftAligned() ? 0 : owner.container.getWidth() - inset;
            owner.panel.setX(leftEdge);
        }
    }
}
