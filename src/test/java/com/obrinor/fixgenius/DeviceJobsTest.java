/*
 * Checks the device jobs the app answers through its page bridge, each against the fake device
 * that HostDevice installs: operating system, memory, storage, battery, installed apps, mobile
 * network, screen and sound settings, settings screens, Wi-Fi and permissions. Each test launches
 * a fresh PageHost, sends get or set command lines as the page would, and waits for the matching
 * BRIDGE call in the host's record. A get's node is read back from SessionStore under the command
 * id. A set's answer is compared as the raw call text.
 */
package com.obrinor.fixgenius;

import android.Manifest;
import android.app.Application;
import android.content.ContentResolver;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.os.Build;
import android.provider.Settings;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import app.context.SessionStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Device information, settings, Wi-Fi and permissions, from the app's start, on the host's device
 * (HostDevice, HostNetwork).
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceJobsTest {

    /**
     * Used to reach the system services and string resources that the answers are compared with.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void deviceMemoryAndStorage() throws Exception {
        PageHost host = launch();

        JSONObject os = get(host, "g1", "root.device.os");
        assertEquals("Android", value(os, "osname"));
        assertEquals("35", value(os, "osapi"));
        JSONObject hardware = get(host, "g2", "root.device.hardware");
        assertEquals(Build.MODEL, value(hardware, "model"));
        // The hardware node's generated id is the session id that SessionStore holds.
        assertEquals(SessionStore.getInstance().getSessionId(), value(hardware, "generatedid"));
        // Total memory as HostDevice sets it, 4000000000 bytes; the ram node's available value is
        // its availMem of 1500000000.
        assertEquals("4000000000", value(hardware, "memory"));
        JSONObject ram = get(host, "g3", "root.memory.ram");
        assertEquals("OK", value(ram, "status"));
        assertEquals("1500000000", value(ram, "available"));
        JSONObject storage = get(host, "g4", "root.storage.storage");
        // HostDevice registers 15625000 blocks with 5000000 available, not the 5200000 free; at
        // 4096 bytes a block the answers are 20480000000 and 64000000000.
        assertEquals(Long.toString(5000000L * 4096), value(storage, "storageexternalavailable"));
        assertEquals(Long.toString(15625000L * 4096), value(storage, "storageexternaltotal"));
    }

    @Test
    public void batteryFromItsBroadcastAndTheListenerOnEachChangeOfStatus() throws Exception {
        PageHost host = launch();
        JSONObject node = get(host, "g1", "root.device.battery");
        // These values come from the sticky battery broadcast that HostDevice.install sends:
        // discharging at level 80, unplugged, temperature 312.
        assertEquals("Yes", value(node, "present"));
        assertEquals("Li-ion", value(node, "technology"));
        assertEquals("Discharging", value(node, "status"));
        assertEquals("Unplugged", value(node, "source"));
        assertEquals("80", value(node, "level"));
        assertEquals("100", value(node, "scale"));
        assertEquals("312", value(node, "temperature"));

        // Two charging broadcasts in a row; the get reports the later level, 46.
        HostDevice.battery(BatteryManager.BATTERY_STATUS_CHARGING, 45);
        HostDevice.battery(BatteryManager.BATTERY_STATUS_CHARGING, 46);
        node = get(host, "g2", "root.device.battery");
        assertEquals("Charging", value(node, "status"));
        // HostDevice.battery marks a charging battery as plugged into USB.
        assertEquals("Plugged USB", value(node, "source"));
        assertEquals("46", value(node, "level"));
        HostDevice.battery(BatteryManager.BATTERY_STATUS_DISCHARGING, 46);
        // Lets the app's battery listener run on the last broadcast before its log is read.
        host.runFor(100);
        StringBuilder changes = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("RequestHandlerScreenAndSound")) {
            // 24 is the length of the "Battery status changed: " prefix.
            if (item.msg.startsWith("Battery status changed: ")) changes.append(item.msg.substring(24)).append(';');
        }
        // Only changes of status are logged, so going from 45 to 46 while charging adds no second
        // Charging entry.
        assertEquals("Charging;Discharging;", changes.toString());
    }

    @Test
    public void oneLeafPerInstalledUserApp() throws Exception {
        PageHost host = launch();

        String children = get(host, "g1", "root.userapps").getJSONArray("children").toString();
        // A leaf's node id is the package name with slashes for dots, escaped as \/ in the JSON
        // text.
        assertTrue(children, children.contains("{\"nodetype\":\"leaf\",\"nodeid\":\"com\\/example\\/notes\",\"nodetitle\":\"Notes\"}"));
        assertTrue(children, children.contains("\"nodetitle\":\"Weather\""));
        // The store and the Settings app are system apps
        assertFalse(children, children.contains("vending"));
        assertFalse(children, children.contains("settings"));
        // The slash form of the id addresses the app's own node, which reports the dotted package
        // name.
        assertEquals("com.example.notes", value(get(host, "g2", "root.userapps.com/example/notes"), "package"));
    }

    @Test
    public void mobileNetworkSimAndDataFromTheStringResources() throws Exception {
        PageHost host = launch();

        JSONObject network = get(host, "g1", "root.mobile.network");
        assertEquals(app.getString(R.string.MOBILE_NETWORK_CURRENT), network.getString("nodetitle"));
        // HostDevice's LTE network is reported as the 4G string.
        assertEquals(app.getString(R.string.MOBILE_NETWORK_TYPE_4G), value(network, "network-type"));
        assertEquals(app.getString(R.string.MOBILE_NETWORK_SERVICE_STATE_SERVICE_AVAILABLE), value(network, "service-state"));
        assertEquals(app.getString(R.string.MOBILE_NETWORK_CURRENTLY_ROAMING_NOT_ROAMING), value(network, "currently-roaming"));
        assertEquals(app.getString(R.string.MOBILE_NETWORK_SELECTION_MODE_AUTOMATIC), value(network, "selection-mode"));
        assertEquals(app.getString(R.string.NO), value(network, "flight-mode"));
        // A GSM signal of -83 dBm is 15 of 31 ASU
        assertEquals("48", value(network, "signal-strength"));
        assertEquals("Example Mobile", value(network, "network-name"));
        // The operator "23415" splits into a three-digit MCC, 234, and the MNC 15.
        assertEquals("234", value(network, "mcc"));
        assertEquals("15", value(network, "mnc"));
        JSONObject sim = get(host, "g2", "root.mobile.sim");
        assertEquals(app.getString(R.string.MOBILE_NETWORK_SIM_STATUS), field(sim, "sim-status").getString("fieldtitle"));
        assertEquals(app.getString(R.string.SIM_STATUS_READY), value(sim, "sim-status"));
        assertEquals("15", value(sim, "sim-mnc"));
        assertEquals("gb", value(sim, "sim-icc"));
        JSONObject data = get(host, "g3", "root.mobile.data");
        assertEquals(app.getString(R.string.MOBILE_NETWORK_DATA_STATE_CONNECTED), value(data, "data-state"));
        assertEquals(app.getString(R.string.MOBILE_NETWORK_DATA_ROAMING_ENABLED_DISABLED), value(data, "data-roaming-enabled"));
    }

    @Test
    public void aNetworkWhoseCapabilitiesAreGoneIsSkipped() throws Exception {
        PageHost host = launch();
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // Clearing the active network's capabilities must not stop the network node from being
        // answered.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), null);
        assertEquals("Example Mobile", value(get(host, "g1", "root.mobile.network"), "network-name"));
    }

    @Test
    public void screenSettingsSetAndReadBack() throws Exception {
        ContentResolver resolver = app.getContentResolver();
        // Written before launch, so the app sees these values from its start.
        Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 102);
        Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS_MODE, 1);
        Settings.System.putInt(resolver, Settings.System.SCREEN_OFF_TIMEOUT, 60000);
        Settings.System.putInt(resolver, Settings.System.ACCELEROMETER_ROTATION, 0);
        PageHost host = launch();

        // Brightness is read as a percent of 255, so 102 is 40.
        assertEquals("40", value(get(host, "g1", "root.screen.brightness"), "brightnesslevel"));
        // The 60000 ms timeout is read in seconds.
        assertEquals("60", value(get(host, "g2", "root.screen.sleep"), "screenofftime"));
        assertEquals("0", value(get(host, "g3", "root.screen.autorotate"), "autorotate"));
        // A successful set answers '1' with an empty value.
        assertEquals(ok("s1"), set(host, "s1", "root.screen.brightness", "brightnesslevel", "50"));
        assertEquals(ok("s2"), set(host, "s2", "root.screen.sleep", "screenofftime", "30"));
        assertEquals(ok("s3"), set(host, "s3", "root.screen.autorotate", "autorotate", "1"));
        // 50 percent of 255 is 127.5, stored as 127; 30 seconds are stored as 30000 ms.
        assertEquals(127, Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS));
        assertEquals(30000, Settings.System.getInt(resolver, Settings.System.SCREEN_OFF_TIMEOUT));
        // Read back as sent, so both the percent and the seconds conversions round-trip.
        assertEquals("50", value(get(host, "g4", "root.screen.brightness"), "brightnesslevel"));
        assertEquals("30", value(get(host, "g5", "root.screen.sleep"), "screenofftime"));
        assertEquals("1", value(get(host, "g6", "root.screen.autorotate"), "autorotate"));
    }

    @Test
    public void soundVolumesSetAreReadBackUnchanged() throws Exception {
        PageHost host = launch();
        AudioManager audio = app.getSystemService(AudioManager.class);
        String[] streams = {"ring", "music", "alert", "voice", "system", "alarm"};
        int[] types = {AudioManager.STREAM_RING, AudioManager.STREAM_MUSIC, AudioManager.STREAM_NOTIFICATION,
                AudioManager.STREAM_VOICE_CALL, AudioManager.STREAM_SYSTEM, AudioManager.STREAM_ALARM};
        for (int i = 0; i < streams.length; i++) {
            // A level's share of the stream's steps, rounded up, as the get answers it
            int max = audio.getStreamMaxVolume(types[i]);
            // max / 3 is integer division; with a maximum of 7 the level is 2, which is 28.6
            // percent and is sent as 29.
            String percent = Integer.toString((int) Math.ceil((max / 3) * 100.0 / max));
            assertEquals(ok("s" + i), set(host, "s" + i, "root.sound." + streams[i], streams[i], percent));
            // For each stream, setting that percent must land on exactly that level, and the get
            // must answer the same percent.
            assertEquals(max / 3, audio.getStreamVolume(types[i]));
            assertEquals(streams[i], percent, value(get(host, "g" + (i + 1), "root.sound." + streams[i]), streams[i]));
        }
    }

    @Test
    public void settingsScreenStartedOrFailed() throws Exception {
        PageHost host = launch();

        // The field id is the intent action with slashes for dots; a started screen answers
        // ACTION_COMPLETE inside changedNodes.
        assertEquals("BRIDGE.onSetCommandResponse('s1','1','{\"changedNodes\":[{\"nodeid\":\"root.intents.screens\","
                        + "\"fields\":[{\"fieldid\":\"android\\/settings\\/WIFI_SETTINGS\",\"value\":\"ACTION_COMPLETE\"}]}]}')",
                set(host, "s1", "root.intents.screens", "android/settings/WIFI_SETTINGS", "screen-start"));
        // Waits for the host's log line for the started activity.
        assertNotNull(host.waitFor("started Intent { act=android.settings.WIFI_SETTINGS", 2000));
        // The package form opens the Settings app's data usage screen by its component name.
        String usage = set(host, "s2", "root.intents.screens", "com/android/settings", "screen-start");
        assertTrue(usage, usage.contains("\"value\":\"ACTION_COMPLETE\""));
        assertNotNull(host.waitFor("cmp=com.android.settings/.Settings$DataUsageSummaryActivity", 2000));
        // The device's Settings app has no VPN screen
        String failed = set(host, "s3", "root.intents.screens", "android/net/vpn/SETTINGS", "screen-start");
        assertTrue(failed, failed.contains("\"value\":\"ACTION_FAILED\""));
        // The VPN action is not in HostDevice's filter, so no started intent may show up within
        // 300 ms.
        assertNull(host.waitFor("act=android.net.vpn.SETTINGS", 300));
        // An action other than screen-start is refused
        assertEquals("BRIDGE.onSetCommandResponse('s4','0','')",
                set(host, "s4", "root.intents.screens", "android/settings/WIFI_SETTINGS", "screen-stop"));
    }

    @Test
    public void wifiNetworkAfterTheLocationPrompt() throws Exception {
        PageHost host = launch();

        host.command("[\"sendGetCommand\",\"g1\",\"root.wifi.network\"]");
        // The Wi-Fi read waits on a location prompt, which is granted here.
        host.answerPrompt(true);
        JSONObject node = answer(host, "g1");
        assertEquals("Enabled", value(node, "Enabled"));
        assertEquals("Home", value(node, "ssid"));
        assertEquals("02:00:00:00:00:01", value(node, "bssid"));
        assertEquals("127.0.0.1", value(node, "local-address"));
        assertEquals("127.0.0.2", value(node, "router-address"));
        assertEquals("-58", value(node, "RSSI"));
        assertEquals("5180", value(node, "frequency"));
    }

    @Test
    public void wifiScanFromTheScanBroadcastAndItsResults() throws Exception {
        PageHost host = launch();

        JSONArray found = new JSONArray(value(get(host, "g1", "root.wifi.scan"), "found"));
        // Three scan results, and the first is the network in use.
        assertEquals(3, found.length());
        assertEquals("{\"SSID\":\"Home\",\"BSSID\":\"02:00:00:00:00:01\",\"level\":\"-58\",\"frequency\":\"5180\","
                + "\"bars\":\"3\",\"standard\":\"\",\"isInUse\":true}", found.get(0).toString());
        assertEquals("2", found.getJSONObject(1).getString("bars"));
        assertEquals("Cafe", found.getJSONObject(2).getString("SSID"));
        assertEquals("1", found.getJSONObject(2).getString("bars"));
        assertFalse(found.getJSONObject(2).getBoolean("isInUse"));
    }

    @Test
    public void permissionChecks() throws Exception {
        // Granted and denied before launch, so the app's checks see them from the start.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        PageHost host = launch();

        assertEquals("false", value(get(host, "g1", "root.permissions.has-camera"), "has-permission"));
        assertEquals("true", value(get(host, "g2", "root.permissions.has-location"), "has-permission"));
        assertEquals("true", value(get(host, "g3", "root.permissions.has-local-network"), "has-permission"));
    }

    @Test
    public void permissionRequestsAnsweredByTheUser() throws Exception {
        PageHost host = launch();

        host.command("[\"sendGetCommand\",\"g1\",\"root.permissions.request-camera\"]");
        // The request shows a system prompt for the camera, which the host logs before the test
        // answers it.
        assertNotNull(host.waitFor("prompt [" + Manifest.permission.CAMERA + "]", 3000));
        host.answerPrompt(true);
        assertEquals("granted", value(answer(host, "g1"), "has-permission"));
        host.command("[\"sendGetCommand\",\"g2\",\"root.permissions.request-location\"]");
        assertNotNull(host.waitFor("prompt [" + Manifest.permission.ACCESS_FINE_LOCATION + "]", 3000));
        host.answerPrompt(false);
        assertEquals("rejected", value(answer(host, "g2"), "has-permission"));
        // The local network request answers granted without any prompt being answered.
        assertEquals("granted", value(get(host, "g3", "root.permissions.request-local-network"), "has-permission"));
    }

    @Test
    public void soundGetOfAnUnknownFieldIsAnsweredAsFailed() throws Exception {
        PageHost host = launch();

        host.command("[\"sendGetCommand\",\"g1\",\"root.sound.ring?loudness\"]");
        // An unknown field after ? makes the get fail with '0' and an empty value.
        assertEquals("BRIDGE.onGetCommandResponse('g1','0','')", host.waitFor("onGetCommandResponse('g1'", 3000));
    }

    /** Starts the app; calls an earlier test left in the host's record are dropped. */
    private static PageHost launch() throws Exception {
        PageHost host = PageHost.launch();
        host.takeCalls();
        return host;
    }

    // The page's side

    private static JSONObject get(PageHost host, String id, String path) throws Exception {
        // Builds ["sendGetCommand", id, path] and waits for its answer.
        host.command(new JSONArray().put("sendGetCommand").put(id).put(path).toString());
        return answer(host, id);
    }

    private static JSONObject answer(PageHost host, String id) throws Exception {
        // Waits up to five seconds for the answer; a null result fails the assertion with the id
        // as its message.
        String call = host.waitFor("onGetCommandResponse('" + id + "'", 5000);
        assertNotNull(id, call);
        assertTrue(call, call.startsWith("BRIDGE.onGetCommandResponse('" + id + "','1'"));
        // The node is read from SessionStore under the command id rather than parsed from the call
        // text.
        return new JSONArray(SessionStore.getInstance().getValue(id)).getJSONObject(0);
    }

    private static String set(PageHost host, String id, String path, String field, String value) throws Exception {
        JSONObject update = new JSONObject().put("action", "update")
                .put("fields", new JSONArray().put(new JSONObject().put("field", field).put("value", value)));
        // The update is sent as its JSON text, so it is a string element and not a nested object.
        host.command(new JSONArray().put("sendSetCommand").put(id).put(path).put(update.toString()).toString());
        // The raw BRIDGE call is returned so callers can compare it whole.
        return host.waitFor("onSetCommandResponse('" + id + "'", 5000);
    }

    private static String ok(String id) {
        return "BRIDGE.onSetCommandResponse('" + id + "','1','')";
    }

    private static JSONObject field(JSONObject node, String fieldId) throws Exception {
        // Linear search by fieldid; a missing field fails the test with the node in the message.
        JSONArray fields = node.getJSONArray("fields");
        for (int i = 0; i < fields.length(); i++) {
            if (fields.getJSONObject(i).getString("fieldid").equals(fieldId)) return fields.getJSONObject(i);
        }
        throw new AssertionError("No field " + fieldId + " in " + node);
    }

    private static String value(JSONObject node, String fieldId) throws Exception {
        // Null when the field has no fieldvalue.
        return field(node, fieldId).optString("fieldvalue", null);
    }
}
