package walk;

import activity.RepeatingTimer;
import android.util.Log;
import app.context.TrafficSimulator;

public class DemoWalkGenerator implements WalkGenerator, RepeatingTimer.TickListener {
    WalkGenerator.Callback callback;
    RepeatingTimer activeTimer;
    RepeatingTimer idleTimer;
    RepeatingTimer flushTimer;
    RepeatingTimer resumeTimer;
    /**
     * One listener serves all four timers, so these ids tell the ticks apart.
     */
    final int TIMER_ACTIVE = 1;
    final int TIMER_IDLE = 2;
    final int TIMER_FLUSH = 3;
    final int TIMER_RESUME = 4;

    // Tune the delay between flushing measurements
    private static int flushDelayMs = 100;
    // Tune the delay between detecting a bssid change and resuming again
    private static int resumeDelayMs = 4000;

    //////////////////////////////////////////////////////////////////////////
    // Measurement
    //

    // On a flush timer a new id is generated when one is needed.
    // A change of id against lastSentId is reported as a bssid change
    // and pauses the timers for a while.

    /// Set to true when start has been called
    boolean running = false;
    /// Set if we are awaiting a timer restart after bssid change
    boolean paused = false;
    /// Number of measurements done - for logging
    int measurementCount = 0;

    private String lastSentId = "";
    private int sequence = 0;
    boolean needsNewId = true;

    /**
     * Ids are "1", "2", ... from sequence. The first id after a start is only stored; each later
     * new id differs from lastSentId and is reported as a change.
     */
    private void flushMeasurement(){
        if (!running)
            return;
        if (paused)
            return;
        String id = lastSentId;
        // needsNewId is set at start and whenever the simulator returns -1.
        if (needsNewId) {
            ++sequence;
            id = "" + sequence;
            needsNewId = false;
        }

        if (id.equals(""))
            return; // No valid measurement in last window - do nothing
        if (lastSentId.equals("")) {
            // Valid measurement but no location yet - just save the id
            lastSentId = id;
            return;
        }
        if (id.equals(lastSentId))
            return; // Same state as before - do nothing
        // There has been a change whilst we were away
        pauseTimers();
        // Also call callback bssid changed
        callback.onBssidChange(lastSentId, id);
        // Sent a location update
        lastSentId = id;
    }

    /**
     * Both cycle timers stop, so no measurement runs until the resume tick restarts the active
     * timer.
     */
    private void pauseTimers(){
        // Stop the active timer
        if (activeTimer != null)
            activeTimer.stop();
        // However we may not currently be in the active state - timer should still be stopped
        if (idleTimer != null)
            idleTimer.stop();
        paused = true;
        // Pause for a while before accepting new events
        resumeTimer.stop();
        resumeTimer.start();
    }

    // Timer handler
    @Override
    public void onTick(int timerId) {
        logDebug("onATimerTick, Timer: " + timerId);
        if (timerId == TIMER_ACTIVE) {
            ++measurementCount;
            logDebug("onATimerTick, Time to send Measurement: " + measurementCount);
            // Active and idle each fire once and then hand over to the other, giving an
            // alternating cycle.
            activeTimer.stop();
            // Mock signal collected
            int measurement = TrafficSimulator.sampleDayValue();
            if (measurement == -1) {
                // empty measurement, triggering a bssid change event
                needsNewId = true;
                // The idle timer is not started, so the cycle stays halted until the flush reports
                // the change and the resume delay restarts it.
                return;
            }
            callback.onMeasurement(measurement);
            // Now we can idle a bit
            idleTimer.start();
        } else if (timerId == TIMER_IDLE) {
            logDebug("onATimerTick, Idle time over - starting measurement");
            idleTimer.stop();
            activeTimer.start();
        } else if (timerId == TIMER_FLUSH) {
            // Called regularly to update any state
            flushMeasurement();
        } else if (timerId == TIMER_RESUME) {
            // Resume delay over - unpause and restart the active timer
            paused = false;
            activeTimer.start();
        } else {
            logDebug("onATimerTick, Unknown Timer Id: " + timerId);
        }
    }

    //////////////////////////////////////////////////////////////////////////
    private static String logTag = "WalkTestDemoImpl";

    private static void logDebug(String message) {
        Log.v(logTag, message);
    }

    @Override
    public void start(WalkGenerator.Callback callback, int activeSec, int idleSec) {
        this.callback = callback;
        // The product is in int and is widened afterwards; 5 s gives 5000 ms.
        long activeMs = activeSec * 1000;
        long idleMs = idleSec * 1000;
        startTimers(activeMs, idleMs);
    }
    /**
     * Start sending measurements to a callback.
     *
     * A measurement period is active for a given number of milliseconds, then idle for a given number of milliseconds.
     * After each measurement period a result is sent.
     */
    public void startTimers(long activeMs, long idleMs) {
        logDebug("WalkMeasurementGenerator::start, Active: " + activeMs + ", Idle: " + idleMs);
        // Stops any earlier run so its timers do not keep ticking next to the new ones.
        stop();

        activeTimer = new RepeatingTimer(this, TIMER_ACTIVE, activeMs);
        idleTimer = new RepeatingTimer(this, TIMER_IDLE, idleMs);
        flushTimer = new RepeatingTimer(this, TIMER_FLUSH, flushDelayMs);
        resumeTimer = new RepeatingTimer(this, TIMER_RESUME, resumeDelayMs);
        running = true;
        // Cleared so the first id of this run is stored, not reported as a change, and so a pause
        // that a stop cut short does not carry over. sequence is not reset, so ids keep rising
        // across restarts.
        paused = false;
        lastSentId = "";
        needsNewId = true;

        activeTimer.start();
        flushTimer.start();
    }

    /**
     * Stop sending measurements
     */
    @Override
    public void stop() {
        if (running) {
            if (activeTimer != null)
                activeTimer.stop();
            if (idleTimer != null)
                idleTimer.stop();
            if (flushTimer != null)
                flushTimer.stop();
            if (resumeTimer != null)
                resumeTimer.stop();
            running = false;
            activeTimer = null;
            idleTimer = null;
        }
    }

}
