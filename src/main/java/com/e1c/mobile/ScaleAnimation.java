/*
 * Scales a view about the centre of the size given to initialize, moving each axis linearly from
 * its from value to its to value and multiplying both by factor. When the animation completes, the
 * view takes the scale X and Y that the AnimationSet parked.
 */
package com.e1c.mobile;

import android.view.View;
import android.view.animation.Transformation;

import com.e1c.mobile.anim.AnimationSet;

/**
 * Scales a view about its centre from (fromX, fromY) to (toX, toY), each scaled by factor.
 */
public final class ScaleAnimation extends TimedAnimation {
    public float factor, fromX, currentX, toX, fromY, currentY, toY;
    public IView view;

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        currentX = between(fromX, toX, interpolatedTime);
        currentY = between(fromY, toY, interpolatedTime);
        // For example, fromX 1 and toX 2 at time 0.25 give currentX 1.25, and with factor 2 the
        // matrix scales X by 2.5 about the view's centre.
        t.getMatrix().setScale(currentX * factor, currentY * factor, width / 2.0F, height / 2.0F);
    }

    @Override
    public int getFlags() {
        return 0x40;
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
        View v = (View) set.view;
        v.setScaleX(set.savedScaleX);
        v.setScaleY(set.savedScaleY);
    }
}
