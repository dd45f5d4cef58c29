/*
 * Reads the three root.networkaccess nodes through get commands, with the app's server base URL
 * pointed at the loopback. Tests that need the server start a stub on the base URL's port, so the
 * app's external address and access check requests reach it. Without the stub, the same requests
 * fail. The route node follows the capabilities of the ConnectivityManager shadow's active
 * network.
 */
package com.obrinor.fixgenius;

import android.net.ConnectivityManager;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URI;

import app.context.ConfigUtils;
import stubs.WebStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** root.networkaccess: the route to the internet, the external address and the access check. */
@RunWith(RobolectricTestRunner.class)
public class NetworkAccessTest {

    private WebStub server;

    /**
     * A value already set for the run is kept; the fallback only takes effect if this runs before
     * ConfigUtils loads.
     */
    @BeforeClass
    public static void pointTheAppAtThisMachine() {
        // ConfigUtils reads the app's server once, when it loads; the test run sets it for all classes
        if (System.getProperty("fixgenius.baseUrl") == null) System.setProperty("fixgenius.baseUrl", "http://127.0.0.1:47080");
    }

    @After
    public void stopServer() {
        if (server != null) server.stop();
    }

    @Test
    public void internetRouteIsTheActiveTransport() throws Exception {
        PageHost host = PageHost.launch();
        host.takeCalls();
        assertEquals("wifi", get(host, "g1", "root.networkaccess.internet", "route"));

        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // Clearing the active network's capabilities leaves no transport, so the route reads
        // "none".
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), null);
        assertEquals("none", get(host, "g2", "root.networkaccess.internet", "route"));
        // A get of a field the node doesn't have is answered as a failed get
        host.command("[\"sendGetCommand\",\"g3\",\"root.networkaccess.internet?speed\"]");
        assertEquals("BRIDGE.onGetCommandResponse('g3','0','')", host.waitFor("onGetCommandResponse('g3'", 3000));
    }

    @Test
    public void externalAddressIsTheCallersAddress() throws Exception {
        serve();
        PageHost host = PageHost.launch();
        host.takeCalls();
        assertEquals("127.0.0.1", get(host, "g1", "root.networkaccess.externaladdress", "address"));
        // The first request the stub received is the echo call, with a time query.
        assertTrue(server.received().get(0).startsWith("GET /api/v1/echo?time="));
    }

    @Test
    public void hostConnectReadsTheAccessCheck() throws Exception {
        serve();
        PageHost host = PageHost.launch();
        host.takeCalls();
        assertEquals("Connected", get(host, "g1", "root.networkaccess.hostconnect", "connect"));
        assertTrue(server.received().get(0).startsWith("GET /.well-known/sr-net-access-check.json?time="));
    }

    @Test
    public void unreachableServerAnswersFailure() throws Exception {
        base();
        PageHost host = PageHost.launch();
        host.takeCalls();
        // With no server on the base port, the external address reports "Request failed (406)" and
        // the access check reports "Connect Failed".
        assertEquals("Request failed (406)", get(host, "g1", "root.networkaccess.externaladdress", "address"));
        assertEquals("Connect Failed", get(host, "g2", "root.networkaccess.hostconnect", "connect"));
    }

    private void serve() throws Exception {
        // The stub listens on the port of the app's base URL, so it receives the app's requests.
        server = new WebStub(base().getPort());
    }

    private static URI base() {
        URI base = URI.create(ConfigUtils.getBaseUrl());
        // Fails early, with a clear message, if the base URL points anywhere but this machine.
        assertEquals("fixgenius.baseUrl must be set before the first test loads the app", "127.0.0.1", base.getHost());
        return base;
    }

    private static String get(PageHost host, String id, String path, String field) throws Exception {
        host.command("[\"sendGetCommand\",\"" + id + "\",\"" + path + "\"]");
        // Only a success answer '1' is waited for, and the field is read from its fields map.
        String answer = host.waitFor("onGetCommandResponse('" + id + "','1'", 5000);
        return Commands.fields(answer).get(field);
    }
}
