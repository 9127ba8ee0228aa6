/*
 * Rotates a view about the centre of the size given to initialize, moving linearly from
 * fromDegrees to toDegrees and multiplying the angle by factor. When the animation completes, the
 * view takes the rotation that the AnimationSet parked.
 */
package com.e1c.mobile;

import android.view.View;
import android.view.animation.Transformation;

import com.e1c.mobile.anim.AnimationSet;

/**
 * Turns a view about its centre from fromDegrees to toDegrees, each scaled by factor.
 */
public final class RotateAnimation2 extends TimedAnimation {
    public float factor, fromDegrees, currentDegrees, toDegrees;
    public IView view;

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        currentDegrees = between(fromDegrees, toDegrees, interpolatedTime);
        // For example, going from 0 to 90 at time 0.5 gives currentDegrees 45, and with factor 2
        // the matrix turns the view 90 degrees about its centre.
        t.getMatrix().setRotate(currentDegrees * factor, width / 2.0F, height / 2.0F);
    }

    @Override
    public int getFlags() {
        return 0x20;
    }

    @Override
    public boolean willChangeBounds() {
        return false;
    }

    @Override
    public boolean willChangeTransformationMatrix() {
        return true;
    }

    @Override
    protected void settle(AnimationSet set) {
        ((View) set.view).setRotation(set.savedRotation);
    }
}
