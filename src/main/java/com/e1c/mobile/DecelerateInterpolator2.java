/*
 * Computes (1 − 100^−x) scaled by normalizer, so output runs from 0 at x = 0 to 1 at x = 1, rising
 * fast early and slowing later.
 */
package com.e1c.mobile;

public final class DecelerateInterpolator2 implements android.view.animation.Interpolator {

    public static final float normalizer = 1/(float)(1-java.lang.Math.pow(100, -1));

    @Override
    public final float getInterpolation(float input) {
        return normalizer * (float)(1 - java.lang.Math.pow(100, -input));
    }

}
