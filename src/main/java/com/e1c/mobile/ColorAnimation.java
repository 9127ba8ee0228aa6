/*
 * Interpolates between two ARGB colours over the animation's time and passes each value to apply,
 * which a subclass uses to set the colour on the view.
 */
package com.e1c.mobile;

import android.animation.ArgbEvaluator;
import android.view.animation.Transformation;

/**
 * Turns one of a view's colours from one value to another; the subclass names which colour.
 */
public abstract class ColorAnimation extends TimedAnimation {
    /**
     * ArgbEvaluator blends each channel separately, alpha included; one shared instance serves
     * every animation.
     */
    static final ArgbEvaluator COLORS = new ArgbEvaluator();

    public final int fromColor, toColor;
    public final IView view;
    public int currentColor;

    public ColorAnimation(int fromColor, int toColor, IView view) {
        this.fromColor = fromColor;
        this.toColor = toColor;
        this.view = view;
        currentColor = fromColor;
        // With fill-before off, the start colour is not applied before the animation begins.
        setFillBefore(false);
    }

    protected abstract void apply(int color);

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        currentColor = (Integer) COLORS.evaluate(interpolatedTime, fromColor, toColor);
        apply(currentColor);
    }

    @Override
    public boolean willChangeBounds() {
        return false;
    }

    @Override
    public boolean willChangeTransformationMatrix() {
        return false;
    }
}
