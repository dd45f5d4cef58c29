/*
 * Maps t in [0, 1] through four parabola segments, each reaching 1 at its edges.
 */
package easing;

import android.view.animation.Interpolator;

/**
 * Bounce ease-out: reaches 1 and bounces back from it three times, each bounce smaller.
 */
public class BounceEasingInterpolator implements Interpolator {

    @Override
    public float getInterpolation(float t) {
        // 7.5625 is 2.75 squared, so the first segment reaches exactly 1 at t = 1/2.75. The later
        // minima are 0.75, 0.9375 and 0.984375, and t = 1 ends on 1.
        if (t < 1 / 2.75F) {
            return 7.5625F * t * t;
        } else if (t < 2 / 2.75F) {
            t -= 1.5F / 2.75F;
            return 7.5625F * t * t + 0.75F;
        } else if (t < 2.5F / 2.75F) {
            t -= 2.25F / 2.75F;
            return 7.5625F * t * t + 0.9375F;
        }
        t -= 2.625F / 2.75F;
        return 7.5625F * t * t + 0.984375F;
    }
}
