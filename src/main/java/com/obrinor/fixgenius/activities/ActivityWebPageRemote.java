package com.obrinor.fixgenius.activities;

import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.MenuItem;

import androidx.appcompat.app.AlertDialog;

import com.obrinor.fixgenius.R;
import com.obrinor.fixgenius.services.ServiceMonitor;
import com.obrinor.fixgenius.services.ServiceMonitorAppEventClient;

import activity.Utils;
import app.context.SessionStore;
import remote.RemoteSession;

/**
 * Page for remote sessions. While connected, back and home unload a task fragment or ask to
 * confirm the disconnect. Navigation requested during a permission request is held until the
 * request completes.
 */
public class ActivityWebPageRemote extends ActivityWebPage implements ServiceConnection, ServiceMonitor.AppEventObserver {

    /**************************************
     * Members
     **************************************/

    // Connection state
    private boolean connected = false;

    // Incoming remote data
    RemoteSession remoteSession;

    // Monitor service to receive intents
    private ServiceMonitor serviceMonitor = null;
    /**
     * Non-null only while bound. Because of this, closeRemoteSession unbinds at most once and can
     * safely be called again.
     */
    private  Context boundContext = null;

    // Permission handling containers
    private long permissionRequestTime = 0;
    /**
     * These flags record navigation requested during a permission request, so it can be replayed
     * when the request completes.
     */
    private boolean pendingPopToHome = false;
    private boolean pendingPopToRemote = false;
    private boolean pendingPopPage = false;


    /**
     * Handles remote incoming messages
     */
    class RemoteMessageHandler implements RemoteSession.RemoteSessionListener
    {
        @Override
        public void onCloseRequested()
        {
            // A close request from the remote session unbinds the service and finishes this
            // activity.
            closeRemoteSession(true);
        }


        @Override
        public void onDisconnectStarted()
        {
            logVerbose(">> IncomingActivityMessages::doStartDisconnect");
        }
    }


    /*******************************************************************
     * Implementation
     *******************************************************************/

    /**
     * Closes the current session
     */
    private void closeRemoteSession(boolean killActivity)
    {
        logVerbose("==== close, Finish: " + killActivity);

        // Clear reference if set
        if (serviceMonitor != null) {
            logVerbose("==== close, Clearing service monitor");
            serviceMonitor = null;
        }

        // Only unbind if bound
        if (boundContext != null) {
            logVerbose("==== close, Unbinding service");
            // The context is cleared after unbinding so a second close does not unbind again.
            boundContext.unbindService(this);
            boundContext = null;
        }

        // Handle main page activity
        if (killActivity) {
            finish();
        }
    }


    /**
     * Displays a dialog asking the user to confirm they want to disconnect a remote session
     */
    private void showDisconnectDialog()
    {
        // Announce the disconnect confirmation
        ServiceMonitorAppEventClient.distributeAppEvent(this, new String[]{"--app-event-confirm-disconnect--"});

        // Prepare the alert builder
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Only OK starts the disconnect through the bridge. Cancel just dismisses the dialog.
        builder.setTitle(R.string.DISCONNECT_CONFIRM_DIALOG_TITLE)
                .setMessage(R.string.DISCONNECT_CONFIRM_DIALOG_TEXT)
                .setNegativeButton(R.string.DISCONNECT_CONFIRM_DIALOG_CANCEL, null)
                .setPositiveButton(R.string.DISCONNECT_CONFIRM_DIALOG_OK, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Disconnect the remote session
                        webController.disconnectRemote();
                    }
                });

        // Finally display the dialog
        builder.show();
    }


    /***************************************************
     * App Event Observer
     ***************************************************/

    /**
     * Receives incoming app events
     */
    @Override
    public void onAppEvent(String appEvent)
    {
        this.logVerbose("==== onAppEventReceived, Event: " + appEvent);
        if (appEvent == null) {
            return;
        }

        // Determine the event action
        if (appEvent.equals("--app-event-permissions-requested--")) {
            // A nonzero permissionRequestTime marks a request in progress. Its value is only ever
            // compared with 0.
            this.logVerbose("==== onAppEventReceived, Permission request started");

            // Pause normal navigation until the permission test is complete
            this.permissionRequestTime = Utils.currentTimeMillis();
            return;
        }

        // Determine the event action
        if (appEvent.equals("--app-event-permissions-complete--")) {
            // Pending calls are replayed in a fixed order: remote page, home page, pop page. Each
            // call clears its own flag because the request time is now 0.
            this.logVerbose("==== onAppEventReceived, Permission request complete");

            // Sign we can continue
            this.permissionRequestTime = 0;

            // Execute any pending calls
            if (pendingPopToRemote) {
                popToRemotePage();
            }
            if (pendingPopToHome) {
                popToHomePage();
            }
            if (this.pendingPopPage) {
                popPage();
            }
        }
    }



    /**************************************
     * PageCallbacks - overrides
     **************************************/

    /**
     * Displays a flag showing the current remote connection status
     */
    @Override
    public void setConnected(boolean connected)
    {
        this.logVerbose("onRemoteConnectionStatus, Connected: " + connected);

        // Update local track
        this.connected = connected;

        // Publish for session controllers
        String hubConnected = connected ? "YES" : "NO";
        // Published as "YES" or "NO" for readers of SessionStore.
        SessionStore.getInstance().putValue("remote-connected", hubConnected);
    }


    /**
     * Closes the current page, deferred while a permission request is active
     */
    @Override
    public void popPage()
    {
        // While a permission request is active, the call is recorded and replayed later instead of
        // navigating now.
        this.logVerbose("==== popPage");

        // Permission request active. Store this as a pending call and defer navigation
        if (this.permissionRequestTime != 0) {

            // Store the call and defer
            this.pendingPopPage = true;

            // Navigation resumes when the permission request completes
            return;
        }

        // Clean up flags
        this.pendingPopPage = false;

        // Close the page
        super.popPage();
    }



    /**
     * Shows the remote page, deferred while a permission request is active
     */
    @Override
    public void popToRemotePage()
    {
        this.logVerbose("==== popToRemotePage");

        // Permission request active. Store this as a pending call and defer navigation
        if (this.permissionRequestTime != 0) {

            // Store the call and defer
            this.pendingPopToRemote = true;

            // Navigation resumes when the permission request completes
            return;
        }

        // Clean up flags
        this.pendingPopToRemote = false;

        // Jump straight to remote home
        super.popToRemotePage();
    }


    /**
     * Shows the home page, deferred while a permission request is active
     */
    @Override
    public void popToHomePage()
    {
        this.logVerbose("==== popToHomePage");

        // Permission request active. Store this as a pending call and defer navigation
        if (this.permissionRequestTime != 0) {

            // Store the call and defer
            this.pendingPopToHome = true;

            // Navigation resumes when the permission request completes
            return;
        }

        // Clean up flags
        this.pendingPopToHome = false;

        // Jump straight to home
        super.popToHomePage();
    }


    /************************************************
     * Service connection
     ************************************************/

    /**
     * Connects to the session monitor service
     */
    protected void connectMonitorService()
    {
        // Create the connection to the session monitor service
        this.logVerbose("==== connectMonitorService, Binding to service");

        // The service is bound through this activity's own context. That context is kept so
        // closeRemoteSession can unbind with it later.
        this.boundContext = this;
        Intent monitorIntent = new Intent(this.boundContext, ServiceMonitor.class);
        // BIND_AUTO_CREATE creates the monitor service if it is not already running.
        this.boundContext.bindService(monitorIntent, this, Context.BIND_AUTO_CREATE);
    }


    /**
     * Register the service for access in this class
     */
    @Override
    public void onServiceConnected(ComponentName className, IBinder service)
    {
        this.logVerbose("==== onServiceConnected");

        // Store the monitor instance
        serviceMonitor = ((ServiceMonitor.FocusHubBinder) service).getService();

        // Active event monitoring
        if (serviceMonitor != null) {
            // App events are only received once the service has connected. Events sent before then
            // do not reach this page.
            serviceMonitor.addAppEventObserver(this);
        }
    }


    /**
     * Clear service reference
     */
    @Override
    public void onServiceDisconnected(ComponentName componentName)
    {
        this.logVerbose("==== onServiceDisconnected");
        serviceMonitor = null;
    }


    /**************************************
     * Lifecycle
     **************************************/

    /**
     * Handle onCreate
     */
    @Override
    protected void onCreate(Bundle savedState)
    {
        // Defer to base
        this.logTag = "ActivityWebPageRemote";
        this.logDebug("=== onCreate");
        // Base setup runs first, so the web controller exists before the remote session and
        // service binding.
        super.onCreate(savedState);

        // Create the remote session instance
        this.remoteSession = new RemoteSession(new RemoteMessageHandler());

        // Reset services
        this.permissionRequestTime = 0;
        // Pending navigation is cleared on every creation.
        this.pendingPopToRemote = false;
        this.pendingPopToHome = false;
        this.pendingPopPage = false;

        // Connect to the monitor service
        connectMonitorService();
    }


    /**
     * Handle onDestroy
     */
    @Override
    public void onDestroy()
    {
        // Handle Lifecycle
        this.logVerbose("=== onDestroy");

        // A connected session skipped the unbind in onStop, so unbind the monitor service here
        closeRemoteSession(false);

        // Defer to base
        super.onDestroy();
    }


    /**
     * Handles tapping back button
     * While connected, either unloads the task fragment or asks to confirm the disconnect
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Get the selected button
        int id = item.getItemId();
        this.logVerbose("=== ActivityWebPageRemote::onOptionsItemSelected, Item: " + id + ", Connected: " + this.connected);

        // Handle remote handsets
        if (id == android.R.id.home && this.connected) {

            // Pop the fragment?
            if (hasTaskFragment()) {
                this.logVerbose("=== ActivityWebPageRemote::onOptionsItemSelected");

                // Raise back event
                unloadTaskFragment();
                return true;
            }

            // Confirm remote session closedown
            showDisconnectDialog();
            // The dialog does not close the page. The session only ends if the user confirms.
            return true;
        }

        // Defer to base handling
        return super.onOptionsItemSelected(item);
    }


    /**
     * Handles the back button
     */
    @Override
    public void onBackPressed()
    {
        // When not connected, back finishes directly and skips the close event the base class
        // would send.
        this.logVerbose("=== ActivityWebPageRemote::onBackPressed");

        // Close the remote session if required
        if (this.connected) {

            // Pop the fragment?
            if (hasTaskFragment()) {
                this.logVerbose("=== ActivityWebPageRemote::onBackPressed - Fragment Task Active");

                // Raise back event
                unloadTaskFragment();
                return;
            }

            // Show a disconnect dialog
            showDisconnectDialog();
        }

        // Close the page
        else {
            // Not connected, so the page closes without confirmation.
            finish();
        }
    }


    /**
     * Handle onPause
     * Called from Activity base onPause
     */
    @Override
    protected void onPause()
    {
        // Handle Lifecycle
        this.logVerbose("=== onPause");

        // Defer to base
        super.onPause();
    }


    /**
     * Handle onResume
     * Called from Activity base onResume
     */
    @Override
    protected void onResume()
    {
        // Handle Lifecycle
        this.logVerbose("=== onResume");

        // Defer to base
        super.onResume();
    }


    /**
     * Handle onStop
     * Called from Activity base onStop
     */
    @Override
    public void onStop()
    {
        // Handle Lifecycle
        this.logVerbose("==== onStop");

        // Close the session when not connected
        if (!connected) {
            // When not connected, stopping unbinds the service and finishes the page. A connected
            // session stays alive in the background.
            closeRemoteSession(true);
        }

        // Defer to base
        super.onStop();
    }
}
