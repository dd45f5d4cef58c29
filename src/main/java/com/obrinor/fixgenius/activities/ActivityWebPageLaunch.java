package com.obrinor.fixgenius.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import activity.Utils;
import app.analytics.AnalyticsEvent;
import app.analytics.AnalyticsHubConnection;
import app.context.ConfigUtils;
import app.context.CustomerConfig;
import app.context.SessionStore;

/**
 * Entry activity. It handles deep links and the install referrer, decides between the accept page
 * and the splash page, and records launch analytics.
 */
public class ActivityWebPageLaunch extends ActivityWebPage implements InstallReferrerStateListener {

    /**************************************
     * Members
     **************************************/

    private InstallReferrerClient installReferrerClient;

    private long launchTime;
    private String language = null;

    // Pre-shared data
    private SharedPreferences preferences;

    private AnalyticsHubConnection remoteLogger = null;


    // Pairing
    private boolean pairingRequested = false;


    /**************************************
     * Implementation
     **************************************/

    /**
     * Sets the current launch mode
     */
    private void initDemoMode()
    {
        // Get the current setting
        String launchMode = Utils.getStringPref(this.preferences, "demo-mode-active");

        // Apply default
        if (launchMode == null) {
            // A missing preference counts as demo mode off.
            launchMode = "demo-mode-off";
        }

        this.logDebug("initDemoMode, Demo Active Mode Value: " + launchMode);

        // Only the exact value "demo-mode-on" enables demo mode.
        boolean demoModeActive = launchMode.equals("demo-mode-on");
        // An empty launch mode stands for production and is still stored, replacing any earlier
        // value.
        String appLaunchMode = demoModeActive ? "demo" : "";

        // Store the demo state in all cases
        SessionStore.getInstance().putValue("launch-mode", appLaunchMode);

        // Handle production/demo mode
        if (demoModeActive) {
            // Apply the test configuration
            CustomerConfig.applyTestConfig();
        }
    }


    /**
     * Load the splash screen
     */
    private void launchSplash()
    {
        // Clear the referrer client
        this.installReferrerClient = null;

        this.logVerbose("launchSplash, Loading splash page");

        // Log a launch
        AnalyticsEvent event = AnalyticsEvent.createAppLaunchEvent(true, this.pairingRequested, this.launchTime);
        this.remoteLogger.recordEvent(event);

        // Start a page call, with the language the referrer may have set
        String splashUrl = ConfigUtils.getSplashUrl(this);
        if (this.language != null) {
            splashUrl = Utils.appendUrlParam(splashUrl, "lang=" + this.language);
        }
        this.openFileUrl(splashUrl);
        // The launch activity finishes once the splash page is started, so back does not return to
        // it.
        this.finish();
    }


    /**
     * Process incoming data from Deep Links
     */
    private void processLaunchUri(Uri uri)
    {
        this.logDebug("processLaunchUri, Url: " + uri);

        // Ignore empty calls
        if (uri == null) {
            // Null URIs are ignored before any config parameters are saved.
            return;
        }

        // Store any configuration
        this.saveLaunchConfigParameters(uri);

        // Get the full URI
        String fullUri = uri.getPath();
        // Query parameters are saved before this check, so they are kept even when the path is
        // null.
        if (fullUri == null) {
            return;
        }

        // Split into parts
        String[] uriBits = fullUri.split("/");
        // The action is the third segment, because the leading "/" yields an empty first segment.
        // For example, "/app/p/1234" splits to ["", "app", "p", "1234"].
        if (uriBits.length < 3) {
            this.logVerbose("processLaunchUri, Unrecognised Uri: " + fullUri);
            return;
        }

        // Determine the action
        String action = uriBits[2];
        this.logVerbose("processLaunchUri, Action: " + action);

        // Determine the caller mode
        if ("demo".equals(action)) {

            this.logVerbose("processLaunchUri, Launch Mode: " + action);

            // Get the mode
            if (uriBits.length != 4) {
                // demo and p need exactly one value segment. Extra segments reject the link.
                this.logVerbose("processLaunchUri, Missing demo mode value: " + fullUri);
                return;
            }

            // Get the demo mode value
            String demoModeValue = uriBits[3];
            this.logVerbose("processLaunchUri, Demo mode value: " + demoModeValue);

            // Convert to launch value and store
            if (demoModeValue.equals("on")) {

                // Activate demos
                Utils.putStringPref(this.preferences, "demo-mode-active", "demo-mode-on");
            }

            else if (demoModeValue.equals("off")) {

                // Disable demos
                Utils.putStringPref(this.preferences, "demo-mode-active", "demo-mode-off");
            }

            else {
                // An unrecognised value leaves the stored preference unchanged.
                this.logVerbose("processLaunchUri, Bad Demo mode: " + demoModeValue);
            }
        }


        else if ("p".equals(action)) {

            // Get the pairing details
            if (uriBits.length != 4) {
                this.logVerbose("processLaunchUri, Missing pair code: " + fullUri);
                return;
            }

            // Store the pairing key
            String pairingKey = uriBits[3];

            // Store for use
            this.logVerbose("processLaunchUri, Action: " + action + ", Pair Code: " + pairingKey);

            this.logDebug("processLaunchUri, Saving pairing code: " + pairingKey);
            SessionStore.getInstance().putValue("pairing-token", pairingKey);
            // pairingRequested is reported in the launch analytics events.
            this.pairingRequested = true;
        }

        else if ("sim-st".equals(action)) {

            this.logVerbose("processLaunchUri, Simulate");
            SessionStore.getInstance().putValue("simulate-self-test", "true");
        }

        else if ("lang".equals(action)) {

            // Process the optional parameter
            this.language = "";
            // "lang" without a value sets an empty language. onCreate still appends "lang=" to the
            // next page URL.
            if (uriBits.length == 4) {
                this.language = uriBits[3];
            }

            this.logVerbose("++ processLaunchUri, App Language: " + this.language);
        }

        else if ("test-env-on".equals(action)) {

            this.logVerbose("processLaunchUri, Test environment enabled");
            ConfigUtils.enableTestEnvironment(this);
        }

        else if ("test-env-off".equals(action)) {

            this.logVerbose("processLaunchUri, Test environment disabled");
            ConfigUtils.disableTestEnvironment(this);
        }

        else {
            this.logWarning("processLaunchUri, Unknown Action: " + action);
        }
    }


    /**
     * Processes the install referrer details
     */
    private void processReferrer(ReferrerDetails rd)
    {
        // Check if the referral is expired
        long install_start = rd.getInstallBeginTimestampSeconds();
        long now = System.currentTimeMillis();
        // install_start is compared in seconds, so now is converted from milliseconds. For
        // example, now = 1,000,000,000 ms is 1,000,000 s; an install_start of 999,500 gives
        // elapsed = 500.
        long elapsed = now/1000 - install_start;
        // The limit is 600 seconds. A referral older than ten minutes is ignored.
        long timeout = 10 * 60;

        // Ignore an old referral
        if (elapsed > timeout) {
            this.logVerbose("processReferrer, referrer details are old (" + elapsed + "s)");
            return;
        }

        // Get the caller data
        String callerUrl = rd.getInstallReferrer();
        this.logVerbose("processReferrer, Referrer Url: " + callerUrl);

        // Parse the raw values
        Uri callerUri = null;
        // Decode and parse errors are caught here. They leave callerUri null, and the referrer is
        // then ignored.
        try {
            // Extract the URL
            callerUrl = URLDecoder.decode(callerUrl, StandardCharsets.UTF_8.name());

            // Create an appropriate URI
            callerUri = Uri.parse(callerUrl);
        } catch (Exception ex) {
            this.logErrorWithException("processReferrer, Invalid URI received: " + callerUrl, ex);
        }

        // Ignore empty calls
        if (callerUri == null) {
            return;
        }

        // Process requested action
        this.processLaunchUri(callerUri);
    }


    /**
     * Stores any extra parameters that might be used in configuration
     */
    private void saveLaunchConfigParameters(Uri launchUri)
    {
        // Ignore empty calls
        if (launchUri == null) {
            return;
        }

        // Store any extra parameters as default values
        Map<String, String> query = Utils.getQueryParams(launchUri.getQuery());

        // Only keys starting with "@" are stored. For example, "@region=eu" becomes
        // "launch-param-region" = "eu".
        for (String key : query.keySet()) {

            // Ignore non-config parameters
            if (!key.startsWith("@")) {
                continue;
            }

            // Get the value
            String paramValue = query.get(key);
            // Parameters without a value are skipped.
            if (paramValue == null) {
                continue;
            }

            // Log and store
            String paramKey = "launch-param-" + key.substring(1);
            this.logVerbose("saveLaunchConfigParameters, Config Param: " + paramKey + ", Value: " + paramValue);
            SessionStore.getInstance().putValue(paramKey, paramValue);
        }
    }



    /*******************************************************************
     * PageCallbacks implementation overrides
     *******************************************************************/

    /**
     * Sets the user accepted flag based on the page status
     */
    @Override
    public void setUserAccepted(boolean accepted)
    {
        this.logVerbose("onUserAccepted, Accepted: " + accepted);
        // A refusal changes nothing. Acceptance is persisted, so later launches skip the accept
        // page.
        if (!accepted) {
            this.logVerbose("onUserAcceptClick, User has not accepted");
            return;
        }

        // Mark the user as accepted
        Utils.putBooleanPref(this.preferences, "useraccepted", true);
        this.remoteLogger.setAuthorised(true);

        // Load the referral data to determine the launch mode (production or test)
        // This will call the method below the set the app up accordingly
        this.installReferrerClient = InstallReferrerClient.newBuilder(this).build();
        this.installReferrerClient.startConnection(this);

        // Execution will continue in the method below
    }


    /*******************************************************************
     * Install referrer listener implementation overrides
     *******************************************************************/

    /**
     * Handles the install referral data
     */
    @Override
    public void onInstallReferrerSetupFinished(int responseCode)
    {
        // Handle any referrer details
        switch (responseCode) {

            // Whatever the response code, including codes not listed, the client is closed after
            // the switch and the splash page is opened.
            case InstallReferrerClient.InstallReferrerResponse.OK:

                // Connection established.
                try {
                    ReferrerDetails referrerDetails = this.installReferrerClient.getInstallReferrer();
                    this.processReferrer(referrerDetails);
                    // Apply a demo mode the referrer may have stored
                    this.initDemoMode();
                } catch (RemoteException ex) {
                    // A failed retrieval still goes on to the splash page, just without referrer
                    // processing.
                    this.logErrorWithException("onInstallReferrerSetupFinished, retrieval failed", ex);
                }

                break;

            case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                this.logVerbose("onInstallReferrerSetupFinished, not supported");
                break;

            case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                this.logVerbose("onInstallReferrerSetupFinished, unavailable");
                break;
        }

        // Close the connection to prevent further callbacks
        this.installReferrerClient.endConnection();

        // Continue to the splash page
        this.launchSplash();
    }


    @Override
    public void onInstallReferrerServiceDisconnected() {
        // No action
    }



    /**************************************
     * Lifecycle
     **************************************/

    /**
     * Handle onCreate
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The tag is set before any logging so all messages from this class use it.
        this.logTag = "ActivityWebPageLaunch";
        this.logDebug("onCreate");

        // Capture the launch timestamp
        this.launchTime = Utils.currentTimeMillis();

        // Load the presaved preference store
        this.preferences = getSharedPreferences("usersettings", MODE_PRIVATE);

        // Setup analytics
        this.remoteLogger = new AnalyticsHubConnection(this);

        // Reset the pairing request
        this.pairingRequested = false;

        // Check if the landing page was deep-linked
        Intent deepLink = getIntent();
        if (deepLink != null) {

            // Get the data passed in the link
            Uri data = deepLink.getData();

            // Process any later configuration
            if (data != null) {
                // The deep link is processed before initDemoMode, so a demo on/off link takes
                // effect on this launch.
                this.processLaunchUri(data);
            }
        }

        // Initialise the launch mode
        this.initDemoMode();

        // Determine if the user has already accepted the terms - this is stored in the app preferences
        boolean userAccepted = Utils.getBooleanPref(this.preferences, "useraccepted");
        this.logDebug("onCreate, Did user previously accept: " + userAccepted);

        // Log previous launch
        if (userAccepted) {
            this.remoteLogger.setAuthorised(true);
            AnalyticsEvent event = AnalyticsEvent.createAppLaunchEvent(false, this.pairingRequested, this.launchTime);
            this.remoteLogger.recordEvent(event);
        }

        // Get the appropriate page
        String pageUrl = ConfigUtils.getSplashUrl(this);
        String acceptedUrl = ConfigUtils.getUserAcceptUrl(this);

        if (!userAccepted) {
            // Users who have not accepted see the accept page first. The splash page follows from
            // setUserAccepted.
            pageUrl = acceptedUrl;
        }

        // Apply lang param
        if (this.language != null) {
            // The language is appended to whichever page was chosen.
            pageUrl = Utils.appendUrlParam(pageUrl, "lang=" + this.language);
        }

        this.logVerbose("++ onCreate, Next Page Url: " + pageUrl);

        // Record launch parameters
        Intent launchIntent = new Intent();
        launchIntent.putExtra("url", pageUrl);
        // Base onCreate reads launchIntent instead of getIntent(). This makes it load the page
        // chosen here rather than the deep-link intent, so it must be set before super.onCreate.
        this.launchIntent = launchIntent;

        // Defer to base
        super.onCreate(savedInstanceState);
    }


    /**
     * Handle onDestroy
     */
    @Override
    public void onDestroy()
    {
        // Handle Lifecycle
        this.logVerbose("=== onDestroy");

        // Shutdown the logger
        if (this.remoteLogger != null) {
            this.logVerbose("=== onDestroy, Closing remote logger");
            // The logger is disconnected before base teardown.
            this.remoteLogger.disconnect();
        }

        // Defer to base
        super.onDestroy();
    }

}
