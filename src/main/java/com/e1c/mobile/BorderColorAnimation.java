package com.e1c.mobile;

import com.e1c.mobile.anim.AnimationSet;

/**
 * Turns a view's border from one colour to another.
 */
public final class BorderColorAnimation extends ColorAnimation {
    public BorderColorAnimation(int fromColor, int toColor, IView view) {
        super(fromColor, toColor, view);
    }

    @Override
    protected void apply(int color) {
        view.setBorderColor(color);
    }

    @Override
    public int getFlags() {
        // Bit 0x04 marks border colour among the animation flags.
        return 0x04;
    }

    @Override
    protected void settle(AnimationSet set) {
        // When settled, the border returns to the colour the set saved.
        set.view.setBorderColor(set.borderColor);
    }
}
