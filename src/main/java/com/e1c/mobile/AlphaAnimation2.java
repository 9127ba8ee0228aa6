package com.e1c.mobile;

import android.view.View;
import android.view.animation.Transformation;

import com.e1c.mobile.anim.AnimationSet;

/**
 * Fades a view from fromAlpha to toAlpha.
 */
public final class AlphaAnimation2 extends TimedAnimation {
    public float fromAlpha, currentAlpha, toAlpha;

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        currentAlpha = between(fromAlpha, toAlpha, interpolatedTime);
        t.setAlpha(currentAlpha);
    }

    @Override
    public int getFlags() {
        // Bit 0x01 marks alpha; each kind has its own bit: 0x02 background, 0x04 border, 0x08
        // bounds.
        return 0x01;
    }

    @Override
    public boolean isStatic() {
        return false;
    }

    @Override
    public boolean willChangeBounds() {
        return false;
    }

    /**
     * When settled, the view's alpha returns to the value the set saved.
     */
    @Override
    protected void settle(AnimationSet set) {
        ((View) set.view).setAlpha(set.savedAlpha);
    }
}
