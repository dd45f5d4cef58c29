package com.obrinor.fixgenius.services;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import activity.RepeatingTimer;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Bound service that passes app events to weakly held observers and reports focus changes to a
 * single focus observer after a short delay.
 */
public class ServiceMonitor extends Service {

    // ========================================================================
    // Types
    // ========================================================================

    /**
     * Classes can listen for monitor events by implementing this interface
     */

    public interface AppEventObserver {
        /**
         * Called once per string in the distributed array, while the monitor holds its observer
         * list lock.
         */
        void onAppEvent(String appEvent);
    }

    public interface FocusObserver {
        /**
         * Called from the focus timer's tick, and only when the state differs from the last one
         * reported.
         */
        void onFocusChanged(boolean hasFocus);
    }

    // ========================================================================
    // Fields
    // ========================================================================

    private static ArrayList observers = new ArrayList();
    private IBinder binder = null;
    private static String TAG = "ServiceMonitor";
    /**
     * Held weakly so the monitor does not keep the observer alive; the timer must check get() for
     * null before every use.
     */
    private WeakReference focusObserverRef;
    /**
     * Unknown matches neither computed state, so the first tick always reports whatever state it
     * finds.
     */
    private FocusState focusState = FocusState.Unknown;
    private ServiceMonitor.FocusTimerHandler focusTimer = null;

    private enum FocusState {Unknown, InFocus, OutOfFocus};

    /**
     * focusCount is the net balance of gains and losses and can go negative; registrationCount
     * only grows and records that any status has been registered.
     */
    private AtomicInteger focusCount = new AtomicInteger(0);
    private AtomicInteger registrationCount = new AtomicInteger(0);

    // ========================================================================
    // Command Processing
    // ========================================================================

    private void queueFocusUpdate() {
        // Each call cancels the pending timer and starts a new 500 ms one, so a burst of focus
        // changes produces one evaluation 500 ms after the last change.
        log("queueFocusUpdate");

        // Stop any current timer
        if (this.focusTimer != null) {
            // Stopped before being replaced so an older timer cannot also fire.
            focusTimer.stop();
            focusTimer = null;
        }

        // Start up a timer to evaluate focus state.
        this.focusTimer = new ServiceMonitor.FocusTimerHandler();
    }

    // ========================================================================
    // Operations
    // ========================================================================

    private static void log(String msg) {
        Log.v(TAG, msg);
    }

    // ========================================================================
    // Command
    // ========================================================================

    /**
     * Add an observer for app events.  If the observer is already in the list,
     * this is ignore - the call doesn't throw.
     */

    public void addAppEventObserver(AppEventObserver observer) {

        log("addAppEventObserver");
        boolean inList = false;

        // observers is static, so every instance shares this list and its lock.
        synchronized (this.observers) {
            // Walk the list, dropping observers that have died
            Iterator iter = this.observers.iterator();

            while(iter.hasNext()) {
                WeakObserverRef value = (WeakObserverRef) iter.next();
                // A null here means the observer was garbage collected, so its entry is pruned
                // during the same walk.
                AppEventObserver current = value.get();

                if (current == null) {
                    log("addAppEventObserver, Removing deleted observer from list");
                    iter.remove();
                }
                else {

                    // If the observers match, say it is already in the list.

                    if (observer == current) {
                        // Comparison is by identity, not equals; the loop keeps going so later
                        // dead entries are still pruned.
                        log("addAppEventObserver, Observer already in list");
                        inList = true;
                    }
                }
            }


            // If not in the list, add it now.

            if (!inList) {
                // Only a weak reference is kept; the caller must hold the observer strongly or it
                // disappears from the list.
                WeakObserverRef ref = new WeakObserverRef(observer);
                this.observers.add(ref);
            }
        }
    }

    /**
     * Distribute an app event to any clients in the list.
     */

    public void distributeAppEvent(String[] events) {

        // Observers are called while the shared list lock is held, in registration order.
        synchronized (this.observers) {
            // Walk the list, dropping observers that have died
            Iterator iter = this.observers.iterator();

            while(iter.hasNext()) {
                WeakObserverRef value = (WeakObserverRef) iter.next();
                AppEventObserver current = value.get();

                if (current == null) {
                    log("distributeAppEvent, Removing deleted observer from list");
                    iter.remove();
                }
                else {
                    // Each observer gets one call per string, in array order; an empty array sends
                    // nothing but still prunes dead entries, and a null array throws.
                    for (String event : events) {
                        current.onAppEvent(event);
                    }
                }
            }
        }
    }

    /**
     * Register the fact that a particular activity has or has
     * lost focus.
     */

    public void registerFocusStatus(boolean focused) {
        // Lets setFocusObserver tell whether any status has been registered before it starts a
        // timer.
        this.registrationCount.incrementAndGet();
        // Net count of gains minus losses; for example two gains and one loss give 1.
        int count = focused ?
            this.focusCount.incrementAndGet() :
            this.focusCount.decrementAndGet();

        log("registerFocusStatus" +
            ", Has Focus: " + focused +
            ", Total Count: " + count);

        // With no focus observer set, the count is still updated but no timer is started.
        if (this.focusObserverRef != null) {
            queueFocusUpdate();
        }
    }

    /**
     * Link the app focus observer to the monitor.  To clear
     * the observer, call with a null observer.
     */

    public void setFocusObserver(FocusObserver observer) {

        log("setFocusObserver");

        // Make sure we aren't holding an old ref to an observer.

        this.focusObserverRef = null;

        // Make sure we aren't hold an old timer associated with
        // a prior focus observer.

        if (this.focusTimer != null) {
            // Cancelled so a timer started for a previous observer cannot report to the new one.
            focusTimer.stop();
            focusTimer = null;
        }

        // If we are clearing the observer, the call is
        // complete at this point - otherwise the handle the
        // request.

        if (observer != null) {

            // Save a weak ref to the new observer
            this.focusObserverRef = new WeakReference<FocusObserver>(observer);

            // Only notify the observer if a registerFocus has been made.

            if (this.registrationCount.get() > 0) {
                // focusState is not reset here, so a new observer hears only a change from the
                // last state reported.
                queueFocusUpdate();
            }
        }
    }

    // ========================================================================
    // Public Operations
    // ========================================================================

    @Override
    public IBinder onBind(Intent intent) {
        log("onBind");
        return this.binder;
    }

    // ========================================================================
    // Overrides
    // ========================================================================

    @Override
    public void onCreate() {
        log("=== onCreate");

        // Initialize utilities
        this.binder = new FocusHubBinder();
    }

    @Override
    public void onDestroy() {
        log("onDestroy");
    }

    @Override
    public void onRebind(Intent intent) {
        log("onRebind");
        super.onRebind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        log("onUnbind");
        super.onUnbind(intent);
        return true;
    }

    // ========================================================================
    // Timer Handling
    // ========================================================================

    class FocusTimerHandler implements RepeatingTimer.TickListener {

        RepeatingTimer timer;

        FocusTimerHandler() {
            // Tag 1 with a 500 ms period; onTick stops it on its first tick, so it acts as a
            // one-shot delay.
            this.timer = new RepeatingTimer(this, 1, 500L);
            this.timer.start();
        }

        public void stop() {
            this.timer.stop();
        }

        @Override
        public void onTick(int tag) {

            // Stop the timer as one-shot
            this.timer.stop();

            // Get the current focus state of the system
            int count = focusCount.get();
            // A positive balance means some window has focus; for example one gain then one loss
            // gives 0, reported as out of focus.
            boolean hasFocus = count > 0 ? true : false;
            FocusState newState = hasFocus ?
                FocusState.InFocus : FocusState.OutOfFocus;
            log("=== AppFocusTimer" +
                ", Has Focus Count: " + count +
                ", Status: " + newState);

            // If nothing has changed, there is nothing to report.

            if (newState == focusState) {
                log("=== AppFocusTimer, No change to report");
                return;
            }

            // Something has changed - tell the observer (if one is registered)

            if (focusObserverRef == null) {
                log("=== AppFocusTimer, No observer");
                // focusState is left unchanged, so the change is still reported once an observer
                // is set and a timer runs.
                return;
            }

            // Get a pointer to the observer - note that we can't save this
            // as a field as it would set up a strong ref that might not
            // be cleared correctly.

            ServiceMonitor.FocusObserver observer = (ServiceMonitor.FocusObserver) focusObserverRef.get();
            if (observer == null) {
                log("=== AppFocusTimer, Observer has disappeared");
                return;
            }

            // Tell the client and save the current state
            observer.onFocusChanged(hasFocus);
            // Saved only after a successful report, so an unreported change is reported by the
            // next tick that sees it.
            focusState = newState;
        }
    }

    public class FocusHubBinder extends Binder {

        public ServiceMonitor getService() {
            log("LocalBinder::getService");
            // Returns the enclosing instance itself, so this binder only works for clients in the
            // same process.
            return ServiceMonitor.this;
        }
    }

    /**
     * Wrapper that keeps list entries weak; get() returns null once the observer has been
     * collected.
     */
    private class WeakObserverRef {

        private final WeakReference observerRef;

        AppEventObserver get() {
            if (observerRef == null) {
                return null;
            }

            return (ServiceMonitor.AppEventObserver) observerRef.get();
        }

        WeakObserverRef(AppEventObserver observer) {
            observerRef = new WeakReference<ServiceMonitor.AppEventObserver>(observer);
        }
    }
}
