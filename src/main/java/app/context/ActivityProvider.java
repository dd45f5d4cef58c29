/*
 * Holds one process-wide provider, installed through setInstance, from which callers get the
 * current Android context, activity and foreground state.
 */
package app.context;

import android.app.Activity;
import android.content.Context;

public abstract class ActivityProvider {
    private static ActivityProvider instance = null;

    /**
     * Returns null until setInstance runs.
     */
    public static ActivityProvider getInstance() {
        return instance;
    }

    public static void setInstance(ActivityProvider activityProvider) {
        instance = activityProvider;
    }

    public abstract Context getContext();

    public abstract Activity getActivity();

    public abstract boolean isInForeground();
}
