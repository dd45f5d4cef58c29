/*
 * Runs one WiFi scan and answers a ScanListener once. startScan registers for the scan-results
 * broadcast, arms a main-looper timeout and asks WifiManager to scan; onReceive, the timeout, or a
 * refused or failed request all end in finish, which takes the listener under the lock, cancels
 * the timeout, unregisters the receiver and calls back.
 */
package wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * One WiFi scan: asks WifiManager to scan and, on the scan-results broadcast, answers with
 * WifiManager's results. The listener is answered exactly once; a refused scan, an exception or no
 * broadcast within SCAN_TIMEOUT_MS answers onWifiScanError.
 */
public class WifiScanner extends BroadcastReceiver {
    public interface ScanListener {
        void onWifiScanComplete(List<WifiScanResult> results);

        void onWifiScanError(String reason);
    }

    private static final long SCAN_TIMEOUT_MS = 15000;

    private final Context context;
    /**
     * Main looper, so the timeout fires on the main thread whichever thread started the scan.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable timeout = () -> finish(null, "WiFi scan timed out");
    /**
     * Non-null only while a scan is pending; finish clears it, which turns every later finish into
     * a no-op.
     */
    private ScanListener listener;

    WifiScanner(Context context) {
        this.context = context;
    }

    private WifiManager getWifiManager() {
        return (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }

    public void startScan(ScanListener listener) {
        this.listener = listener;
        // Registered and timed before the scan is requested, because finish unregisters and
        // cancels both; finishing first would unregister a receiver that was never registered,
        // which throws.
        context.registerReceiver(this, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        handler.postDelayed(timeout, SCAN_TIMEOUT_MS);
        try {
            if (!getWifiManager().startScan()) {
                finish(null, "WiFi scan refused");
            }
        } catch (Exception ex) {
            finish(null, "WiFi scan failed: " + ex);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            WifiManager wifiManager = getWifiManager();
            WifiInfo connection = wifiManager.getConnectionInfo();
            String connectedBssid = connection != null ? connection.getBSSID() : null;
            List<WifiScanResult> results = new ArrayList<>();
            // Any broadcast of this action ends the wait, whichever scan produced it.
            for (ScanResult result : wifiManager.getScanResults()) {
                results.add(new WifiScanResult(result, connectedBssid));
            }
            finish(results, null);
        } catch (Exception ex) {
            finish(null, "Reading WiFi scan results failed: " + ex);
        }
    }

    /**
     * Answers with the results, or with error when results is null. Calls after the first (a late
     * broadcast or the timeout) do nothing.
     */
    private void finish(List<WifiScanResult> results, String error) {
        ScanListener current;
        // Only the caller that sees a non-null listener goes on, so a broadcast racing the timeout
        // still answers once.
        synchronized (this) {
            current = listener;
            listener = null;
        }
        if (current == null) {
            return;
        }
        handler.removeCallbacks(timeout);
        // Unregistering here lets the same instance be started again afterwards.
        context.unregisterReceiver(this);
        if (results != null) {
            current.onWifiScanComplete(results);
        } else {
            current.onWifiScanError(error);
        }
    }
}
