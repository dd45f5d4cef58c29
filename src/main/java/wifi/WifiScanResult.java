/*
 * Snapshots one ScanResult, deriving bars, a standard name and whether this BSSID is the connected
 * one.
 */
package wifi;

import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;

/**
 * One network seen by a WiFi scan. level is in dBm, frequency in MHz, bars run from 0 to 4, and
 * standard is "" when the platform does not report it.
 */
public class WifiScanResult {
    /**
     * Indexed by ScanResult.WIFI_STANDARD_*.
     */
    private static final String[] STANDARDS = {"", "802.11a/b/g", "", "", "802.11n", "802.11ac", "802.11ax", "802.11ad", "802.11be"};

    public final String ssid;
    public final String bssid;
    public final int level;
    public final int frequency;
    public final int bars;
    public final String standard;
    public final boolean inUse;

    WifiScanResult(ScanResult result, String connectedBssid) {
        ssid = result.SSID;
        bssid = result.BSSID;
        level = result.level;
        frequency = result.frequency;
        // Five levels map the dBm value to 0 through 4.
        bars = WifiManager.calculateSignalLevel(result.level, 5);
        // getWifiStandard exists from Android R on; older versions use code 0, which maps to "".
        int code = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? result.getWifiStandard() : 0;
        // Codes outside the table, or slots with no name, give "".
        standard = code >= 0 && code < STANDARDS.length ? STANDARDS[code] : "";
        // Compared ignoring case; a null BSSID is never in use, and a null connected BSSID matches
        // nothing.
        inUse = bssid != null && bssid.equalsIgnoreCase(connectedBssid);
    }
}
