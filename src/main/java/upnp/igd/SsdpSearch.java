/*
 * Runs a UPnP scan through one shared UpnpClient and reports the first Internet Gateway Device
 * found. Each startSearch wraps its listener in a new SsdpSearch that the client calls back;
 * onScanComplete walks hosts, pages and devices and answers the listener exactly once, with a
 * location URL and friendly name or with a failure.
 */
package upnp.igd;

import android.util.Log;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

import upnp.UpnpClient;

/**
 * Finds the Internet Gateway Device on the WiFi network. The UPnP device scan sends the SSDP
 * searches to 239.255.255.250:1900 and reads each description it is pointed at; the first device
 * whose type is an InternetGatewayDevice is reported with its description URL and friendly name.
 */
public class SsdpSearch implements UpnpClient.ScanObserver
{
    private static String tag = "SsdpSearch";
    /**
     * A prefix without the version number, so any InternetGatewayDevice version matches.
     */
    private static final String igdDeviceType = "urn:schemas-upnp-org:device:InternetGatewayDevice:";
    // Held here because the searcher keeps only a weak reference to its observer. Searches that
    // overlap share one scan and its result.
    private static final UpnpClient upnpClient = UpnpClient.create();
    private final SsdpListener listener;

    public interface SsdpListener { void onSearchComplete(boolean ok, String url, String name); }

    /**
     * Private: instances exist only as the scan observers built by startSearch.
     */
    private SsdpSearch(SsdpListener listener) { this.listener = listener; }

    //- Two searches, one second apart: the search asks devices to answer within a second (MX: 1).
    public static void startSearch(SsdpListener listener) {
        upnpClient.scan(new SsdpSearch(listener), "igd", 2, 1000); }

    //- Results map each host to its pages, and each page to the devices it describes.
    @Override
    public void onScanComplete(String target, boolean success, JSONObject results) {
        // Null results are treated like an empty scan and end in the failure answer.
        Iterator hosts = (results == null) ? null : results.keys();
        while (hosts != null && hosts.hasNext()) {
            JSONArray pages = results.optJSONArray((String)hosts.next());
            for (int page = 0; pages != null && page < pages.length(); page++) {
                JSONArray devices = pages.optJSONArray(page);
                for (int index = 0; devices != null && index < devices.length(); index++) {
                    JSONObject device = devices.optJSONObject(index);
                    // optString gives "" for a missing field, so a device without a type never
                    // matches, and a match without _locationUrl reports "" as its URL.
                    if (device != null && device.optString("deviceType").startsWith(igdDeviceType)) {
                        listener.onSearchComplete(true, device.optString("_locationUrl"), device.optString("friendlyName"));
                        return; } } } }
        // The success flag is only logged: results are searched even when the scan reports
        // failure.
        Log.w(tag, "onScanComplete, No Internet Gateway Device found, Scan Success: " + success);
        listener.onSearchComplete(false, null, null); }
}
