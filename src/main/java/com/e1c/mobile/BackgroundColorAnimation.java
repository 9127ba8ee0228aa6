package com.e1c.mobile;

import com.e1c.mobile.anim.AnimationSet;

/**
 * Turns a view's background from one colour to another.
 */
public final class BackgroundColorAnimation extends ColorAnimation {
    public BackgroundColorAnimation(int fromColor, int toColor, IView view) {
        super(fromColor, toColor, view);
    }

    @Override
    protected void apply(int color) {
        view.setBackgroundColor(color);
    }

    @Override
    public int getFlags() {
        // Bit 0x02 marks background colour among the animation flags.
        return 0x02;
    }

    @Override
    protected void settle(AnimationSet set) {
        // When settled, the background returns to the colour the set saved.
        set.view.setBackgroundColor(set.backgroundColor);
    }
}
