package com.e1c.mobile;

import android.view.animation.Animation;

import com.e1c.mobile.anim.AnimationSet;

/**
 * The base of the animations the core runs on its views through AnimationSet: each keeps the time token the core
 * gave, and when it runs to its end the view takes the value the core set for the property meanwhile (the value
 * the set parked), as when the core removes it.
 */
public abstract class TimedAnimation extends Animation implements TimedAnimator {
    public long time;
    public int width;
    public int height;

    @Override
    public void setTime(long time) {
        this.time = time;
    }

    @Override
    public void finish(AnimationSet set, boolean completed) {
        // A cancelled animation leaves the view as it is; only one that ran to its end settles.
        if (completed)
            settle(set);
    }

    /** Applies the set's parked value of this animation's property to the view. */
    protected abstract void settle(AnimationSet set);

    @Override
    public boolean isStatic() {
        // An animation that changes no matrix counts as static.
        return !willChangeTransformationMatrix();
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        // The size is kept for the centre pivot of the subclasses.
        this.width = width;
        this.height = height;
    }

    static float between(float from, float to, float fraction) {
        // For example, between(10, 30, 0.25) = 15; a fraction outside 0..1 extrapolates.
        return from + (to - from) * fraction;
    }
}
