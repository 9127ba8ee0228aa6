package interpolator;

import android.view.animation.Interpolator;

/**
 * The curve of the core's own animation style: it goes a little past the end and settles back (overshoot,
 * tension 2).
 */
public final class CustomInterpolator implements Interpolator {
    public static final float TENSION = 2.0F;

    @Override
    public float getInterpolation(float input) {
        float t = input - 1.0F;
        // With t = input - 1 this is 0 at input 0 and 1 at input 1. Input 0.8 gives about 1.056,
        // past the end.
        return t * t * ((TENSION + 1.0F) * t + TENSION) + 1.0F;
    }
}
