/*
 * Drives the root.proxy.http node through set commands. A set with method "config" installs image
 * reduction and text replacement, and any other method sends a request to the given URL. Each
 * request is answered by an onGetCommandResponse call with the same id, and Commands.fields turns
 * its status, headers and Base64 payload into a map. The stub server echoes each request back as
 * JSON, which is what the body assertions read.
 */
package com.obrinor.fixgenius;

import android.util.Base64;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import javax.imageio.ImageIO;

import stubs.WebStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** root.proxy.http: the proxy's config, and requests sent through it. */
@RunWith(RobolectricTestRunner.class)
public class HttpProxyTest {

    private WebStub server;

    @Before
    public void startServer() throws Exception {
        // A new server before each test, stopped after it, so received requests and the port don't
        // carry over between tests.
        server = new WebStub(0);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void configReducesImagesAndReplacesBodyAndHeaderText() throws Exception {
        PageHost host = PageHost.launch();
        host.takeCalls();
        // Images over 1000 bytes are cut to a longest edge of 300; in JSON replies "hello" becomes
        // "goodbye"; in the content-type header "json" becomes "x-json".
        String config = "{\"imageReduce\":{\"imageReduceEnabled\":true,\"imageReduceThresholdBytes\":1000,\"imageReduceMaxEdgePixels\":300},"
                + "\"replacements\":{\"contentTypes\":[\"application/json\"],\"replaceText\":{\"hello\":\"goodbye\"}},"
                + "\"headerReplacements\":{\"headerFields\":[\"content-type\"],\"replaceText\":{\"json\":\"x-json\"}}}";
        host.command(Commands.set("c1", "root.proxy.http", "method", "config", "payload", config));
        assertNotNull(host.waitFor("onSetCommandResponse('c1','1'", 2000));

        // The stub echoes the query word=hello in its JSON body, so the body replacement shows up
        // as word=goodbye.
        Map<String, String> text = request(host, "p1", "GET", "/page?word=hello", "");
        assertEquals("200", text.get("status"));
        JSONObject headers = new JSONObject(text.get("headers"));
        // Header replacement turns "application/json" into "application/x-json".
        assertEquals("application/x-json", headers.getString("content-type"));
        assertFalse(headers.has("content-encoding"));
        assertTrue(new String(Base64.decode(text.get("payload"), Base64.DEFAULT), StandardCharsets.UTF_8).contains("\"query\":\"word=goodbye\""));

        Map<String, String> image = request(host, "p2", "GET", "/image.png", "");
        // The reduced image is answered as JPEG, whatever type the stub served.
        assertEquals("image/jpeg", new JSONObject(image.get("headers")).getString("content-type"));
        BufferedImage reduced = ImageIO.read(new ByteArrayInputStream(Base64.decode(image.get("payload"), Base64.DEFAULT)));
        // The longer side is exactly 300, the configured maximum edge.
        assertEquals(300, Math.max(reduced.getWidth(), reduced.getHeight()));

        // An imageReduce object without its settings is refused with '0'.
        host.command(Commands.set("c2", "root.proxy.http", "method", "config", "payload", "{\"imageReduce\":{}}"));
        assertNotNull(host.waitFor("onSetCommandResponse('c2','0'", 2000));
    }

    @Test
    public void postAndPutAreAnsweredWithStatusHeadersAndPayload() throws Exception {
        PageHost host = PageHost.launch();
        host.takeCalls();
        // 12 characters repeated 20 times make a 240-character body, so the echoed reply goes past
        // 200 bytes.
        String body = "hello world ".repeat(20);
        Map<String, String> post = request(host, "p1", "POST", "/form", Base64.encodeToString(body.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP));
        assertEquals("200", post.get("status"));
        // A reply of 200 bytes or more that is not an image comes back gzipped
        assertEquals("gzip", new JSONObject(post.get("headers")).getString("content-encoding"));
        byte[] unzipped = new GZIPInputStream(new ByteArrayInputStream(Base64.decode(post.get("payload"), Base64.DEFAULT))).readAllBytes();
        assertEquals("{\"method\":\"POST\",\"path\":\"/form\",\"query\":\"\",\"body\":\"" + body + "\"}", new String(unzipped, StandardCharsets.UTF_8));

        // Sent directly rather than through request, with a plain payload field and no payload64.
        host.command(Commands.set("p2", "root.proxy.http", "method", "PUT", "url", server.url() + "/item", "headers", "{}", "payload", "short"));
        Map<String, String> put = Commands.fields(host.waitFor("onGetCommandResponse('p2','1'", 5000));
        // The echo of "short" stays under 200 bytes, so it comes back without gzip.
        assertFalse(new JSONObject(put.get("headers")).has("content-encoding"));
        assertEquals("{\"method\":\"PUT\",\"path\":\"/item\",\"query\":\"\",\"body\":\"short\"}",
                new String(Base64.decode(put.get("payload"), Base64.DEFAULT), StandardCharsets.UTF_8));
    }

    @Test
    public void requestTimesOut() throws Exception {
        PageHost host = PageHost.launch();
        host.takeCalls();
        // A server that takes the connection and never answers
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // The socket never accepts, so the request connects and then waits for a reply that
            // never comes; its "timeout" field ends it with '0' inside the 3000 ms wait.
            host.command(Commands.set("t1", "root.proxy.http", "method", "GET", "url", "http://127.0.0.1:" + silent.getLocalPort() + "/",
                    "headers", "{}", "payload", "", "timeout", "1"));
            assertNotNull(host.waitFor("onGetCommandResponse('t1','0'", 3000));
        }
    }

    /**
     * Sends a request through the proxy to the stub, with the body in payload64, and returns the
     * answer's fields once the success answer with this id arrives.
     */
    private Map<String, String> request(PageHost host, String id, String method, String path, String payload64) throws Exception {
        host.command(Commands.set(id, "root.proxy.http", "method", method, "url", server.url() + path, "headers", "{}",
                "payload", "", "payload64", payload64));
        return Commands.fields(host.waitFor("onGetCommandResponse('" + id + "','1'", 5000));
    }
}
