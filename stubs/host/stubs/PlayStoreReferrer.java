// Stand-in for the Play Store's install referrer service, the host's part in a Robolectric run:
// it installs a "com.android.vending" system package whose referrer service answers with the
// referrer given here (a referrer URL and an install-begin time), or with none.
package stubs;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;

import org.robolectric.shadows.ShadowPackageManager;

import static org.robolectric.Shadows.shadowOf;

public class PlayStoreReferrer extends IGetInstallReferrerService.Stub {

    private static final String STORE = "com.android.vending";
    private static final String ACTION = "com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE";

    private final String referrerUrl;
    private final long installBeginSeconds;

    private PlayStoreReferrer(String referrerUrl, long installBeginSeconds) {
        this.referrerUrl = referrerUrl;
        this.installBeginSeconds = installBeginSeconds;
    }

    /** Installs the store; a null referrerUrl means the store has no referrer for this app. */
    public static void install(Application app, String referrerUrl, long installBeginSeconds) throws Exception {
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        PackageInfo store = new PackageInfo();
        store.packageName = STORE;
        store.versionCode = 80837300;
        store.applicationInfo = new ApplicationInfo();
        store.applicationInfo.packageName = STORE;
        store.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
        packages.installPackage(store);

        ComponentName service = new ComponentName(STORE, "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
        packages.addServiceIfNotPresent(service);
        packages.addIntentFilterForService(service, new IntentFilter(ACTION));

        Intent bind = new Intent(ACTION).setComponent(service);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, service, new PlayStoreReferrer(referrerUrl, installBeginSeconds));
    }

    /**
     * The request bundle is ignored, so every caller gets the same referrer whatever package it
     * names, unlike the Play Store, which answers for the package named in the request; the reply
     * also has no referrer_click_timestamp_seconds entry, which the Play Store sends.
     */
    @Override
    public Bundle c(Bundle request) {
        Bundle details = new Bundle();
        if (referrerUrl != null) {
            details.putString("install_referrer", referrerUrl);
            details.putLong("install_begin_timestamp_seconds", installBeginSeconds);
        }
        return details;
    }
}
