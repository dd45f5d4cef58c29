/*
 * Measures WiFi speed in cycles: a RawSpeedTest runs for the active time, its samples are reduced
 * to one number for the callback, then a java.util.Timer waits the idle time before the next test.
 * A poller checks the access point BSSID alongside, and losing, regaining or changing it stops or
 * reschedules the test. The state field lets stop block a test whose timer fires later.
 */
package walk;

import activity.RepeatingTimer;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;
import app.context.ActivityProvider;
import app.context.SessionStore;
import lanspeed.RawSpeedTest;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class WifiWalkGenerator implements WalkGenerator, RawSpeedTest.Callback {
    /**
     * start refuses only RUNNING, and runNextWifiTest refuses only STOPPED.
     */
    enum WalkState {
        NOT_STARTED,
        RUNNING,
        IDLE,
        STOPPED
    }

    private WalkState state = WalkState.NOT_STARTED;

    int activeMs = 0;
    int idleMs = 0;
    /**
     * null means no connection; the empty string set by start means nothing has been read yet.
     */
    String bssid = "";
    WalkGenerator.Callback callback;

    Timer timer;
    RawSpeedTest wifiSpeedTest;
    WifiManager wifiManager;

    /**
     * Calls checkBssid on each tick, with timer id 0 and a 100 ms delay.
     */
    RepeatingTimer bssidPoller = new RepeatingTimer(new RepeatingTimer.TickListener() {
        @Override
        public void onTick(int timerId) {
            checkBssid();
        }
    }, 0, 100);

    /**
     * Poll the WiFi BSSID to see if there's been a change of AP.
     *
     * Schedule the next test if it has changed.
     */
    private void checkBssid() {
        Context context = ActivityProvider.getInstance().getContext();
        // Looked up once and cached; if the lookup fails, this poll is skipped and the next tick
        // tries again.
        if (wifiManager == null)
            wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifiManager == null) {
            logError("getBssid, Could not obtain WiFi Manager");
            return;
        }
        WifiInfo wifiInfo = wifiManager.getConnectionInfo();
        if (wifiInfo == null) {
            logError("getBssid, Could not obtain WiFi Info from Manager");
            return;
        }
        String currentBssid = wifiInfo.getBSSID();
        // Reconnected after a loss, so a test starts 3 s later.
        if (bssid == null && currentBssid != null) {
            logInfo("Wi-Fi is back");
            scheduleNextTest(3000);
        }
        // Also taken when there is no connection at the first poll after start, since the empty
        // string is not null; a 0 measurement is reported and the test ends.
        if (bssid != null && currentBssid == null) {
            logInfo("lost Wi-Fi");
            callback.onMeasurement(0);
            if (wifiSpeedTest != null)
                wifiSpeedTest.stop();
        }
        // The empty-string check keeps the first real reading after start from counting as a
        // change; a new test starts 4 s later.
        if (bssid != null && currentBssid != null && !bssid.equals(currentBssid) && !bssid.equals("")) {
            logInfo("bssid change");
            if (wifiSpeedTest != null)
                wifiSpeedTest.stop();
            callback.onBssidChange(bssid, currentBssid);
            scheduleNextTest(4000);
        }
        bssid = currentBssid;
    }

    //////////////////////////////////////////////////////////////////////////

    private static void logError(String message) {
        Log.e("WalkTestImpl", message);
    }

    private static void logInfo(String message) {
        Log.v("WalkTestImpl", message);
    }

    @Override
    public void start(WalkGenerator.Callback _callback, int active, int idle) {
        // From NOT_STARTED, IDLE or STOPPED, the BSSID is reset, the poller started and a test
        // begun at once.
        if (state == WalkState.RUNNING) {
            logInfo("start: We're already running or paused, so don't do anything");
            return;
        }
        bssid = "";
        bssidPoller.start();
        activeMs = active * 1000;
        idleMs = idle * 1000;
        state = WalkState.RUNNING;
        callback = _callback;
        runNextWifiTest();
    }

    @Override
    public void onResult(ArrayList samples) {
        // Choose the algorithm used to reduce all the samples to a single value.
        double result = 0;
        // A null or "mean" value averages all samples, and the two window methods use about a
        // third of them; any other value leaves result at 0, which is then reported.
        String method = SessionStore.getInstance().getValue("launch-param-walk-method");
        if ((method == null) || method.equals("mean")) {
            result = meanSpeed(samples);
            logInfo("*** mean speed: " + result);
        } else if (method.equals("stable-window")) {
            result = stableWindowSpeed(samples);
            logInfo("*** stable window speed: " + result);
        } else if (method.equals("final-window")) {
            result = finalWindowSpeed(samples);
            logInfo("*** final window speed: " + result);
        }
        // The cast truncates toward zero, so 12.9 is sent as 12.
        callback.onMeasurement((int) result);
        scheduleNextTest(idleMs);
    }

    @Override
    public void onError(String description) {
        // The next test follows the idle interval, as after a result.
        logError("error from LAN speed test: " + description);
        scheduleNextTest(idleMs);
    }

    double finalWindowSpeed(ArrayList<Double> samples) {
        if (samples.size() == 0)
            return 0;
        // The last third, rounded up: 10 samples give ceil(3.33) = 4, averaging indices 6 to 9.
        int windowSize = (int) Math.ceil(Double.valueOf(samples.size()) / 3);
        return averageRange(samples, samples.size() - windowSize, samples.size() - 1);
    }

    double meanSpeed(ArrayList<Double> samples) {
        if (samples.size() == 0)
            return 0;
        return averageRange(samples, 0, samples.size() - 1);
    }

    /**
     * Both ends are inclusive, so the count is rangeEnd + 1 - rangeStart.
     */
    double averageRange(ArrayList<Double> samples, int rangeStart, int rangeEnd) {
        double total = 0;
        for (int i = rangeStart; i <= rangeEnd; i++) {
            total += samples.get(i);
        }
        return (total / (rangeEnd + 1 - rangeStart));
    }

    double stableWindowSpeed(ArrayList<Double> samples) {
        if (samples.size() == 0)
            return 0;
        // A window of ceil(n/3) samples slides over starts 0 to n - window (7 samples give width 3
        // at starts 0 to 4), and the window with the lowest spread is averaged; strict less-than
        // keeps the earliest on ties.
        int windowSize = (int) Math.ceil(Double.valueOf(samples.size()) / 3);
        Double minDev = null;
        int minDevStart = 0;
        int i = 0;
        while (i + windowSize <= samples.size()) {
            Double dev = stdDevRange(samples, i,i+windowSize-1);
            if ((minDev == null) || (dev < minDev)) {
                minDev = dev;
                minDevStart = i;
            }
            ++i;
        }
        return averageRange(samples, minDevStart, minDevStart + windowSize - 1);
    }

    /**
     * Population deviation: squared distances are divided by the count, not count - 1.
     */
    double stdDevRange(ArrayList<Double> samples, int rangeStart, int rangeEnd) {
        double avg = averageRange(samples, rangeStart, rangeEnd);
        double total = 0;
        for (int i = rangeStart; i <= rangeEnd; i++) {
            total += Math.pow(samples.get(i) - avg, 2);
        }
        return Math.sqrt(total / (rangeEnd + 1 - rangeStart));
    }

    void runNextWifiTest() {
        logInfo("runNextWifiTest");
        // Only run if we haven't been stopped whilst we were waiting
        if (state != WalkState.STOPPED) {
            state = WalkState.RUNNING;
            // Kept in wifiSpeedTest so checkBssid and stop can end it.
            wifiSpeedTest = new RawSpeedTest();
            wifiSpeedTest.start(this, activeMs);
        }
    }

    void scheduleNextTest(int waitMs) {
        // Any pending timer is replaced, so only the latest schedule runs. A cancelled Timer
        // cannot be reused, and the task runs on the new Timer's own thread.
        state = WalkState.IDLE;
        if (timer != null)
            timer.cancel();
        timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                runNextWifiTest();
            }
        }, waitMs);
    }

    /**
     * Stop sending measurements
     */
    @Override
    public void stop() {
        // The pending test is cancelled, so a later start does not get a second one.
        state = WalkState.STOPPED;
        if (timer != null)
            timer.cancel();
        if (bssidPoller != null)
            bssidPoller.stop();
        if (wifiSpeedTest != null)
            wifiSpeedTest.stop();
    }
}
