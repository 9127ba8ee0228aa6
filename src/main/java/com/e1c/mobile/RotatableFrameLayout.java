/*
 * Rotates itself about its centre by presetRotation plus rotation, modulo 360. setRotation only
 * stores the extra angle and requests a layout; the actual rotation is applied in onLayout. When
 * the total is exactly 90 or 270, measuring swaps the width and height specs.
 */
package com.e1c.mobile;

import android.content.Context;
import android.widget.FrameLayout;

public final class RotatableFrameLayout extends FrameLayout {
    /**
     * Base rotation of this layout.
     */
    public float presetRotation;
    /**
     * Rotation set through setRotation; added to the base rotation.
     */
    public float rotation;

    public RotatableFrameLayout(final Context context) {
        super(context);
    }

    @Override
    public final void onLayout(final boolean changed, final int left, final int top, final int right, final int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The pivot is half the width and half the height, the view's centre.
        this.setPivotX(this.getWidth() >> 1);
        this.setPivotY(this.getHeight() >> 1);
        // super is used because the overridden setRotation would only request another layout.
        super.setRotation((this.presetRotation + this.rotation) % 360);
    }

    @Override
    public final void onMeasure(final int widthSpec, final int heightSpec) {
        final float totalRotation = (this.presetRotation + this.rotation) % 360;
        // Only exact values swap. A preset of 90 plus 180 gives 270 and swaps, but −90 % 360 stays
        // −90 in Java and does not.
        if (totalRotation == 90 || totalRotation == 270) {
            super.onMeasure(heightSpec, widthSpec);
        } else {
            super.onMeasure(widthSpec, heightSpec);
        }
    }

    @Override
    public void setRotation(final float rotation) {
        this.rotation = rotation;
        this.requestLayout();
    }
}
