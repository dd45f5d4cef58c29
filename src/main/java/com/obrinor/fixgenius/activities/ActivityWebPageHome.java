package com.obrinor.fixgenius.activities;

import android.content.Intent;
import android.os.Bundle;

import com.obrinor.fixgenius.services.ServiceMonitor;

public class ActivityWebPageHome extends ActivityWebPage {


    /********************************************
     * Android Activity Overrides
     ********************************************/

    /**
     * Handle onCreate
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Defer to base
        this.logTag = "ActivityWebPageHome";
        // The tag is set first so the base class's onCreate logs under it.
        this.logDebug("=== onCreate");

        super.onCreate(savedInstanceState);

        // Start the monitor service
        Intent monitor = new Intent(this, ServiceMonitor.class);
        // The monitor service is started when the home page is created, and onDestroy stops it.
        startService(monitor);
    }


    /**
     * Handle onDestroy
     */
    @Override
    public void onDestroy()
    {
        // Handle Lifecycle
        this.logVerbose("=== onDestroy");

        // Defer to base
        super.onDestroy();

        // Stop the monitor service
        Intent monitor = new Intent(this, ServiceMonitor.class);
        stopService(monitor);
    }


}
