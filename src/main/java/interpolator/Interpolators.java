/*
 * Shares single instances of common time interpolators so animations and transitions can reuse
 * them instead of allocating their own. The class is abstract and has only static fields, so it is
 * used as a constant holder and is never instantiated directly.
 */
package interpolator;

import android.animation.TimeInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import easing.AnticipateEasingInterpolator;
import easing.BounceEasingInterpolator;
import easing.DecelerateOvershootInterpolator;

/**
 * Collection of common interpolators for animations/transitions.
 */
public abstract class Interpolators {

    public static final TimeInterpolator LINEAR = new LinearInterpolator();

    /**
     * These three come from the easing package, where their curves are defined.
     */
    public static final TimeInterpolator ANTICIPATE = new AnticipateEasingInterpolator();
    public static final TimeInterpolator BOUNCE = new BounceEasingInterpolator();
    public static final TimeInterpolator OVERSHOOT = new DecelerateOvershootInterpolator();
    public static final TimeInterpolator DECELERATE = new DecelerateInterpolator();

}
