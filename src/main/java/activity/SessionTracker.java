/*
 * Maintains a session id that is replaced after 30 minutes without activity, driven by activity
 * lifecycle events once registered with the Application. On create, start and resume it first
 * checks the time since the last recorded event, and if that reaches the expiry it stores the
 * current time as the new session id. Every event then records the current time as the last
 * activity. The id is static, so getSessionIdString reflects whichever instance last changed it,
 * joined with a prefix fixed for the process. getAppInstallId separately keeps one install id in
 * SharedPreferences.
 */
package activity;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import java.util.concurrent.atomic.AtomicLong;

public class SessionTracker implements Application.ActivityLifecycleCallbacks {
    private static AtomicLong sessionId = new AtomicLong();
    private long lastActiveTime = -1;
    /**
     * 30 minutes in milliseconds: 60 × 1000 × 30 = 1,800,000.
     */
    private final static long sessionExpiryTime = (60L * 1000L * 30L);
    /**
     * Picked randomly once when the class loads, so it stays the same for all session ids in this
     * process.
     */
    private final static String randomPrefix = Utils.randomId(6);

    private static void logSession(String message) {
        Log.v("SessionId", message);
    }

    public SessionTracker() {
        // Start a session
        //
        lastActiveTime = Utils.currentTimeMillis();
        // Before any tracker is constructed the static id is 0; this gives it the construction
        // time.
        sessionId.set(lastActiveTime);
    }

    private void refreshSession() {
        // Expire session if idle
        //
        long idleTime = getIdleTime();

        // Start a new session if idle expiry has passed
        //
        if (idleTime >= sessionExpiryTime) {
            // Example: with the last event at 10:00 and a resume at 10:31, the idle time is 31
            // minutes, so the id becomes the resume time; a resume at 10:29 keeps the old id.
            long currentTime = Utils.currentTimeMillis();
            sessionId.set(currentTime);

            logSession("getSessionId, New Session, Time: " + currentTime);
        }
    }

    public static String getAppInstallId(SharedPreferences prefs) {

		// Use existing install ID if previously saved
        //
        String installId = Utils.getStringPref(prefs, "firstLight");
        // An empty stored value counts as missing and is replaced by a new id.
        if (installId != null && !installId.equals("")) {
            logSession("getAppInstalledId, Install Id: " + installId);
            return (installId);
        }

        // Generate new install Id
        //
        long currentTime = Utils.currentTimeMillis();
        // Produces text like "A-QDKBRT-" followed by the current milliseconds, with the six
        // letters drawn from A to T.
        installId = "A-" + Utils.randomId(6) + "-" + currentTime;
        logSession("getAppInstalledId, Saving ID: " + installId);

        // apply updates memory at once and writes to disk in the background, so the returned id
        // can be used immediately.
        Utils.putStringPref(prefs, "firstLight", installId);

        return (installId);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // refreshSession must run before lastActiveTime is updated; in the other order the idle
        // time would always be near zero and the session would never expire.
        refreshSession();
        lastActiveTime = Utils.currentTimeMillis();
    }
    @Override
    public void onActivityStarted(Activity activity) {
        refreshSession();
        lastActiveTime = Utils.currentTimeMillis();
    }
    @Override
    public void onActivityResumed(Activity activity) {
        refreshSession();
        lastActiveTime = Utils.currentTimeMillis();
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Pause, stop, save and destroy only record activity time, so a new session can only begin
        // on create, start or resume.
        lastActiveTime = Utils.currentTimeMillis();
    }
    @Override
    public void onActivityStopped(Activity activity) {
        lastActiveTime = Utils.currentTimeMillis();
    }
    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle savedInstanceState) {
        lastActiveTime = Utils.currentTimeMillis();
    }
    @Override
    public void onActivityDestroyed(Activity activity) {
        lastActiveTime = Utils.currentTimeMillis();
    }

    private long getIdleTime() {
        long currentTime = Utils.currentTimeMillis();
        long idleTime = currentTime - lastActiveTime;

        return (idleTime);
    }

    public static String getSessionIdString() {
        // sessionId is an AtomicLong, and its toString gives the decimal value.
        return("A-" + randomPrefix + "-" + sessionId);
    }

}
