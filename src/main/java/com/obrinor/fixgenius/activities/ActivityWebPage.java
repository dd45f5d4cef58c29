package com.obrinor.fixgenius.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.obrinor.fixgenius.R;
import com.obrinor.fixgenius.services.ServiceMonitorFocusClient;

import activity.PageOptions;
import activity.PermissionUtils;
import activity.Utils;
import app.context.ActivityProvider;
import app.context.ConfigUtils;
import app.context.SessionStore;
import androidx.core.content.ContextCompat;
import app.webview.WebPageBridge;

/**
 * Base page activity. It hosts one WebView driven by a WebPageBridge and turns page callbacks into
 * Android activities, one activity per pushed page. Subclasses set logTag, and optionally
 * launchIntent, before calling onCreate.
 */
public class ActivityWebPage extends AppCompatActivity implements WebPageBridge.PageCallback {

    /**************************************
     * Members
     **************************************/

    // Controllers
    WebPageBridge webController = null;

    // State
    private boolean visible = false;

    // WebView Elements
    private WebView webView;

    // Containers
    protected Intent launchIntent = null;

    // Conversation Containers
    private PageOptions pageConfig = null;

    // Fragment Containers
    FragmentManager fragmentManager = null;
    /**
     * Non-null exactly while a task fragment is shown. This blocks a second load and turns an
     * unload with nothing loaded into a logged no-op.
     */
    private Fragment taskFragment = null;

    // Screen Elements
    private ProgressBar progressBar;

    /**************************************
     * Implementation
     **************************************/

    // Activity support
    private Context appContext = this;
    /**
     * appContext and activity are captured from this at construction and handed out through
     * ActivityHost.
     */
    private Activity activity = this;
    private boolean debugEnabled = false;

    // Logging interface
    protected String logTag = "ActivityWebPage";


    /**
     * Applies the page configuration to the page background and the action bar
     */
    private void applyPageConfig(PageOptions pageOptions)
    {
        // Set page background
        if (pageOptions.background != null) {
            // The background goes through setPageBackground, so it may be a color string or a
            // drawable name.
            this.setPageBackground(pageOptions.background);
        }

        // Set Action bar
        ActionBar ab = this.getSupportActionBar();
        // Without an action bar, the title, immersive and navigation options are all skipped.
        if (ab == null) return;

        // Display page header?
        if (pageOptions.title != null) {
            ab.setTitle(pageOptions.title);
        }

        // Handle immersive pages
        if (pageOptions.immersive) {
            ab.hide();
            // Immersive pages return here, so the navigation setting below is never applied to
            // them.
            return;
        }

        // Handle navigation
        ab.setDisplayHomeAsUpEnabled(!pageOptions.isHome);
    }


    /**
     * Calls a URL to initialise a new page
     */
    private boolean startPage(PageOptions pageOptions, boolean lastPage)
    {
        // Check input
        if (pageOptions.url == null) {
            // A page without a URL launches nothing. Callers treat false as a reason to stop
            // pushing further pages.
            logWarning("pushPage, Bad Url");
            return false;
        }

        // Determine the target activity
        Class newPageActivity = ActivityWebPage.class;
        if (pageOptions.isRemote) newPageActivity = ActivityWebPageRemote.class;
        // isHome is checked after isRemote, so a page flagged as both opens the home activity.
        if (pageOptions.isHome) newPageActivity = ActivityWebPageHome.class;

        // Launch the target activity
        Intent newPage = new Intent(this, newPageActivity);

        // Store the extra page data
        newPage.putExtra("url", pageOptions.url);
        // query is always stored, even when null. config is stored only when present.
        newPage.putExtra("query", pageOptions.query);
        if (pageOptions.config != null) {
            newPage.putExtra("config", pageOptions.config);
        }

        // Activity management
        if (pageOptions.isHome) {
            // Home pages clear any activities above an existing home instance instead of stacking
            // a new one.
            newPage.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        // Pages before the last one in a multi-page push open without animation, so only the final
        // transition is seen.
        if (!lastPage) {
            newPage.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        }

        // Launch the new page
        startActivityPage(newPage);
        // true means the activity was requested, not that its page has loaded.
        return true;
    }


    /**
     * Sets a drawable based on a string key
     */
    private void setBackgroundImage(View view, String imageKey)
     {
        // Names are looked up in lower case, e.g. "BgMain" resolves to the drawable "bgmain".
        String imageKeyLower = imageKey.toLowerCase();
        int resourceId = getResources().getIdentifier(imageKeyLower, "drawable", getPackageName());
        // getIdentifier returns 0 when no drawable has that name. The view's background is then
        // left as it was.
        if (resourceId == 0) {
            logWarning("setBackgroundImage, Could not find resource for: " + imageKeyLower);
            return;
        }

        view.setBackgroundResource(resourceId);
    }



    /**
     * Tints the progress bar to the correct color
     */
    private void tintProgressBar()
    {
        // SRC_IN recolors the spinner drawable while keeping its shape.
        this.progressBar.getIndeterminateDrawable().setColorFilter(
                ContextCompat.getColor(this, android.R.color.darker_gray),
                PorterDuff.Mode.SRC_IN);
    }



    /*******************************************************************
     * Page callbacks
     *******************************************************************/

    /**
     * Ensure connected state is set
     */
    @Override
    public void setConnected(boolean connected) {
        // No action - but implements remote interface requirement
    }


    /**
     * Closes the page (if not the last page)
     */
    @Override
    public void popPage()
    {
        logVerbose("+++ popPage");

        // The page hears the close event before finish(). The bridge is still live here because it
        // is only reset in onDestroy.
        webController.onPageEvent("close");

        // Close current activity
        finish();
    }



    /**
     * Pushes a new page onto the page stack. In practice this involves creating a new activity
     */
    @Override
    public void pushPages(String[] pageUrls)
    {
        // Ensure a valid call
        for (int i = 0; i < pageUrls.length; i++)
        {
            // Store the URL to load and ensure it is valid
            String pageUrl = pageUrls[i];
            // Entries without a scheme are treated as local file names and turned into file URLs
            // through ConfigUtils.
            if (!pageUrl.contains("://")) {
                pageUrl = ConfigUtils.getFileUrl(this, pageUrl);
            }
            // For three URLs, only index 2 counts as the last page.
            boolean lastPage = (i == (pageUrls.length -1));

            logVerbose("+++ pushPage, Url: " + pageUrl);

            // Get the options for the page
            PageOptions pageOptions = new PageOptions(pageUrl, pageConfig.config);

            // Do we need to do any more?
            if (!lastPage && (pageOptions.finishOnPush)) {
                // A page before the last that would finish on push is not started at all. Only the
                // pages after it are launched.
                logVerbose("pushPage, skipping finish on push page");
                continue;
            }

            // Start page
            if (!startPage(pageOptions, lastPage)) {
                // Leave if the page was invalid
                return;
            }
        }

        // Close activity on page push?
        if (pageConfig.finishOnPush) {
            // This page's own finishOnPush decides whether it closes, not the flag of the pushed
            // page. An invalid URL returns earlier and keeps this page open.
            finish();
        }
    }



    /**
     * Displays an alert dialog to the user containing the specified text
     */
    @Override
    public void showOkDialog(String title, String message)
    {
        logVerbose("+++displayOkDialog");

        // Dialogs are shown only between onResume and onPause. Calls at other times are dropped,
        // not queued.
        if (!this.visible) {
            logVerbose("displayOkDialog, Activity is not visible. Not showing dialog");
            return;
        }

        // Prepare the alert builder
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        // Title
        if (!title.equals("")) {
            // title and message must not be null. An empty string omits that part of the dialog.
            builder.setTitle(title);
        }

        // Message
        if (!message.equals("")) {
            builder.setMessage(message);
        }

        // Ok
        builder.setPositiveButton("OK", null);

        // Finally display the dialog
        builder.show();
    }

    protected void logError(String message) {
        android.util.Log.e(this.logTag, message);
    }


    /**
     * Displays a spinner over the current screen, if it exists
     */
    @Override
    public void showSpinner(boolean show, Float offsetY, boolean defaultBackground)
    {
        if (!show) {
            // Hiding keeps the background, tint and position set by earlier calls, so a later show
            // reuses them.
            this.progressBar.setVisibility(View.INVISIBLE);
            return;
        }

        // Prepare the progress bar
        if (defaultBackground) {
            // The white background and tint are only ever applied, never reset, so they carry over
            // to later show calls.
            this.progressBar.setBackgroundColor(Color.WHITE);
            tintProgressBar();
        }

        // handle default positioning
        if (offsetY == null) {
            // Without an offset, the bar keeps whatever Y position it last had.
            this.progressBar.setVisibility(View.VISIBLE);
            return;
        }

        // Position the progress bar at the requested fraction of the view height
        float yPos = this.webView.getHeight() * offsetY;
        // offsetY is a fraction of the WebView height. For example, 0.5 on a 1200 px view places
        // the bar at y = 600.
        this.progressBar.setY(yPos);
        this.progressBar.setVisibility(View.VISIBLE);
    }


    /**
     * Hides or shows the header
     * Handles start and end of immersive state
     */
    @Override
    public void setHeaderStyle(boolean immersive, boolean showHeader)
    {
        // Handle full screen mode
        ActionBar ab = this.getSupportActionBar();

        // Show header?
        if (showHeader) {
            // The fullscreen window flag follows showHeader only. The immersive argument does not
            // change it.
            this.getWindow().clearFlags (WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            showHeader = false;
        }

        // Set title
        if (ab != null)
        {
            // Full screen mode
            if (showHeader) {
                ab.show();
                ab.setDisplayHomeAsUpEnabled(true);
            }

            // Immersive mode
            else {
                ab.hide();
            }
        }
    }


    /**
     * Set the authorised flag based on the page status
     * This is a no-op in the current implementation
     */
    @Override
    public void setUserAccepted(boolean accepted) {
        // No action
    }


    /**
     * Keeps the screen on or releases it
     */
    @Override
    public void setKeepScreenOn(boolean keepOn)
    {
        // Handle Lifecycle
        Window screen = this.getWindow();
        if (keepOn) {
            // FLAG_KEEP_SCREEN_ON holds the display awake only while this window is visible.
            screen.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
        else {
            screen.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }


    /**
     * Pushes a single page onto the page stack
     */
    @Override
    public void openFileUrl(String pageUrl)
    {
        // Unlike pushPages, the URL is used as given, with no conversion of scheme-less names to
        // file URLs.
        logVerbose("+++ pushPage, Url: " + pageUrl);

        // Get the options for the page
        PageOptions pageOptions = new PageOptions(pageUrl, pageConfig.config);

        // Start page
        if (!startPage(pageOptions, true)) return;

        // Close the activity?
        if (pageConfig.finishOnPush) {
            finish();
        }
    }


    /**
     * Closes the current page on the stack and requests we show the remote page
     */
    @Override
    public void popToRemotePage()
    {
        logVerbose("+++ popToRemotePage");

        // Close is reported before navigating. This activity is not finished here; CLEAR_TOP
        // removes it only when a remote page sits below it in the task.
        webController.onPageEvent("close");

        // Start another instance of the remote landing page, clearing unrelated activities on the stack
        Intent remotePage = new Intent(this, ActivityWebPageRemote.class);
        // CLEAR_TOP with SINGLE_TOP reuses an existing instance instead of recreating it.
        remotePage.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivityPage(remotePage);
    }


    /**
     * Closes the current page on the stack and requests we show the home page
     */
    @Override
    public void popToHomePage()
    {
        logVerbose("+++ popToHomePage");

        webController.onPageEvent("close");

        // Pop the page using the activity management
        Intent homePage = new Intent(this, ActivityWebPageHome.class);
        // Same flags as for the remote page, so an existing home activity is brought back rather
        // than duplicated.
        homePage.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivityPage(homePage);
    }


    /**********************************************
     * Task fragment control
     **********************************************/

    /**
     * Returns true if an embedded task fragment is currently loaded
     */
    public boolean hasTaskFragment() {
        return this.taskFragment != null;
    }


    /**
     * Loads a task fragment into the page
     */
    public synchronized void loadTaskFragment(Fragment taskFragment, String taskUrl)
    {
        // Ensure fragment not present
        if (this.taskFragment != null) {
            // Only one task fragment at a time. A second load is ignored and the first stays in
            // place.
            logWarning("loadTaskFragment, Fragment currently loaded: " + taskUrl);
            return;
        }

        // Ensure we have the fragment manager
        if (this.fragmentManager == null) {
            // The fragment manager is fetched on first use and then reused.
            this.fragmentManager = this.getSupportFragmentManager();
        }

        // Track the active fragment
        FragmentTransaction fTrans = this.fragmentManager.beginTransaction();
        fTrans.setReorderingAllowed(true);

        // Update the container
        fTrans.add(R.id.task_container_view, taskFragment);

        // Select the task transition
        final int transition = 4100;
        fTrans.setTransition(transition);

        // Track the active fragment
        fTrans.setPrimaryNavigationFragment(taskFragment);

        // Execute the transition
        fTrans.commit();

        // Store the task reference
        this.taskFragment = taskFragment;
    }


    /**
     * Unload the task fragment from the view
     */
    public synchronized void unloadTaskFragment()
    {
        // Ensure the task is loaded
        if (this.taskFragment == null) {
            logWarning("=== unloadTaskFragment, No fragment currently loaded");
            return;
        }

        // Ensure we have the fragment manager
        if (this.fragmentManager == null) {
            this.fragmentManager = this.getSupportFragmentManager();
        }

        // Track the active fragment
        FragmentTransaction fTrans = this.fragmentManager.beginTransaction();
        fTrans.setReorderingAllowed(true);

        // Update the container
        fTrans.remove(this.taskFragment);

        // Select the task transition
        final int transition = 8197;
        fTrans.setTransition(transition);

        // Execute the transition
        fTrans.commit();

        // Clear the local tracker
        this.taskFragment = null;

        // Report the back event to the page
        this.webController.onPageEvent("back");
    }


    /**********************************************
     * Content screen
     **********************************************/

    /**
     * Sets the page background from a color or a drawable name
     */
    @Override
    public void setPageBackground(String bgColor)
    {
        View rootView = findViewById(R.id.rootView);
        // Layouts without a rootView id ignore background requests.
        if (rootView == null) {
            logWarning("setPageBackground, View has not defined rootView id");
            return;
        }

        // Convert color to an Android resource if required
        Integer colorId = Utils.parseColor(bgColor);
        // A string that Utils.parseColor cannot read, signalled by null, is treated as a drawable
        // name.
        if (colorId == null) {
            this.setBackgroundImage(rootView, bgColor);
            return;
        }

        rootView.setBackgroundColor(colorId);
    }


    /**********************************************
     * Android activity support
     **********************************************/

    /**
     * Starts a new activity to handle a new page, if possible
     */
    private void startActivityPage(Intent pageActivity)
    {
        // Every page is started with request code 0. onActivityResult relies on this to report a
        // returning page.
        logVerbose("+++ startActivityPage");

        // Start the new page
        startActivityForResult(pageActivity,0);
    }


    /**
     * Handles return of control back to the calling activity
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Defer to base
        super.onActivityResult(requestCode, resultCode, data);

        // Log
        this.logVerbose("+++ onActivityResult, Id: " + requestCode + ", Result: " + resultCode);

        // Handle page pop
        if (requestCode == 0) {
            // Code 0 means a child page returned. Every other code belongs to a permission or
            // other request handled by PermissionUtils.
            this.webController.onPageEvent("back");
            return;
        }

        // Check the operation result
        PermissionUtils.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Handles return of permissions result back to the calling activity
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results)
    {
        // Defer to base
        super.onRequestPermissionsResult(requestCode, permissions, results);
        this.logVerbose("+++ onRequestPermissionsResult, Code: " + requestCode);

        // Check the operation result
        PermissionUtils.onRequestPermissionsResult(requestCode, permissions, results);
    }


    /**
     * Called from Activity base onCreate
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // Record launch parameters
        Intent launchIntent = this.launchIntent;
        // A subclass may set launchIntent before calling super.onCreate to replace the real
        // intent.
        if (launchIntent == null) launchIntent = this.getIntent();

        // Hold the parameters we have been initialised with
        this.pageConfig = new PageOptions(launchIntent);

        // Perform base layout
        super.onCreate(savedInstanceState);
        this.logVerbose("=== onCreate (base)");

        // Check if we are loading in full screen mode
        if (pageConfig.fullScreen) {
            // requestWindowFeature must run before setContentView, so full screen is fixed from
            // the launch options at this point.
            this.requestWindowFeature(Window.FEATURE_NO_TITLE);
            this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }

        // Setup screen from activity layout
        this.setContentView(R.layout.activity_webpage);

        // Handle Lifecycle
        this.logVerbose("+++ onCreate");

        // Apply any launch configuration
        ConfigUtils.applyLaunchConfig(this.pageConfig.config);

        // Restore global variables
        SessionStore.getInstance().restoreState(savedInstanceState);

        // Setup activity context access
        ActivityProvider.setInstance(new ActivityHost());

        // Check for restore
        if (savedInstanceState != null) {
            this.logVerbose("+++ onCreate::Got a Bundle");
        }

        // Link the controls and proceed to page setup
        this.webView = findViewById(R.id.webpageview);
        this.progressBar = findViewById(R.id.spinner);

        // Ensure screen furniture access
        if (this.webView == null || this.progressBar == null) {
            // Setup stops here without creating a web controller. onDestroy checks for that case.
            logError("onCreate, Cannot find screen furniture");
            return;
        }

        // Handle page parameters
        String pageUrl = this.pageConfig.url;
        String pageQuery = this.pageConfig.query;
        String pageLanguage = this.pageConfig.lang;

        // Handle Lifecycle
        this.logVerbose("+++ onCreate, Url:      " + pageUrl);
        if (pageUrl == null) {
            // Pages launched without a URL load the bundled home asset.
            pageUrl = "file:///android_asset/webview/mmrshome.html";
        }

        // Apply the page configuration
        this.applyPageConfig(this.pageConfig);

        // Wire up the web page
        this.webController = new WebPageBridge(this.webView, pageUrl, pageQuery, pageLanguage, this);

        // Set status bar
        int statusBarColor = Utils.getColor(this, R.color.statusBarBackgroundColor);
        int immStatusBarColor = Utils.getColor(this, R.color.hiddenStatusBarBackgroundColor);

        // Immersive?
        if (this.pageConfig.immersive) {
            // Immersive pages use the hidden-status-bar color for both the status bar and the
            // action bar.
            Utils.setStatusBarColor(this, immStatusBarColor);
            Utils.setActionBarColor(this, immStatusBarColor);
        }

        else {
            Utils.setStatusBarColor(this, statusBarColor);
            Utils.setActionBarColor(this, statusBarColor);
        }
    }


    /**
     * Handle task exit.
     * Called from Activity base onDestroy
     */
    @Override
    public void onDestroy()
    {
        this.logVerbose("=== onDestroy");
        // The base teardown runs before the bridge is reset.
        super.onDestroy();

        // Closedown the web controller.
        if (this.webController != null) {
            // webController is null when onCreate returned early.
            this.webController.resetPage();
        }
    }


    /**
     * Closes the page
     */
    public void onDoneButtonClick(View view)
    {
        this.logVerbose("onDoneButtonClick");
        finish();
    }


    /**
     * Handles tapping back button
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        this.logVerbose("=== ActivityWebPage::onOptionsItemSelected");

        // Get the selected button
        int id = item.getItemId();

        // Handle back button
        if (id == android.R.id.home) {
            this.logVerbose("=== onOptionsItemSelected, Home");

            // Raise close event
            this.webController.onPageEvent("close");

            // Close activity for normal pages
            finish();
            // The home button always notifies the page and then closes it. Subclasses intercept it
            // first when they need other behavior.
            return true;
        }

        // Defer to base handling
        return super.onOptionsItemSelected(item);
    }


    /**
     * Handle onPause
     * Called from Activity base onPause
     */
    @Override
    protected void onPause()
    {
        // visible gates showOkDialog and is set back to true in onResume.
        super.onPause();

        // Track visible state
        this.visible = false;

        // Handle Lifecycle
        this.logVerbose("=== onPause (base)");
    }


    /**
     * Handle onResume
     * Called from Activity base onResume
     */
    @Override
    protected void onResume()
    {
        // Defer to base
        super.onResume();

        // Handle Lifecycle
        this.logVerbose("=== onResume (base)");

        // Register this activity with the provider
        ActivityProvider.setInstance(new ActivityHost());

        // Track visible state
        this.visible = true;

        // Handle Lifecycle
        this.logVerbose("=== onResume (base)");
    }


    /**
     * Saves session state
     */
    @Override
    public void onSaveInstanceState(Bundle state)
    {
        // SessionStore values are saved with the activity state and restored in onCreate.
        super.onSaveInstanceState(state);

        // Save global variables
        SessionStore.getInstance().saveState(state);
    }


    /**
     * Handle onStop
     * Called from Activity base onStop
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        // Handle Lifecycle
        this.logVerbose("=== onStop (base)");
    }


    /**
     * Handles the back button.
     */
    @Override
    public void onBackPressed()
    {
        // The close event is sent before base handling finishes the activity.
        this.logVerbose("=== ActivityWebView::onBackPressed");

        // Generate a close event
        this.webController.onPageEvent("close");

        // Perform base back handling
        super.onBackPressed();
    }


    /********************************************
     * Window focus handling
     ********************************************/


    /**
     * Handles a change to the window focus
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        // Handle Lifecycle
        this.logVerbose("=== onWindowFocusChanged, Has Focus: " + hasFocus);

        // Defer to base
        super.onWindowFocusChanged(hasFocus);

        // Register the event with the service monitor
        ServiceMonitorFocusClient.registerFocusStatus(this, hasFocus);
    }


    /**
     * Holds the activity context for access by general classes
     */
    class ActivityHost extends ActivityProvider {

        @Override
        public Activity getActivity() {
            // Returns the activity this host was created by. onCreate and onResume register a
            // fresh host each time, so the most recently resumed page is the one served.
            logVerbose("getActivity, Activity: " + activity);
            return activity;
        }

        @Override
        public Context getContext() {
            return appContext;
        }

        @Override
        public boolean isInForeground() {
            return visible;
        }
    }



    /*******************************************************************
     * Diagnostics
     *******************************************************************/

    protected void logDebug(String message) {
        android.util.Log.d(this.logTag, message);
    }

    protected void logWarning(String message) {
        android.util.Log.w(this.logTag, message);
    }


    protected void logVerbose(String message)
    {
        android.util.Log.v(this.logTag, message);
    }

    protected void logErrorWithException(String message, Throwable ex) {
        android.util.Log.e(this.logTag, message, ex);
    }

}
