/*
 * Manages one binding to WalkEventHub and forwards walk-test calls to it. open() moves the state
 * from closed to connecting and binds, using the context from ActivityProvider. onServiceConnected
 * then stores the hub and moves to open, or falls back to closed on a null binder or service,
 * telling the listener either way. close() and onServiceDisconnected return to closed and drop the
 * hub. Every forwarding method runs under the instance lock and does nothing while hub is null, so
 * calls made before the connection or after closing are silently dropped.
 */
package com.obrinor.fixgenius.services;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import app.context.ActivityProvider;

/**
 * Connect an activity to a walk test event hub.
 */

public class WalkTestHubClient implements ServiceConnection {

    // ========================================================================
    // Types
    // ========================================================================

    public interface WalkTestListener {

        /**
         * Called from onServiceConnected while the client's lock is held: true once the hub is
         * reachable, false when the bind yielded no usable service; close and disconnect do not
         * call it.
         */
        void onConnectionChanged(boolean open);
    }

    /**
     * open() proceeds only from closed; onServiceConnected acts only in connecting; close() acts
     * in connecting or open.
     */
    private enum WalkTestState { closed, connecting, open }

    // ========================================================================
    // Fields
    // ========================================================================

    private WalkEventHub hub = null;
    /**
     * The context used to bind, kept so close() unbinds through the same one; null while not
     * bound.
     */
    private Context context = null;
    private WalkTestState state = WalkTestState.closed;
    static String TAG = "WalkTestHubClientBase";
    private WalkTestListener listener;

    static void log(String msg) {
        Log.v(TAG, msg);
    }

    static void warn(String msg) {
        Log.w(TAG, msg);
    }


    // ========================================================================
    // Command Processing
    // ========================================================================

    public void addObserver(WalkEventHub.WalkEventObserver observer) {
        // Before the connection opens the observer is dropped, not queued, so callers should wait
        // for onConnectionChanged(true).
        synchronized (this) {
            if (this.hub != null) {
                this.hub.addWalkEventObserver(observer);
            }
        }
    }

    public void close() {

        log("close");

        synchronized(this) {
            // Repeated close calls are harmless no-ops.
            if (this.state == WalkTestState.closed) {
                log("close, Connection closed already");
                return;
            }

            this.state = WalkTestState.closed;

            // While connecting, hub is still null but the binding is unbound all the same; a
            // later onServiceConnected then sees closed and returns without opening.
            if (this.context != null) {
                this.hub = null;
                Context c = this.context;
                this.context = null;
                // An explicit unbind does not make Android call onServiceDisconnected, so the
                // state change above is the only one.
                c.unbindService(this);
            }
        }
    }

    public WalkEventHub.WalkEvent getLastEvent() {
        synchronized(this) {
            // The hub's getLastEvent also restarts its auto-stop timer while a test runs, so
            // polling here keeps a test from timing out.
            return (this.hub != null) ? this.hub.getLastEvent() : null;
        }
    }

    public boolean isClosed() {
        // Read without the lock; connecting counts as not closed.
        return this.state == WalkTestState.closed;
    }

    public void open() {

        log("open");

        synchronized(this) {
            if (this.state == WalkTestState.open) {
                log("open, Connection already Open");
                return;
            }
            else if (this.state == WalkTestState.connecting) {
                log("open, Already Connecting");
                return;
            }

            log("open, Connecting to service");
            // Set before binding, so a second open() during the bind returns early instead of
            // binding twice.
            this.state = WalkTestState.connecting;

            // Get the app context to use for the connect
            ActivityProvider provider = ActivityProvider.getInstance();
            this.context = provider.getContext();

            Intent intent = new Intent(this.context, WalkEventHub.class);
            // BIND_AUTO_CREATE starts WalkEventHub if needed; its onCreate builds the binder that
            // onServiceConnected later receives.
            this.context.bindService(intent, this, Context.BIND_AUTO_CREATE);
        }
    }

    public void removeObserver(WalkEventHub.WalkEventObserver observer) {
        synchronized (this) {
            if (this.hub != null) {
                this.hub.removeWalkEventObserver(observer);
            }
        }
    }

    public void startWalkTest(
        int updateInterval, int roamDeltaThreshold, int timeoutInterval) {
        synchronized (this) {
            if (this.hub != null) {
                // The hub ignores this while a test is already running and treats the last
                // argument as seconds, so 30 arms a 30000 ms auto-stop timer.
                this.hub.startWalkTest(
                    updateInterval, roamDeltaThreshold, timeoutInterval);
            }
        }
    }

    public void stopWalkTest() {
        synchronized (this) {
            if (this.hub != null) {
                // The hub returns at once if no test is running.
                this.hub.stopWalkTest();
            }
        }
    }

    // ========================================================================
    // Public Operations
    // ========================================================================

    public WalkTestHubClient(WalkTestListener callbacks) {
        // The listener may be null; each notification checks for it.
        this.listener = callbacks;
    }

    // ========================================================================
    // Overrides
    // ========================================================================

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {

        log("onServiceConnected");

        // This callback triggers the ability to use the sender.  Make sure
        // we are in the expected state otherwise this is a race condition.

        synchronized(this) {
            // A connection that arrives after close() finds the state closed and is ignored, so
            // the hub is not stored.
            if (this.state != WalkTestState.connecting) {
                warn("=== onServiceConnected, Unexpected - Not connecting");
                return;
            }

            if (binder == null) {
                warn("processRequest, onServerConnected return null service");
                this.state = WalkTestState.closed;

                if (this.listener != null) {
                    this.listener.onConnectionChanged(false);
                }
            }
            else {
                // We have the instance to the binder, get the service ...
                WalkEventHub hub =
                    ((WalkEventHub.WalkHubBinder) binder).getService();

                // getService returns the hub object itself, which works because the service runs
                // in the same process.
                if (hub != null) {
                    this.hub = hub;
                    this.state = WalkTestState.open;

                    if (this.listener != null) {
                        this.listener.onConnectionChanged(true);
                    }
                }
                else {
                    warn("onServiceConnected, Could not get connection to service");
                    this.state = WalkTestState.closed;

                    if (this.listener != null) {
                        this.listener.onConnectionChanged(false);
                    }
                }
            }
        }
   }

    @Override
    public void onServiceDisconnected(ComponentName name) {

        log("onServiceDisconnected");

        synchronized(this) {
            // Android calls this when the hub's process goes away; the listener is not told, and a
            // later open() binds afresh because the state is closed.
            this.hub = null;
            this.context = null;
            this.state = WalkTestState.closed;
        }
    }
}
