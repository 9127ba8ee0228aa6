package com.e1c.mobile;

/**
 * Interpolation of animated values.
 */
public final class Interpolation {
    private Interpolation() {
    }

    public static final class Linear {
        private Linear() {
        }

        /** The value a fraction t of the way from start to end (base is where the animation began). */
        public static float apply(float end, float start, float t, float base) {
            // base does not enter the result. Example: start 10, end 20, t 0.25 gives 12.5.
            return start + t * (end - start);
        }
    }
}
