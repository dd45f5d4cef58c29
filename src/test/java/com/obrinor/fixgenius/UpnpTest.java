/*
 * Tests the UPnP device scan on root.devicescan.upnp and the root.igd router nodes against an
 * IgdDevice served at 127.0.0.2. launchWithRouter starts that device on first use, keeps its
 * description URL in location, and then launches a page, optionally through a deep link. Commands
 * reach the page as raw JSON arrays, and answers are read with the set, field and hostsFound
 * helpers from IcmpTest. Further tests cover a scan started from a completion callback, the root
 * description parser, a bad broadcast interval, demo usage counters, and a device whose networks
 * are all cellular.
 */
package com.obrinor.fixgenius;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import activity.ParamMap;
import app.context.TrafficSimulator;
import stubs.IgdDevice;
import upnp.UpnpClient;
import upnp.igd.IgdRootParser;

import static com.obrinor.fixgenius.IcmpTest.field;
import static com.obrinor.fixgenius.IcmpTest.hostsFound;
import static com.obrinor.fixgenius.IcmpTest.set;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The UPnP device scan and the router nodes, against the IgdDevice stand-in on the loopback. */
@RunWith(RobolectricTestRunner.class)
public class UpnpTest {

    /**
     * Description URL returned by IgdDevice.start; it is null until the first launch and reused by
     * later tests.
     */
    private static String location;

    /**
     * Synchronized so the device is started only once even if launches overlap.
     */
    private static synchronized PageHost launchWithRouter(String deepLink) throws Exception {
        if (location == null) location = IgdDevice.start(0, "127.0.0.2");
        return PageHost.launch(deepLink, null, 0);
    }

    /**
     * Sends the get as a raw JSON array and waits up to 10 s for its answer.
     */
    private static String get(PageHost host, String id, String node) throws Exception {
        host.command("[\"sendGetCommand\",\"" + id + "\",\"" + node + "\"]");
        return host.waitFor("onGetCommandResponse('" + id + "'", 10000);
    }

    @Test
    public void upnpScanAnswersTheDevicesFoundWithTheirDescriptions() throws Exception {
        PageHost host = launchWithRouter(null);
        // Asks for two broadcasts 300 ms apart.
        host.command(set("s1", "root.devicescan.upnp", "upnp-broadcast-total", "2", "upnp-broadcast-interval", "300"));
        String answer = host.waitFor("onSetCommandResponse('s1'", 10000);
        // Results are keyed by the answering address; the first entry lists the root device and
        // its embedded devices, three here, in document order.
        JSONArray devices = hostsFound(answer).getJSONArray("127.0.0.2").getJSONArray(0);
        assertEquals(3, devices.length());
        assertEquals("IgdDevice stand-in router", devices.getJSONObject(0).getString("friendlyName"));
        assertEquals(location, devices.getJSONObject(0).getString("_locationUrl"));
        assertEquals("urn:schemas-upnp-org:device:WANConnectionDevice:1", devices.getJSONObject(2).getString("deviceType"));
    }

    /** A scan started by an observer from its completion callback gets a search and a result of its own. */
    @Test
    public void aScanStartedFromTheCompletionCallbackIsAnswered() throws Exception {
        PageHost host = launchWithRouter(null);
        List<String> answered = new ArrayList<>();
        UpnpClient client = UpnpClient.create();
        client.scan(new UpnpClient.ScanObserver() {
            public void onScanComplete(String target, boolean success, JSONObject results) {
                answered.add(target + " " + success);
                // Starts the second scan inside the first one's callback, so the client must
                // accept a new scan while finishing the last.
                if (target.equals("first")) client.scan(this, "second", 1, 300);
            }
        }, "first", 1, 300);
        // 4 s lets both single-broadcast scans finish.
        host.runFor(4000);
        assertEquals(Arrays.asList("first true", "second true"), answered);
    }

    /** Elements after a device list belong to the device that holds the list. */
    @Test
    public void laterRootElementsAreStoredWithTheRootDevice() {
        String xml = "<root><device><deviceType>root</deviceType><deviceList>"
                + "<device><deviceType>a</deviceType></device><device><deviceType>b</deviceType></device>"
                + "</deviceList><presentationURL>http://127.0.0.2/</presentationURL></device></root>";
        // The root device is index 0 and the listed devices a and b are 1 and 2. The
        // presentationURL after the list goes to device 0, not to the last listed device.
        ParamMap[] devices = IgdRootParser.parse(xml.getBytes()).devices;
        assertEquals("http://127.0.0.2/", devices[0].get("presentationURL"));
        assertNull(devices[2].get("presentationURL"));
    }

    @Test
    public void upnpScanWithABadIntervalIsAnsweredFalse() throws Exception {
        PageHost host = launchWithRouter(null);
        // An interval of 0 is refused with status 0.
        host.command(set("s1", "root.devicescan.upnp", "upnp-broadcast-total", "2", "upnp-broadcast-interval", "0"));
        assertTrue(host.waitFor("onSetCommandResponse('s1'", 5000).contains("'s1','0'"));
    }

    @Test
    public void routerNodes() throws Exception {
        PageHost host = launchWithRouter(null);
        assertEquals("127.0.0.2", field(get(host, "g1", "root.igd.gateway"), "address"));
        String device = get(host, "g2", "root.igd.device");
        assertEquals("IgdDevice stand-in router", field(device, "friendlyName"));
        assertEquals("stubs", field(device, "manufacturer"));
        String status = get(host, "g3", "root.igd.status");
        assertEquals("Connected", field(status, "NewConnectionStatus"));
        assertEquals("Ethernet", field(status, "NewWANAccessType"));
        assertEquals("127.0.0.2", field(status, "NewExternalIPAddress"));
        String usage = get(host, "g4", "root.igd.usage");
        assertTrue(Long.parseLong(field(usage, "bytesReceivedCounter")) > 0);
        assertTrue(Long.parseLong(field(usage, "bytesSentCounter")) > 0);
    }

    @Test
    public void demoRouterUsageComesFromTheTrafficSimulator() throws Exception {
        PageHost host = launchWithRouter("https://fixgenius.example/app/demo/on");
        String usage = get(host, "g1", "root.igd.usage");
        // The assertions pair bytesReceivedCounter with the simulator's tx counter and
        // bytesSentCounter with its rx counter.
        assertEquals(String.valueOf(TrafficSimulator.getTxCounter()), field(usage, "bytesReceivedCounter"));
        assertEquals(String.valueOf(TrafficSimulator.getRxCounter()), field(usage, "bytesSentCounter"));
    }

    @Test
    public void withoutWifiTheScanAndTheRouterAreAnsweredFalse() throws Exception {
        PageHost host = launchWithRouter(null);
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // Gives every known network cellular-only capabilities, so no Wi-Fi network is present.
        NetworkCapabilities cellular = ShadowNetworkCapabilities.newInstance();
        shadowOf(cellular).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        for (Network network : connectivity.getAllNetworks()) shadowOf(connectivity).setNetworkCapabilities(network, cellular);
        host.command(set("s1", "root.devicescan.upnp", "upnp-broadcast-total", "2", "upnp-broadcast-interval", "300"));
        assertTrue(host.waitFor("onSetCommandResponse('s1'", 5000).contains("'s1','0'"));
        // The gateway node is refused as well when there is no Wi-Fi.
        assertTrue(get(host, "g1", "root.igd.gateway").contains("'g1','0'"));
    }
}
