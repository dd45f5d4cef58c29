/*
 * Drives the page bridge's getUrl and postUrl against a local stub server, then reads the
 * asynchronous BRIDGE.onHTTPResponse call that each request produces. send answers "1" or "0" at
 * once. The outcome follows later as a call carrying the id, a success flag, the reply body and
 * the HTTP status, and each test waits for that call by its id prefix.
 */
package com.obrinor.fixgenius;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.WebStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class HttpBridgeTest {

    /**
     * Port 0 takes any free port; JUnit makes a new instance for each test, so every test gets its
     * own server, and the constructor must declare what WebStub can throw.
     */
    private final WebStub server = new WebStub(0);

    public HttpBridgeTest() throws Exception {
    }

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void getUrlIsAnsweredThroughOnHttpResponse() throws Exception {
        PageHost host = PageHost.launch();
        assertEquals("1", host.send("getUrl", "r1", "", server.url() + "/page?x=1", "{\"X-Test\":\"yes\"}", "5"));
        String call = host.waitFor("BRIDGE.onHTTPResponse('r1'", 5000);
        assertNotNull(call);
        // The stub echoes the request as JSON, so the reply body shows the path and query it
        // received.
        assertTrue(call, call.startsWith("BRIDGE.onHTTPResponse('r1','1','{"));
        assertTrue(call, call.contains("\"path\":\"/page\",\"query\":\"x=1\""));
        assertTrue(call.endsWith("','200');"));
    }

    @Test
    public void postUrlSendsTheBody() throws Exception {
        PageHost host = PageHost.launch();
        host.send("postUrl", "r2", "", server.url() + "/post", "{}", "hello");
        String call = host.waitFor("BRIDGE.onHTTPResponse('r2'", 5000);
        assertNotNull(call);
        assertTrue(call, call.contains("\"method\":\"POST\""));
        assertTrue(server.received().get(0).matches("POST /post \\{.*} hello"));
    }

    @Test
    public void badHeadersAndUnreachableServersAreReported() throws Exception {
        PageHost host = PageHost.launch();
        // Headers that are not JSON are refused at once with "0", and no response call is waited
        // for.
        assertEquals("0", host.send("getUrl", "r3", "", server.url(), "not json", "5"));
        // Once the server is stopped the next request cannot connect, and the failure comes back
        // through the same callback with flag '0'.
        server.stop();
        host.send("getUrl", "r4", "", server.url() + "/gone", "{}", "1");
        String call = host.waitFor("BRIDGE.onHTTPResponse('r4'", 5000);
        assertNotNull(call);
        assertTrue(call, call.startsWith("BRIDGE.onHTTPResponse('r4','0'"));
    }
}
