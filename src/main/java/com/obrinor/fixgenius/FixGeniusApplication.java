/*
 * Runs once per process before any activity starts. It installs a SessionStore backed by the
 * private usersettings preferences, points CustomerConfig at the application context, registers
 * SessionTracker for activity lifecycle events, extracts assets, applies the configuration layers
 * and stores the app and OS identity values. The steps run in this order because later ones use
 * what earlier ones installed, for example SessionStore.getInstance at the end.
 */
package com.obrinor.fixgenius;

import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Build;

import activity.AssetsExtractor;
import activity.SessionTracker;
import app.context.AppSessionStore;
import app.context.ConfigUtils;
import app.context.CustomerConfig;
import app.context.SessionStore;

/**
 * The app's start: sets up the session store, the session tracker, the web bundle and the
 * configuration before the first page opens.
 */
public class FixGeniusApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();

        SessionStore.setInstance(new AppSessionStore(getSharedPreferences("usersettings", MODE_PRIVATE)));
        CustomerConfig.setContext(this);
        registerActivityLifecycleCallbacks(new SessionTracker());

        // Unpack the web pages and the workflow config
        AssetsExtractor.extractAssets(this);

        // Apply the configuration: defaults, then the customer's, then the test values if enabled
        CustomerConfig.applyDefaultConfig();
        CustomerConfig.applyCustomerConfig();
        if (ConfigUtils.isTestEnvEnabled(this)) {
            CustomerConfig.applyTestConfig();
        }

        // The app keys of the signed headers
        SessionStore store = SessionStore.getInstance();
        // appId is read only after all configuration layers have been applied, so it reflects the
        // last layer applied.
        store.putValue("appId", ConfigUtils.getAppId());
        store.putValue("appVersion", getAppVersion());
        store.putValue("osName", "android");
        store.putValue("osVersion", Build.VERSION.RELEASE);
    }

    private String getAppVersion() {
        try {
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ex) {
            // If the app's own package is not found, an empty string is stored as appVersion and
            // startup continues.
            return "";
        }
    }
}
