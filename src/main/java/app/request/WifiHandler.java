/*
 * Publishes a WiFi settings group with two read-only nodes: the current connection and a network
 * scan. A read of the connection node first asks for fine location permission; the permission
 * callback then fills each requested field from the WiFi manager's connection and DHCP info. Scan
 * reads are queued, and only a read made while no scan is running starts one. When the scan
 * completes or fails, every queued request gets the same answer and the scanner slot is cleared
 * for the next scan.
 */
package app.request;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import activity.PermissionUtils;
import activity.Utils;
import app.context.ActivityProvider;
import app.node.SettingsField;
import app.node.SettingsFieldValue;
import app.node.SettingsListener;
import app.node.SettingsTreeNode;
import wifi.WifiScanResult;
import wifi.WifiScanner;
import wifi.WifiScannerProvider;
import app.builder.RequestBuilder;

public class WifiHandler extends RequestHandler {
    /**
     * Requested before each connection read; readNetworkInfo runs whether or not it is granted.
     */
    private static final String[] wifiPermissions = {
                Manifest.permission.ACCESS_FINE_LOCATION
    };

    private static String TAG = "RequestHandlerWiFi";

    private static void logVerbose(String message) {
        Log.v(TAG, message);
    }

    private static void logWarning(String message) {
        Log.w(TAG, message);
    }

    private static void logError(String message) {
        Log.e(TAG, message);
    }

    private static void logDebug(String message) {
        Log.d(TAG, message);
    }

    private SettingsTreeNode[] services;

    private NetworkAccessor networkAccessor = new NetworkAccessor();
    private ScanAccessor scanAccessor = new ScanAccessor();

    private SettingsField[] scanItems = {
            createField("found", "Networks Found")
    };

    /**
     * These ids are also the exact, case-sensitive keys that getNetworkItem matches, for example
     * "Enabled" and "RSSI".
     */
    private SettingsField[] networkItems = {
            createField("Enabled", "Enabled"),
            createField("ssid", "SSID"),
            createField("bssid", "BSSID"),
            createField("local-address", "Local Address"),
            createField("router-address", "Router Address"),
            createField("RSSI", "RSSI"),
            createField("frequency", "Frequency"),
    };

    private WifiManager getWifiManager() {
        // The service lookup can return null; readNetworkInfo checks for that and answers false.
        return (WifiManager)ActivityProvider.getInstance().getContext().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    @Override
    public SettingsTreeNode[] getNodes()  {
        return services;
    }

    @Override
    public void initialise() {
        SettingsTreeNode currentNetwork = createNode("network",
                "Current Network",
                networkItems,
                SettingsTreeNode.AccessMode.READ_ONLY,
                networkAccessor);
        SettingsTreeNode networkScan = createNode("scan",
                "WiFi Scan",
                scanItems,
                SettingsTreeNode.AccessMode.READ_ONLY,
                scanAccessor);

        // A single top-level group holds both nodes; services stays null until initialise runs.
        services = new SettingsTreeNode[1];
        services[0] = createGroup("wifi",
                "WiFi",
                new SettingsTreeNode[]{currentNetwork, networkScan});

    }

    private class NetworkAccessor extends SettingsListener implements PermissionUtils.PermissionCallback {

        /**
         * Returns null for a name that matches no branch, and that null is sent back as the
         * field's value.
         */
        private String getNetworkItem(WifiManager wifiManager, WifiInfo wifiInfo, DhcpInfo dhcpInfo, String name) {
            if (name.equals("Enabled")) {
                return !wifiManager.isWifiEnabled() ? "Disabled" : "Enabled";
            }
            if (name.equals("ssid")) {
                String ssid = wifiInfo.getSSID();
                if (ssid == null) {
                    return "";
                }
                // Quotes are removed from the SSID, so "\"Office\"" becomes Office.
                return ssid.replace("\"", "");
            }
            if (name.equals("bssid")) {
                return wifiInfo.getBSSID();
            }
            if (name.equals("local-address")) {
                return Utils.formatIpAddress(wifiInfo.getIpAddress());
            }
            if (name.equals("router-address")) {
                return Utils.formatIpAddress(dhcpInfo.gateway);
            }
            if (name.equals("RSSI")) {
                return Integer.toString(wifiInfo.getRssi());
            }
            if (name.equals("frequency")) {
                return Integer.toString(wifiInfo.getFrequency());
            }
            return null;
        }

        @Override
        public void onPermissionsResult(String[] permissions, int[] grantedResults, Object requestData) {
            logVerbose("onPermissionResult");

            if (requestData == null) {
                logWarning("onPermissionResult, Request Info is NULL");
                return;
            }

            RequestInfo request = (RequestInfo)requestData;
            SettingsListener.SettingsCallback observer = request.observer;
            String requestId = request.requestId;
            String[] fields = request.fields;

            if (grantedResults == null || grantedResults.length == 0) {
                logWarning("onPermissionResult, No Permission Grant Info returned");
                observer.returnGetStatus(requestId, false);
                return;
            }

            // A refusal is only logged; the network info is still read and returned.
            int result = grantedResults[0];
            if (result != PackageManager.PERMISSION_GRANTED) {
                // permission refused
                logWarning("onPermissionResult, User denied permission");
            } else {
                logVerbose("onPermissionResult, User granted permission");
            }

            readNetworkInfo(observer, requestId, fields);
        }

        @Override
        public void getLeafContents(SettingsListener.SettingsCallback observer, String requestId, SettingsTreeNode node, String[] fields) {
            logVerbose("WifiNetworkAccessor::getLeafContents, Node: " + node.nodeId);

            // Carries the observer and the requested fields through the permission callback to
            // readNetworkInfo.
            RequestInfo request = new RequestInfo(
                    observer, requestId, node.nodeId, fields);

            Context context = ActivityProvider.getInstance().getContext();
            PermissionUtils.requestPermissions(
                    ActivityProvider.getInstance().getActivity(),
                    context,
                    wifiPermissions,
                    this,
                    request);
        }

        /**
         * Answers false if the manager, the connection info or the DHCP info is missing. Otherwise
         * it returns one value per requested field, in order: ["ssid","x"] gives [(ssid, name),
         * (x, null)].
         */
        private void readNetworkInfo(SettingsListener.SettingsCallback observer, String requestId, String[] fields) {
            WifiManager wifiManager = getWifiManager();
            if (wifiManager == null) {
                logError("readNetworkInfo, Could not obtain WiFi Manager");
                observer.returnGetStatus(requestId, false);
                return;
            }

            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            if (wifiInfo == null) {
                logError("readNetworkInfo, Could not obtain WiFi Info from Manager");
                observer.returnGetStatus(requestId, false);
                return;
            }

            DhcpInfo dhcpInfo = wifiManager.getDhcpInfo();
            if (dhcpInfo == null) {
                logError("readNetworkInfo, Could not obtain DHCP Info from Manager");
                observer.returnGetStatus(requestId, false);
                return;
            }

            SettingsFieldValue[] values = new SettingsFieldValue[fields.length];
            for (int i=0; i<fields.length; i++) {
                String name = fields[i];
                String field = getNetworkItem(wifiManager, wifiInfo, dhcpInfo,name);
                SettingsFieldValue value = new SettingsFieldValue(name, field);
                values[i] = value;
            }

            observer.returnGetResponse(requestId, values);
        }

    }

    private class ScanAccessor extends SettingsListener implements WifiScanner.ScanListener {
        /**
         * Guarded by synchronized(this), because reads and scan callbacks touch it. A non-null
         * scanner means a scan is in flight, and new requests only join the list.
         */
        private List pendingRequests = new ArrayList();
        private WifiScanner scanner = null;

        @Override
        public void getLeafContents(SettingsListener.SettingsCallback observer, String requestId, SettingsTreeNode node, String[] fields) {
            logVerbose("WifiScanAccessor::getLeafContents, Node: " + node.nodeId);

            // The read must include "found"; other requested fields are ignored, and the answer
            // carries only "found".
            boolean haveScanField = false;
            for (String field : fields) {
                if ("found".equals(field)) {
                    haveScanField = true;
                    break;
                }
            }
            if (!haveScanField) {
                logWarning("WifiScanAccessor::getLeafContents, didn't request scan field");
                observer.returnGetStatus(requestId, false);
                return;
            }

            // The answer goes through observerWrapper, which this builder supplies, rather than
            // through the observer directly.
            RequestBuilder builder = new RequestBuilder(observer);
            RequestInfo newRequest = new RequestInfo(builder, requestId, node.nodeId, fields);

            synchronized (this) {
                pendingRequests.add(newRequest);
                // Only the request that finds no scan in flight starts one; the scan is started
                // while the lock is held.
                if (scanner == null) {
                    scanner = WifiScannerProvider.getInstance();
                    scanner.startScan(this);
                }
            }
        }

        /**
         * Swaps in an empty list and clears scanner in one locked step, so a request arriving
         * after this waits for a fresh scan instead of being lost.
         */
        private List takePendingRequests() {
            List temp;
            synchronized (this) {
                temp = pendingRequests;
                pendingRequests = new ArrayList();
                scanner = null;
            }
            return temp;
        }

        /**
         * Numbers are stored as strings and inUse as a boolean. On an exception, null is returned,
         * and onWifiScanComplete still puts that null into the array.
         */
        private JSONObject toJson(WifiScanResult result) {
            try {
                JSONObject json = new JSONObject();
                json.put("SSID", result.ssid);
                json.put("BSSID", result.bssid);
                json.put("level", Integer.toString(result.level));
                json.put("frequency", Integer.toString(result.frequency));
                json.put("bars", Integer.toString(result.bars));
                json.put("standard", result.standard);
                json.put("isInUse", result.inUse);
                return json;
            } catch (Exception ex) {
                logWarning("onWifiScanComplete, Exception: " + ex);
            }
            return null;
        }

        @Override
        public void onWifiScanComplete(List results) {
            logDebug("onWifiScanComplete, " + results.size() + " results");

            // All results go into one JSON array string under "found"; two results give
            // "[{...},{...}]".
            JSONArray found = new JSONArray();
            for (WifiScanResult result : (List<WifiScanResult>) results) {
                found.put(toJson(result));
            }

            SettingsFieldValue[] values = new SettingsFieldValue[]{
                    new SettingsFieldValue("found", found.toString())
            };

            // The same values array is handed to every request that was waiting for this scan.
            List list = takePendingRequests();
            for (Object obj : list) {
                RequestInfo request = (RequestInfo)obj;
                request.observerWrapper.completeRequestWithValues(request.requestId, values);
            }
        }

        @Override
        public void onWifiScanError(String reason) {
            // The failure reason is only logged; every waiting request is answered false.
            List list = takePendingRequests();
            logWarning("onWifiScanError, " + reason);
            for (Object obj : list) {
                RequestInfo request = (RequestInfo)obj;
                request.observerWrapper.completeRequest(request.requestId, false);
            }
        }

    }

}
