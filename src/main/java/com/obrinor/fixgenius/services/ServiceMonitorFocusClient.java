/*
 * Reports a single focus gain or loss to ServiceMonitor through a one-shot binding. The static
 * registerFocusStatus builds a client, whose constructor binds with auto-create, and keeps it in a
 * static list. On connection the flag goes to the monitor's registerFocusStatus, the binding is
 * released through the weakly held context, and the client leaves the list. Each call is one
 * increment or decrement of the monitor's counter, so a gain followed by a loss leaves that count
 * where it started.
 */
package com.obrinor.fixgenius.services;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ServiceMonitorFocusClient implements ServiceConnection {

    // ========================================================================
    // Fields
    // ========================================================================

    static List pendingClients = Collections.synchronizedList(new ArrayList());
    WeakReference contextRef;
    /**
     * Fixed at construction: true counts as a gain and false as a loss in the monitor's balance.
     */
    boolean focused;
    private static String TAG = "ServiceMonitorFocusClient";

    // ========================================================================
    // Operations
    // ========================================================================

    private static void log(String msg) {
        Log.v(TAG, msg);
    }

    private static void warn(String msg) {
        Log.w(TAG, msg);
    }

    // ========================================================================
    // Internal Operations
    // ========================================================================

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {

        log("onServiceConnected");

        // A null binder registers nothing and skips the unbind, but the client is still removed
        // from the pending list.
        if (binder == null) {
            warn("processRequest, onServerConnected return null service");
        }
        else {
            // We have the instance to the binder, get the service ...
            ServiceMonitor monitor =
                ((ServiceMonitor.FocusHubBinder) binder).getService();

            if (monitor != null) {

                // Tell the focus hub how we are doing
                monitor.registerFocusStatus(this.focused);

                // Close the connection for this service

                if (this.contextRef != null) {
                    Context context = (Context) this.contextRef.get();
                    if (context != null) {
                        context.unbindService(this);
                    }
                }

                // Cleared even if the context was already collected, so the client keeps no
                // context after its one report.
                this.contextRef = null;
            }
            else {
                warn("onServiceConnected, Could not get connection to monitor service");
            }
        }

        pendingClients.remove(this);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        log("onServiceDisconnected");
    }

    /**
     * Private, so it is reached only through the static registerFocusStatus, which also records
     * the instance in pendingClients.
     */
    private ServiceMonitorFocusClient(Context context, boolean focused) {

        log("ServiceMonitorClient, Binding to monitor service");

        this.contextRef = new WeakReference(context);
        this.focused = focused;
        context.bindService(
            new Intent(context, ServiceMonitor.class),
            this, Context.BIND_AUTO_CREATE);
    }

    public static void registerFocusStatus(Context context, boolean focused) {

        log("registerFocusStatus");

        ServiceMonitorFocusClient client = new ServiceMonitorFocusClient(context, focused);
        // Added after bindService returns; the list keeps the client reachable until
        // onServiceConnected removes it.
        pendingClients.add(client);
    }
}
