package com.e1c.mobile;

import android.animation.ArgbEvaluator;
import android.view.animation.Transformation;

import com.e1c.mobile.anim.AnimationSet;

/**
 * Turns a view's background from one colour to another.
 */
public final class BackgroundColorAnimation extends TimedAnimation {
    static final ArgbEvaluator COLORS = new ArgbEvaluator();

    public final int fromColor, toColor;
    public final IView view;
    public int currentColor;

    public BackgroundColorAnimation(int fromColor, int toColor, IView view) {
        this.fromColor = fromColor;
        this.toColor = toColor;
        this.view = view;
        currentColor = fromColor;
        setFillBefore(false);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        currentColor = (Integer) COLORS.evaluate(interpolatedTime, fromColor, toColor);
        view.setBackgroundColor(currentColor);
    }

    @Override
    public int getFlags() {
        return 0x02;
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
        set.view.setBackgroundColor(set.backgroundColor);
    }
}
