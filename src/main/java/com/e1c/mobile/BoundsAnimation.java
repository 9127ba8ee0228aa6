package com.e1c.mobile;

import android.view.animation.Transformation;

import com.e1c.mobile.anim.AnimationSet;

/**
 * Moves a view's bounds, in IView's terms (x, y, width, height), from one to another.
 */
public final class BoundsAnimation extends TimedAnimation {
    public float fromLeft, fromTop, fromRight, fromBottom;
    public float currentLeft, currentTop, currentRight, currentBottom;
    public float toLeft, toTop, toRight, toBottom;
    public IView view;

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        // Each edge is interpolated by itself at the same time fraction.
        currentLeft = between(fromLeft, toLeft, interpolatedTime);
        currentTop = between(fromTop, toTop, interpolatedTime);
        currentRight = between(fromRight, toRight, interpolatedTime);
        currentBottom = between(fromBottom, toBottom, interpolatedTime);
        view.setBounds(currentLeft, currentTop, currentRight, currentBottom);
    }

    @Override
    public int getFlags() {
        return 0x08;
    }

    @Override
    public boolean willChangeBounds() {
        // Bounds change, so layout is affected, unlike the alpha and colour animations.
        return true;
    }

    @Override
    public boolean willChangeTransformationMatrix() {
        return false;
    }

    @Override
    protected void settle(AnimationSet set) {
        // When settled, the bounds return to those the set saved.
        set.view.setBounds(set.boundsLeft, set.boundsTop, set.boundsRight, set.boundsBottom);
    }
}
