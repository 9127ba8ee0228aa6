/*
 * Moves an IView between two positions in its parent. Each frame interpolates the current position
 * and sets it on the view, and settle puts the view at the position that its AnimationSet holds.
 */
package com.e1c.mobile;

import android.view.animation.Transformation;

import com.e1c.mobile.anim.AnimationSet;

/**
 * Moves a view in its parent from one position to another.
 */
public final class PositionAnimation2 extends TimedAnimation {
    public float fromX, fromY, currentX, currentY, toX, toY;
    public IView view;

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        currentX = between(fromX, toX, interpolatedTime);
        currentY = between(fromY, toY, interpolatedTime);
        view.setPosition(currentX, currentY);
    }

    @Override
    public int getFlags() {
        return 0x10;
    }

    @Override
    public boolean willChangeBounds() {
        // The move goes through setPosition rather than through the transformation t, which these
        // two answers reflect.
        return true;
    }

    @Override
    public boolean willChangeTransformationMatrix() {
        return false;
    }

    @Override
    protected void settle(AnimationSet set) {
        set.view.setPosition(set.positionX, set.positionY);
    }
}
