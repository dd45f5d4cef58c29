package app.context;

import android.util.Log;

import activity.SessionTracker;

/**
 * All playback state is static, so every caller in the process shares one position per series.
 */
public abstract class DemoDataProvider {

    /**
     * Each series is played in order. Entries before the wrap target are returned only once per
     * session.
     */
    private static final int[] dayValues = new int[]{2, 3, 3, 4, 5, 73, 28, -1, 153, 275, 362, 365, 364, 363, 362, 363, 365, 364};
    private static double[] latencyValues = new double[]{100.3, 2.8, 2.7, 2.9, 2.8, 2.8, 2.7};
    private static double[] jitterValues = new double[]{10.2, 2.8, 2.7, 2.8, 2.9, 2.8, 2.7};
    private static double[] throughputValues = new double[]{341.3, 2.9, 2.8, 2.8, 2.9, 2.9, 2.3};

    private static int latencyIndex = 0;
    private static int jitterIndex = 0;
    private static int throughputIndex = 0;
    private static int dayIndex = 0;

    /**
     * Starting from "" means the first non-null session ID always triggers a reset.
     */
    private static String lastSessionId = "";

    protected static String TAG = "DemoData";

    /**
     * Check for session restart by comparing current session ID against last seen session ID.
     * If a new session is detected, reset the data index pointers so they point back to the start of their arrays.
     */
    private static void checkSessionRestart() {

        // Get current session ID
        String sessionId = SessionTracker.getSessionIdString();
        // Without a session ID the indices are left alone and playback simply continues.
        if (sessionId == null) {

            logVerbose("checkForAppRestart, No app session ID stored");
            return;
        }
        else if (!sessionId.equals(lastSessionId)) {

            logVerbose("checkForAppRestart, New Session Id: " + sessionId + ", Previous: " + lastSessionId);

            // Store as last seen session ID
            lastSessionId = sessionId;

            // Reset data index pointers for the new session
            resetIndices();
        }
    }

    /**
     * Return the next demo throughput value.
     *
     * @return demo throughput
     */
    public static double nextThroughput() {

        // The session check runs before the read, so a new session's first value is element 0.
        checkSessionRestart();

        // Return the current element and advance the index
        double demoData = throughputValues[throughputIndex++];

        // Have we arrived at the end the array?
        if (throughputIndex >= throughputValues.length) {

            // Wrap around, skipping element 0
            throughputIndex = 1;
        }

        // Return the "demo data" value
        return demoData;
    }

    /**
     * Return the next demo day value.
     *
     * @return demo day value
     */
    public static int nextDayValue() {

        // dayValues has 18 entries. Once index 17 is returned, playback cycles through elements 10
        // to 17, so the first ten are seen only once per session.
        checkSessionRestart();

        // Return the current element and advance the index
        int demoData = dayValues[dayIndex++];

        // Have we arrived at the end the array?
        if (dayIndex >= dayValues.length) {

            // Wrap around to index 10
            dayIndex = 10;
        }

        // Return the "demo data" value
        return demoData;
    }

    /**
     * Return the next demo latency value
     *
     * @return demo latency value
     */
    public static double nextLatency() {

        checkSessionRestart();

        // Return the current element and advance the index
        double demoData = latencyValues[latencyIndex++];

        // Have we arrived at the end the array?
        if (latencyIndex >= latencyValues.length) {

            // Wrap around, skipping element 0
            latencyIndex = 1;
        }

        // Return the "demo data" value
        return demoData;
    }

    /**
     * Return the next demo jitter value.
     *
     * @return demo jitter value
     */
    public static double nextJitter() {

        checkSessionRestart();

        // Return the current element and advance the index
        double demoData = jitterValues[jitterIndex++];

        // Have we arrived at the end the array?
        if (jitterIndex >= jitterValues.length) {

            // Wrap around, skipping element 0
            jitterIndex = 1;
        }

        // Return the "demo data" value
        return demoData;
    }

    /**
     * Reset all data pointers to start at index zero.
     */
    private static void resetIndices() {

        logVerbose("checkForAppRestart, Reseting data inidicies");

        // Reset all index pointers for new session
        latencyIndex = 0;
        // All four series reset together, even when only one of them triggered the check.
        jitterIndex = 0;
        throughputIndex = 0;
        dayIndex = 0;
    }

    protected static void logVerbose(String logMessage) {

        Log.v(TAG, logMessage);
    }
}
