/*
 * Fakes the phone hardware and system state that the app's device jobs read, through Robolectric
 * shadows and settings. install fills in battery, memory, storage, telephony, settings and
 * packages in one pass. battery can be called again later to send a new sticky status. The Phone
 * shadow makes a signal listener receive the stored strength as soon as it registers.
 */
package com.obrinor.fixgenius;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.BatteryManager;
import android.os.Environment;
import android.provider.Settings;
import android.telephony.CellSignalStrength;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.CellSignalStrengthGsmBuilder;
import org.robolectric.shadows.CellSignalStrengthLteBuilder;
import org.robolectric.shadows.ServiceStateBuilder;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.SignalStrengthBuilder;

import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device's phone parts in a run: a battery, memory and external storage, a ready SIM on an
 * LTE network, two user apps beside the app (the store is a system app), and a Settings app that
 * opens the system settings screens.
 */
public class HostDevice {

    /** The android.settings.*_SETTINGS screens the Settings app opens. */
    private static final String[] SETTINGS_SCREENS = {"ADD_ACCOUNT", "APN", "PRIVACY", "BATTERY_SAVER",
            "BLUETOOTH", "DEVICE_INFO", "DATA_ROAMING", "DISPLAY", "AIRPLANE_MODE", "HOME",
            "MANAGE_APPLICATIONS", "INTERNAL_STORAGE", "LOCALE", "LOCATION_SOURCE", "NETWORK_OPERATOR",
            "SECURITY", "SOUND", "MEMORY_CARD", "SYNC", "DATE", "WIFI"};

    /**
     * Must run before the app reads any of these values, and each call sets them afresh.
     */
    static void install() {
        Application app = RuntimeEnvironment.getApplication();
        // Discharging at 80 percent, the state a fresh run starts in.
        battery(BatteryManager.BATTERY_STATUS_DISCHARGING, 80);

        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // Available and total memory in bytes: 1.5 GB of 4 GB.
        memory.availMem = 1500000000L;
        memory.totalMem = 4000000000L;
        shadowOf(app.getSystemService(ActivityManager.class)).setMemoryInfo(memory);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // The counts are total, free and available blocks; DeviceJobsTest expects the available
        // 5000000 in the storage answer.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 15625000, 5200000, 5000000);

        ShadowTelephonyManager phone = shadowOf(app.getSystemService(TelephonyManager.class));
        phone.setSimState(TelephonyManager.SIM_STATE_READY);
        // "23415" is MCC 234 followed by MNC 15, and the network operator matches it.
        phone.setSimOperator("23415");
        phone.setSimCountryIso("gb");
        phone.setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        phone.setNetworkOperator("23415");
        phone.setDataState(TelephonyManager.DATA_CONNECTED);
        // A registration state of 0 for voice and data means in service.
        phone.setServiceState(ServiceStateBuilder.newBuilder().setVoiceRegState(0).setDataRegState(0)
                .setOperatorName("Example Mobile", "Example", "23415").build());
        // A GSM and an LTE strength; the GSM RSSI of -83 dBm gives the 15 of 31 ASU that the
        // network node reports.
        phone.setSignalStrength(SignalStrengthBuilder.newBuilder().setCellSignalStrengths(List.<CellSignalStrength>of(
                CellSignalStrengthGsmBuilder.newBuilder().setRssi(-83).build(),
                CellSignalStrengthLteBuilder.newBuilder().setRssi(-70).setRsrp(-95).setRsrq(-10).build())).build());
        // Airplane mode is off.
        Settings.Global.putInt(app.getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0);
        // Data roaming is off; a phone answers a Secure read of this Global setting, Robolectric doesn't
        Settings.Secure.putInt(app.getContentResolver(), Settings.Global.DATA_ROAMING, 0);

        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        // User apps carry no flags; Settings is marked FLAG_SYSTEM so it stays out of the user app
        // list.
        install(packages, "com.example.notes", "Notes", 0);
        install(packages, "com.example.weather", "Weather", 0);
        install(packages, "com.android.settings", "Settings", ApplicationInfo.FLAG_SYSTEM);
        ComponentName settings = new ComponentName("com.android.settings", "com.android.settings.Settings");
        // The filter lists POWER_USAGE_SUMMARY and each android.settings.X_SETTINGS action; the
        // DEFAULT category is what lets implicit intents passed to startActivity match.
        IntentFilter screens = new IntentFilter("android.intent.action.POWER_USAGE_SUMMARY");
        for (String screen : SETTINGS_SCREENS) screens.addAction("android.settings." + screen + "_SETTINGS");
        screens.addCategory(Intent.CATEGORY_DEFAULT);
        packages.addActivityIfNotPresent(settings);
        packages.addIntentFilterForActivity(settings, screens);
        // Registered with no filter, so it is reached only by its component name.
        packages.addActivityIfNotPresent(new ComponentName("com.android.settings",
                "com.android.settings.Settings$DataUsageSummaryActivity"));
    }

    /** The battery's sticky broadcast: plugged into USB while charging, else on battery. */
    static void battery(int status, int level) {
        // Sticky, so a later registration for ACTION_BATTERY_CHANGED receives the latest status at
        // once; each call replaces the previous status.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_PRESENT, true)
                .putExtra(BatteryManager.EXTRA_TECHNOLOGY, "Li-ion")
                .putExtra(BatteryManager.EXTRA_STATUS, status)
                .putExtra(BatteryManager.EXTRA_HEALTH, BatteryManager.BATTERY_HEALTH_GOOD)
                .putExtra(BatteryManager.EXTRA_PLUGGED,
                        status == BatteryManager.BATTERY_STATUS_CHARGING ? BatteryManager.BATTERY_PLUGGED_USB : 0)
                .putExtra(BatteryManager.EXTRA_LEVEL, level)
                .putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_VOLTAGE, 4012)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, 312));
    }

    /**
     * Adds a package with its label and flags; the label is non-localized, so no resources are
     * needed.
     */
    private static void install(ShadowPackageManager packages, String packageName, String label, int flags) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.flags = flags;
        packages.installPackage(info);
    }

    /** As on a phone, a listener gets the current signal strength when it registers for it. */
    @Implements(TelephonyManager.class)
    public static class Phone extends ShadowTelephonyManager {

        @Implementation
        @Override
        protected void listen(PhoneStateListener listener, int flags) {
            super.listen(listener, flags);
            // Only for signal strength registrations and only once a strength is set; it runs
            // after super.listen, so the listener is registered first.
            if ((flags & PhoneStateListener.LISTEN_SIGNAL_STRENGTHS) != 0 && getSignalStrength() != null) {
                listener.onSignalStrengthsChanged(getSignalStrength());
            }
        }
    }
}
