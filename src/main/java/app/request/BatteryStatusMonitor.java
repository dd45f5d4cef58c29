/*
 * Keeps a snapshot of the device battery state and hands its fields out as display strings, looked
 * up by name. The constructor registers the inner receiver for battery-changed broadcasts on the
 * application context. Each broadcast overwrites every field from the intent extras, then runs the
 * weakly held listener if the charging status changed. Until the first broadcast arrives, the
 * fields keep their defaults, and close must be called to unregister the receiver.
 */
package app.request;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.util.Log;

import java.lang.ref.WeakReference;

import app.context.ActivityProvider;

public class BatteryStatusMonitor {
    /**
     * Application context, so the registration does not depend on the lifetime of whichever
     * activity ActivityProvider returned; close unregisters on this same object.
     */
    private final Context context;
    private final BatteryReceiver receiver;
    private boolean closed = false;

    /**
     * Holds the Runnable weakly: the caller must keep its own strong reference, or the listener
     * can be collected and is then skipped without notice.
     */
    private WeakReference listener = null;

    /**
     * Every numeric field starts at -1 and present at false, so queries made before the first
     * broadcast return "-1", "No" or "Unknown".
     */
    private boolean present = false;
    private String technology = "Unknown";
    private int status = -1;
    private int health = -1;
    private int plugged = -1;
    private int level = -1;
    private int scale = -1;
    private int voltage = -1;
    private int temperature = -1;

    /**
     * Status seen at the previous notification check; -1 makes the first broadcast with a real
     * status count as a change.
     */
    private int lastStatus = -1;

    private static String TAG = "BatteryStatus";

    private static void logError(String message) {
        Log.e(TAG, message);
    }

    /**
     * Only exact matches map to text; -1 before the first broadcast, and any other code, give
     * "Unknown".
     */
    private String getHealthText() {
        if (health == BatteryManager.BATTERY_HEALTH_GOOD) {
            return "Good";
        }
        if (health == BatteryManager.BATTERY_HEALTH_OVERHEAT) {
            return "Overheat";
        }
        if (health == BatteryManager.BATTERY_HEALTH_DEAD) {
            return "Dead";
        }
        if (health == BatteryManager.BATTERY_HEALTH_OVER_VOLTAGE) {
            return "Over Voltage";
        }
        if (health == BatteryManager.BATTERY_HEALTH_UNSPECIFIED_FAILURE) {
            return "Failed";
        }
        if (health == BatteryManager.BATTERY_HEALTH_COLD) {
            return "Cold";
        }
        return "Unknown";
    }

    private String getPresentText() {
        return present ? "Yes" : "No";
    }

    /**
     * Plugged 0 reads "Unplugged", but the -1 default, and any value not equal to a single listed
     * constant, falls through to "Unknown".
     */
    private String getSourceText() {
        if (plugged == 0) {
            return "Unplugged";
        }
        if (plugged == BatteryManager.BATTERY_PLUGGED_AC) {
            return "Plugged AC";
        }
        if (plugged == BatteryManager.BATTERY_PLUGGED_USB) {
            return "Plugged USB";
        }
        if (plugged == BatteryManager.BATTERY_PLUGGED_WIRELESS) {
            return "Wireless";
        }
        return "Unknown";
    }

    private String getStatusText() {
        if (status == BatteryManager.BATTERY_STATUS_CHARGING) {
            return "Charging";
        }
        if (status == BatteryManager.BATTERY_STATUS_DISCHARGING) {
            return "Discharging";
        }
        if (status == BatteryManager.BATTERY_STATUS_NOT_CHARGING) {
            return "Not Charging";
        }
        if (status == BatteryManager.BATTERY_STATUS_FULL) {
            return "Full";
        }
        return "Unknown";
    }

    private String getTechnologyText() {
        // getStringExtra gives null when the broadcast has no technology extra, so both null and
        // empty become "Unknown".
        if (technology ==null || technology.equals("")) {
            return "Unknown";
        }
        return technology;
    }

    private static void logVerbose(String message) {
        Log.v(TAG, message);
    }

    /**
     * Requires ActivityProvider to already hold a context, since the application context is taken
     * from it here.
     */
    public BatteryStatusMonitor() {
        logVerbose("*** >> BatteryStatus, Constructor");
        IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        receiver = new BatteryReceiver();
        context = ActivityProvider.getInstance().getContext().getApplicationContext();

        logVerbose("*** BatteryStatus, Adding receiver");
        context.registerReceiver(receiver, filter);

        logVerbose("*** << BatteryStatus, Constructor");
    }

    /**
     * Only logs; the receiver stays registered until close is called.
     */
    @Override
    protected void finalize() throws Throwable {
        super.finalize();
        logVerbose("*** BatteryStatus, finalize");
    }

    /**
     * The closed flag makes repeat calls no-ops, because a second unregister of the same receiver
     * would throw IllegalArgumentException.
     */
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        logVerbose("*** BatteryStatus, close");
        context.unregisterReceiver(receiver);
    }

    /**
     * The listener runs on each change of charging status.
     */
    public void setListener(Runnable listener) {
        this.listener = new WeakReference(listener);
    }

    /**
     * Item must be non-null, since equals is called on it. Text items go through the helpers, and
     * numbers are returned raw and unscaled: level 45 with scale 100 gives "45" and "100", and no
     * percentage is computed.
     */
    public String getBatteryItem(String item) {
        if (item.equals("present")) {
            return getPresentText();
        }
        if (item.equals("technology")) {
            return getTechnologyText();
        }
        if (item.equals("status")) {
            return getStatusText();
        }
        if (item.equals("health")) {
            return getHealthText();
        }
        if (item.equals("source")) {
            return getSourceText();
        }
        if (item.equals("level")) {
            return Integer.toString(level);
        }
        if (item.equals("scale")) {
            return Integer.toString(scale);
        }
        if (item.equals("voltage")) {
            return Integer.toString(voltage);
        }
        if (item.equals("temperature")) {
            return Integer.toString(temperature);
        }

        // Unrecognised names are logged and answered with the same "Unknown" text as a missing
        // value, so callers cannot tell the two apart.
        logError("getBatteryItem, Unknown Item: " + item);
        return "Unknown";
    }

    class BatteryReceiver extends BroadcastReceiver {
        /**
         * Runs after every field is updated, so the listener can read the new values through
         * getBatteryItem.
         */
        private void notifyListener() {
            // currently we only notify a change of charging state.
            if (status == lastStatus) {
                return;
            }

            // lastStatus is updated even when no listener is set, so a listener added later is not
            // called for the change that has already happened.
            lastStatus = status;

            if (listener == null) {
                return;
            }

            Runnable current = (Runnable) listener.get();
            if (current != null) {
                current.run();
            }
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Every field is replaced on each broadcast; an absent extra resets its field to -1,
            // false or null rather than keeping the old value.
            present = intent.getBooleanExtra(BatteryManager.EXTRA_PRESENT, false);
            technology = intent.getStringExtra(BatteryManager.EXTRA_TECHNOLOGY);
            status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
            health = intent.getIntExtra(BatteryManager.EXTRA_HEALTH, -1);
            plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
            level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            voltage = intent.getIntExtra(BatteryManager.EXTRA_VOLTAGE, -1);
            temperature = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, -1);

            notifyListener();
        }
    }

}
