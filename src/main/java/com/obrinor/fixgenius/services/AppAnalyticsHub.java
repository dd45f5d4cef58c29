/*
 * Bound Android service that takes batches of analytics events from in-process clients and hands
 * them to a queue rooted in an "app-analytics" folder under the app's private files directory.
 * onCreate builds the folder, the queue and the binder. Clients bind, call getService on the
 * returned AnalyticsBinder to reach this instance directly, then call sendEvents. Both the queue
 * and the binder are set only in onCreate, which Android runs before onBind.
 */
package com.obrinor.fixgenius.services;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import app.analytics.AnalyticsDispatchQueue;

import java.io.File;
import java.util.ArrayList;

public class AppAnalyticsHub extends Service {

    // ========================================================================
    // Fields
    // ========================================================================

    private AnalyticsDispatchQueue cache = null;
    private IBinder binder = null;
    private static String TAG = "AppAnalyticsHub";

    // ========================================================================
    // Static Operations
    // ========================================================================

    private static void log(String msg) {
        Log.v(TAG, msg);
    }

    public class AnalyticsBinder extends Binder {

        /**
         * Returns the enclosing service object itself, so a client bound in the same process calls
         * its methods directly rather than through IPC.
         */
        public AppAnalyticsHub getService() {
            log("LocalBinder::getService");
            return AppAnalyticsHub.this;
        }
    }

    // ========================================================================
    // Operations Hub
    // ========================================================================

    public void sendEvents(ArrayList events) {
        // The raw-typed list is passed unchanged to the queue; a null list throws at size() before
        // anything is queued.
        log("sendAppAnalyticsEvents, Count: " + events.size());
        this.cache.queueEvents(events);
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

        // Set up the storage location for the analytics files.
        File dir = new File(this.getFilesDir(), "app-analytics");
        // The result of mkdir is ignored: it is false both when the folder remains from an earlier
        // run and on failure, and the queue is built with the path either way.
        dir.mkdir();
        log("=== onCreate, Analytics Dir: " + dir.getAbsolutePath());

        // Initialize utilities
        this.cache = new AnalyticsDispatchQueue(dir);
        // Created once per service instance, so every onBind returns this same binder.
        this.binder = new AnalyticsBinder();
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
        log("nUnbind");
        super.onUnbind(intent);
        // Returning true asks Android to call onRebind, not onBind, when a client binds again
        // after all clients had unbound.
        return true;
    }
}
