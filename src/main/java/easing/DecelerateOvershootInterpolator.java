/*
 * Maps t in [0, 1] to a curve that rises past 1 and ends on it.
 */
package easing;

import android.view.animation.Interpolator;

/**
 * Back ease-out: decelerates past 1, then settles back on 1.
 */
public class DecelerateOvershootInterpolator implements Interpolator {

    private static final float OVERSHOOT = 1.70158F;

    @Override
    public float getInterpolation(float t) {
        // The shift makes t run from -1 to 0. Example: t = 0.5 gives 0.25 * 0.35079 + 1 = 1.0877.
        t -= 1.0F;
        return t * t * ((OVERSHOOT + 1) * t + OVERSHOOT) + 1.0F;
    }
}
