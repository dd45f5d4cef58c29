/*
 * Maps animation progress t in [0, 1] to a value that dips below 0 before rising to 1.
 */
package easing;

import android.view.animation.Interpolator;

/**
 * Back ease-in: first pulls back below 0, then accelerates to 1.
 */
public class AnticipateEasingInterpolator implements Interpolator {

    private static final float OVERSHOOT = 1.70158F;

    @Override
    public float getInterpolation(float t) {
        // Example: t = 0.5 gives 0.25 * (1.35079 - 1.70158) = -0.0877; t = 1 gives exactly 1.
        return t * t * ((OVERSHOOT + 1) * t - OVERSHOOT);
    }
}
