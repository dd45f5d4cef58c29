/*
 * Delivers a batch of app event strings to ServiceMonitor's observers through a one-shot binding.
 * The static helper builds a client, whose base constructor starts the bind, then stores the
 * events. When the base class reports the connection, onMonitorConnected passes them to the
 * monitor, and the base then unbinds.
 */
package com.obrinor.fixgenius.services;

import android.content.Context;

public class ServiceMonitorAppEventClient extends ServiceMonitorClientBase {

    // ========================================================================
    // Statics
    // ========================================================================

    private String[] events;

    public static void distributeAppEvent(Context context, String[] events) {

        // Assigns the TAG field shared with the base class, so later log lines from every client
        // built on that base carry this tag.
        TAG = "ServiceMonitorClientAppEvent";
        log("distributeAppEvent");

        ServiceMonitorAppEventClient client = new ServiceMonitorAppEventClient(context);
        client.events = events;
    }


    // ========================================================================
    // Command
    // ========================================================================

    @Override
    void onMonitorConnected(ServiceMonitor monitor) {
        monitor.distributeAppEvent(events);
    }

    public ServiceMonitorAppEventClient(Context context) {
        super(context);
    }
}
