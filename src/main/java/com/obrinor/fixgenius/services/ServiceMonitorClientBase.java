/*
 * Base for one-shot clients of ServiceMonitor. The constructor binds with auto-create and parks
 * the instance in a static list. When the connection arrives, the subclass's onMonitorConnected
 * runs with the service, the binding is released through the weakly held context, and the instance
 * leaves the list. A subclass supplies only onMonitorConnected and any data it needs, set before
 * that callback runs.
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

public abstract class ServiceMonitorClientBase implements ServiceConnection {

    // ========================================================================
    // Fields
    // ========================================================================

    private static List pendingClients = Collections.synchronizedList(new ArrayList());
    /**
     * Weak, so a pending client does not keep an activity alive; if the context has been collected
     * by connection time, unbindService is skipped.
     */
    private WeakReference contextRef;
    static String TAG = "ServiceMonitorClientBase";

    // ========================================================================
    // Command Processing
    // ========================================================================

    abstract void onMonitorConnected(ServiceMonitor monitor);

    // ========================================================================
    // Operations
    // ========================================================================

    static void log(String msg) {
        Log.v(TAG, msg);
    }

    static void warn(String msg) {
        Log.w(TAG, msg);
    }

    // ========================================================================
    // Internal Operations
    // ========================================================================

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {

        log("onServiceConnected");

        // With a null binder neither the subclass callback nor the unbind runs, but the client is
        // still dropped from the pending list below.
        if (binder == null) {
            warn("processRequest, onServerConnected return null service");
        }
        else {
            // We have the instance to the binder, get the service ...
            ServiceMonitor monitor =
                ((ServiceMonitor.FocusHubBinder) binder).getService();

            if (monitor != null) {

                // Tell the subclass what to do here.

                onMonitorConnected(monitor);

                // Close the connection for this service

                if (this.contextRef != null) {
                    Context context = (Context) this.contextRef.get();
                    if (context != null) {
                        context.unbindService(this);
                    }
                }

                // Cleared even when the context was already collected, so the client holds no
                // context after its single use.
                this.contextRef = null;
            }
            else {
                warn("onServiceConnected, Could not get connection to monitor service");
            }
        }

        // Remove this object from the pending list

        pendingClients.remove(this);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // Only logs; the client's work and its removal from the pending list happen solely in
        // onServiceConnected.
        log("onServiceDisconnected");
    }

    ServiceMonitorClientBase(Context context) {

        log("ServiceMonitorAppEventClient, Binding to monitor service");

        // The context must be non-null, since bindService is called on it directly.
        this.contextRef = new WeakReference(context);
        context.bindService(
            new Intent(context, ServiceMonitor.class),
            this, Context.BIND_AUTO_CREATE);
        // The static list holds a strong reference while the bind is pending; onServiceConnected
        // removes it when done.
        pendingClients.add(this);
    }
}
