package com.obrinor.fixgenius.services;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import activity.RepeatingTimer;
import app.context.SessionStore;
import walk.WalkGenerator;
import walk.WalkGeneratorFactory;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Run as a service to emit walk test events to receivers.
 * The service allows multiple client activities to bind
 * to it and get access to walk measurments.
 */

public class WalkEventHub extends Service
    implements WalkGenerator.Callback,
    RepeatingTimer.TickListener {

    // ========================================================================
    // Types
    // ========================================================================

    /**
     * Classes can listen for monitor events by implementing this interface
     */

    public interface WalkEventObserver {
        /**
         * event is null for walkEventStart and walkEventStop.
         */
        void onWalkEvent(WalkEventType eventType, WalkEvent event);
    }

    public enum WalkEventType {
        walkEventStart,
        walkEventStop,
        walkEventMeasurement,
        walkEventBssidChange
    }

    /**
     * code carries the dBm reading for measurements, 0 for a BSSID change and -408 for the remote
     * mode timeout.
     */
    public class WalkEvent {
        public int code;
        public String bssid;
        public String ssid;         // Only present for a roam event
        public long timestamp;      // Set to the time of creation

        WalkEvent(int code, String bssid, String ssid) {
            timestamp = System.currentTimeMillis();
            this.code = code;
            this.bssid = bssid;
            this.ssid = ssid;
        }

        WalkEvent(int code) {
            timestamp = System.currentTimeMillis();
            this.code = code;

            // Initialize bssid and ssid to blank strings

            this.bssid = "";
            this.ssid = "";
        }
    }

    // ========================================================================
    // Fields
    // ========================================================================

    private static ArrayList observers = new ArrayList();
    /**
     * Created once in onCreate and reused for every start and stop cycle.
     */
    private WalkGenerator walkTest;
    private IBinder binder = null;
    private static String TAG = "WalkEventHub";
    /**
     * Makes repeated start or stop calls no-ops and tells resetStopTimer whether walkTimer has
     * been set up.
     */
    private boolean running = false;

    /**
     * Tags handed to RepeatingTimer and matched in onTick to tell the two timers apart.
     */
    final int stopTimerId = 1;
    final int androidTimeoutTimerId = 2;
    /**
     * 270 * 1000 = 270000 ms, which is 4.5 minutes.
     */
    final int androidTimeoutMs = 270 * 1000;
    private RepeatingTimer walkTimer;
    private RepeatingTimer androidTimeoutTimer;

    // ========================================================================
    // Events
    // ========================================================================

    private WalkEvent lastEvent = null;

    // ========================================================================
    // Implementation of WalkGenerator.Callback Interface
    // ========================================================================

    @Override
    public void onMeasurement(int dbm) {
        // The dBm reading travels in the event's code field; bssid and ssid are blank.
        publishMeasurement(new WalkEvent(dbm));
    }

    private void publishMeasurement(WalkEvent ev) {
        // Kept so getLastEvent can return it to clients that poll instead of observing.
        lastEvent = ev;
        distributeWalkEvent(WalkEventType.walkEventMeasurement, ev);
    }

    @Override
    public void onBssidChange(final String bssid, final String ssid) {
        // BSSID change events use code 0, carry the new bssid and ssid, and also replace
        // lastEvent.
        lastEvent = new WalkEvent(0, bssid, ssid);
        distributeWalkEvent(WalkEventType.walkEventBssidChange, lastEvent);
    }

    // ========================================================================
    // Timer Handling
    // ========================================================================

    @Override
    public void onTick(int tag) {

        log("onATimerTick" +
            ", Timer: " + tag);

        // Check for normal stop timer

        if (tag == stopTimerId) {
            log("onATimerTick, Stop Timer Fired");
            // stopWalkTest is synchronized, stops both timers, clears lastEvent and notifies
            // observers.
            WalkEventHub.this.stopWalkTest();
        }
        else if (tag == androidTimeoutTimerId) {

            // Android level timeout

            log("onATimerTick, Android Timeout Timer Fired");
            // Only the generator is stopped; running stays true and walkTimer keeps going, so
            // stopWalkTest still runs when the auto-stop timer fires.
            walkTest.stop();

            // Cleared so the timeout is handled once, and stopWalkTest later finds it null.
            if (this.androidTimeoutTimer != null) {
                this.androidTimeoutTimer.stop();
                this.androidTimeoutTimer = null;
            }

            // Report the timeout to observers as a measurement code
            publishMeasurement(new WalkEvent(-408));
        }
        else {
            // Unknown timer tag
            log("onATimerTick, Unknown Timer Id: " + tag);
        }
    }

    // ========================================================================
    // Operations Hub
    // ========================================================================

    private static void log(String msg) {
        Log.v(TAG, msg);
    }

    /**
     * Add an observer for walk events.  If the observer is already in the list,
     * this is ignore - the call doesn't throw.
     */

    public void addWalkEventObserver(WalkEventObserver observer) {

        log("=== addWalkEventObserver");
        boolean inList = false;

        // observers is static and shared by every hub instance; each method rebuilds it from a
        // copy instead of removing through an iterator.
        synchronized (WalkEventHub.observers) {
            // Get a copy of the current observers list
            int listCount = observers.size();
            // The live list is cleared and refilled with only the entries whose observer is still
            // alive.
            ArrayList originalList = new ArrayList(observers);
            this.observers.clear();

            // Walk the copy and keep the observers that are not dead
            Iterator iter = originalList.iterator();

            while(iter.hasNext()) {
                WeakWalkEventObserver value = (WeakWalkEventObserver) iter.next();
                WalkEventObserver current = value.get();

                if (current == null) {
                    log("=== addWalkEventObserver, Removing dead observer from list");
                }
                else {

                    // If the observers match, say it is already in the list.

                    if (observer == current) {
                        // Identity match; the entry is still kept below, so adding the same
                        // observer again leaves a single entry.
                        log("addWalkEventObserver, Observer already in list");
                        inList = true;
                    }

                    // Save this value is it is not dead
                    this.observers.add(value);
                }
            }

            log("addWalkEventObserver" +
                ", Original: " + listCount +
                ", New: " + this.observers.size());


            // If not in the list, add it now.

            if (!inList) {
                // Held weakly; the caller must keep its own strong reference to go on receiving
                // events.
                WeakWalkEventObserver ref = new WeakWalkEventObserver(observer);
                this.observers.add(ref);
            }
        }
    }

    /**
     * Distribute a walk event to any clients in the list.
     */

    public void distributeWalkEvent(WalkEventType eventType, WalkEvent event) {

        log("=== distributeWalkEvent");

        // Observers are notified while the shared list lock is held, in registration order.
        synchronized (WalkEventHub.observers) {

            // Get a copy of the current observers list
            int listCount = observers.size();
            ArrayList originalList = new ArrayList(observers);
            this.observers.clear();

            // Walk the original list and remove any observers that
            // have died.

            Iterator iter = originalList.iterator();

            while(iter.hasNext()) {
                WeakWalkEventObserver value = (WeakWalkEventObserver) iter.next();
                WalkEventObserver current = value.get();

                if (current == null) {
                    log("=== distributeWalkEvent, Removing dead observer from list");
                }
                else {
                    // Save this value for any future events
                    this.observers.add(value);
                    current.onWalkEvent(eventType, event);
                }
            }

            log("distributeWalkEvent" +
                ", Original: " + listCount +
                ", New: " + this.observers.size());
        }
    }

    public WalkEvent getLastEvent() {
        // Polling for the last event counts as activity: while a test runs it restarts the
        // auto-stop countdown.
        this.resetStopTimer();
        // Null before the first measurement and after stopWalkTest.
        return this.lastEvent;
    }
    /**
     * Remove an observer from the list.  If it is not in the list,
     * this is a no-op (it doesn't throw).
     */

    public void removeWalkEventObserver(WalkEventObserver observer) {

        log("=== removeWalkEventObserver");

        synchronized (WalkEventHub.observers) {

            // Copy the original array list then re-use the original.

            int listCount = observers.size();
            ArrayList originalList = new ArrayList(observers);
            this.observers.clear();

            // Walk the copy and keep the observers that are not dead or removed
            Iterator iter = originalList.iterator();

            while(iter.hasNext()) {
                WeakWalkEventObserver value = (WeakWalkEventObserver) iter.next();
                WalkEventObserver current = value.get();

                if (current == null) {
                    log("removeWalkEventObserver" +
                        ", Removing dead observer from list");
                }
                else if (observer == current) {
                    // Dropped by not being re-added; every entry that matches by identity is
                    // removed.
                    log("removeWalkEventObserver" +
                        ", Found Observer in list - removing");
                }
                else {
                    this.observers.add(value);
                    log("removeWalkEventObserver" +
                        ", This observer NOT to be removed - keeping");
                }
            }

            log("removeWalkEventObserver" +
                ", Original: " + listCount +
                ", New: " + this.observers.size());
        }
    }

    /**
     * Reset the stop timer if it is running.
     */

    public void resetStopTimer() {

        log("resetStopTimer" +
            ", Running: " + running);

        // walkTimer exists whenever running is true; stop then start begins the auto-stop
        // countdown again.
        if (running) {
            this.walkTimer.stop();
            this.walkTimer.start();
        }
    }

    /**
     * Start measuring walk test data and rebroadcasting it.
     */

    public synchronized void startWalkTest(
        int reportInterval, int roamThreshold, int autoStopTimeoutSecs) {

        log("=== startWalkTest, " +
            "Running: " + running);

        // If we are already running return.

        if (running) {
            // A second start while a test runs is ignored, along with its parameters.
            return;
        }

        // Set first so resetStopTimer and stopWalkTest treat the test as running from here on.
        running = true;

        // Start up the auto-stop timer (timeout given in seconds).

        walkTimer = new RepeatingTimer(
            this, this.stopTimerId, autoStopTimeoutSecs * 1000);
        // Seconds are converted to ms, for example 60 gives 60000; values above 2147483 seconds
        // overflow int.
        walkTimer.start();

        // In remote mode also start the Android timeout timer.

        String testMode = SessionStore.getInstance().getValue(
            "WALK_TEST_MODE");

        // Only when the session value equals REMOTE exactly; null or any other value skips the
        // Android timeout.
        if (testMode != null &&
            testMode.equals("REMOTE")) {
            androidTimeoutTimer = new RepeatingTimer(
                this, this.androidTimeoutTimerId, this.androidTimeoutMs);
            // Fires after 270000 ms; onTick then stops the generator and publishes code -408.
            androidTimeoutTimer.start();
        }

        // Try to start the generator ...

        walkTest.start(this, reportInterval, roamThreshold);

        // Tell any observers that the walk test is starting

        distributeWalkEvent(WalkEventType.walkEventStart, null);

        // Restart the auto-stop timer now that the test is under way.

        walkTimer.start();
    }

    /**
     * Stop reporting walk test data and tell the walk generator
     * to stop collecting data.
     */

    public synchronized void stopWalkTest() {
        log("=== stopWalkTest" +
            ", Running: " + running);

        // If we are not running, just return.

        if (!running) {
            // Calling stop while not running is a no-op and sends no stop event.
            return;
        }

        // Stop any running timers.

        if (this.walkTimer != null) {
            walkTimer.stop();
            walkTimer = null;
        }

        if (this.androidTimeoutTimer != null) {
            androidTimeoutTimer.stop();
            androidTimeoutTimer = null;
        }

        // Stop the walk generator
        walkTest.stop();
        // lastEvent is cleared so getLastEvent returns null until the next event.
        running = false;
        lastEvent = null;

        // Tell any observers that the walk test is stopping

        distributeWalkEvent(WalkEventType.walkEventStop, null);
    }

    // ========================================================================
    // Overrides
    // ========================================================================

    @Override
    public IBinder onBind(Intent intent) {
        log("=== WalkEventHub::onBind");
        return this.binder;
    }

    @Override
    public void onCreate() {
        log("=== WalkEventHub::onCreate");

        // Initialize utilities

        binder = new WalkHubBinder();

        // The generator kind is chosen once per service creation from the launch-mode session
        // value.
        walkTest = WalkGeneratorFactory.create(
            SessionStore.getInstance().getValue("launch-mode"));

    }

    @Override
    public void onDestroy() {
        log("WalkEventHub::onDestroy");

        // Stop the timers and the generator of a walk test still running
        stopWalkTest();
    }

    @Override
    public void onRebind(Intent intent) {
        log("=== WalkEventHub::onRebind");
        super.onRebind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        log("=== WalkEventHub::onUnbind");
        super.onUnbind(intent);
        // Returning true asks the system to call onRebind when a client binds again.
        return true;
    }

    public class WalkHubBinder extends Binder {

        public WalkEventHub getService() {
            log("LocalBinder::getService");
            // Returns the enclosing instance itself, so this binder only works for clients in the
            // same process.
            return WalkEventHub.this;
        }
    }

    /**
     * Wrapper that keeps list entries weak; get() returns null once the observer has been
     * collected.
     */
    private class WeakWalkEventObserver {

        private final WeakReference observerRef;

        WalkEventObserver get() {
            if (observerRef == null) {
                return null;
            }

            return (WalkEventHub.WalkEventObserver) observerRef.get();
        }

        WeakWalkEventObserver(WalkEventObserver observer) {
            observerRef = new WeakReference<WalkEventHub.WalkEventObserver>(observer);
        }
    }
}
