package com.e1c.mobile;

import android.view.animation.Transformation;

import com.e1c.mobile.anim.AnimationSet;

/**
 * Turns a view's border from one colour to another.
 */
public final class BorderColorAnimation extends TimedAnimation {
    public final int fromColor, toColor;
    public final IView view;
    public int currentColor;

    public BorderColorAnimation(int fromColor, int toColor, IView view) {
        this.fromColor = fromColor;
        this.toColor = toColor;
        this.view = view;
        currentColor = fromColor;
        setFillBefore(false);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        currentColor = (Integer) BackgroundColorAnimation.COLORS.evaluate(interpolatedTime, fromColor, toColor);
        view.setBorderColor(currentColor);
    }

    @Override
    public int getFlags() {
        return 0x04;
    }

    @Override
    public boolean willChangeBounds() {
        return false;
    }

    @Override
    public boolean willChangeTransformationMatrix() {
        return false;
    }

    @Override
    protected void settle(AnimationSet set) {
        set.view.setBorderColor(set.borderColor);
    }
}
