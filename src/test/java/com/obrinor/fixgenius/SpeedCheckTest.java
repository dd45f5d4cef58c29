/*
 * Tests the root.speed nodes against a SpeedPeer started once for the class. These cover WAN
 * download and upload run by WanSpeedTester, WAN tests relayed through the page via
 * root.speed.relay.listen and root.speed.relay.reply, the LAN test, and demo answers. Each test
 * drives a PageHost with get and set commands and waits for onGetCommandResponse or
 * onSetCommandResponse. In those calls the second argument is '1' for success and '0' for failure.
 * Field values are read from the calls with Fields.value, and some checks match SPEED log lines
 * captured by Robolectric's ShadowLog.
 */
package com.obrinor.fixgenius;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.net.ConnectException;
import java.net.ServerSocket;

import app.speedtest.SpeedTester;
import app.speedtest.WanSpeedTester;
import stubs.SpeedPeer;

import static com.obrinor.fixgenius.Fields.update;
import static com.obrinor.fixgenius.Fields.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** root.speed: the WAN tests (WanSpeedTester, the page's relay, demo), the LAN test and their queue. */
@RunWith(RobolectricTestRunner.class)
public class SpeedCheckTest {

    /**
     * Base URL of the peer, shared by every test because startPeer runs once before all of them.
     */
    private static String peer;
    /** A download from the peer lasts as long as the test reads it. */
    private static String download;

    @BeforeClass
    public static void startPeer() throws Exception {
        // Port 0 lets the system choose a free port; SpeedPeer.start returns the port it bound.
        peer = "http://127.0.0.1:" + SpeedPeer.start(0) + "/";
        download = peer + "?bytes=1000000000";
    }

    private static void assertAnswered(String call, String requestId) {
        assertNotNull(requestId + " not answered", call);
        // Matches the token followed by '1', the success status, and uses the whole call as the
        // failure message.
        assertTrue(call, call.contains("('" + requestId + "','1'"));
    }

    private static double number(String call, String fieldId) {
        return Double.parseDouble(value(call, fieldId));
    }

    /** WanSpeedTester runs 30 s: the download (URLs set by the page) and the upload (URLs from the
     * wanSpeedTest session value, read by a new page's bridge) run at once, on two pages. */
    @Test
    public void wanDownloadAndUploadWithScript() throws Exception {
        PageHost host = PageHost.launch();
        // Sets the WAN download method and a JSON array of URLs before the get that starts the
        // test.
        host.send("sendSetCommand", "s1", "root.speed.wan-down",
                update("speed-method", "sr-script-1", "download-urls", "[\"" + download + "\"]"));
        // Only the set must be acknowledged here; the get below is answered when the timed test
        // ends.
        assertAnswered(host.waitFor("onSetCommandResponse('s1'", 2000), "s1");
        host.send("sendGetCommand", "down", "root.speed.wan-down");

        // Stores wanSpeedTest, which the bridge of the page pushed next reads for its method and
        // upload URLs.
        host.send("setValue", "wanSpeedTest", "{\"method\":\"sr-script-1\",\"uploadUrls\":[\"" + peer + "up\"]}");
        host.send("pushPages", "[\"speed.html\"]");
        // Gives the pushed page time to load, so the following commands reach its bridge.
        host.runFor(200);
        // This page's settings have no download URLs: its download fails at once.
        host.send("sendGetCommand", "nodown", "root.speed.wan-down");
        assertTrue(host.waitFor("('nodown'", 2000).contains("('nodown','0'"));
        host.send("sendGetCommand", "up", "root.speed.wan-up");

        for (String id : new String[] {"down", "up"}) {
            // A 45 s wait leaves room for the 30 s test on each page.
            String answer = host.waitFor("onGetCommandResponse('" + id + "'", 45000);
            assertAnswered(answer, id);
            assertTrue(answer, number(answer, "wan-speed") > 0 && number(answer, "wan-bytes") > 0);
            assertEquals("", value(answer, "error"));
            // The bytes answered are those counted until the test finished, as its report logged
            String reported = "combined_results: " + value(answer, "wan-bytes") + " bytes";
            // The answered byte count must equal the one in the "combined_results" SPEED log line
            // written when the test finished.
            assertTrue(answer, ShadowLog.getLogsForTag("SPEED").stream().anyMatch(item -> item.msg.startsWith(reported)));
        }
    }

    /** WAN settings whose URL lists both fail to parse are refused, with one answer. */
    @Test
    public void wanSettingsWithoutAUrlListAreRefusedOnce() throws Exception {
        PageHost host = PageHost.launch();
        // "none" is not a JSON array, so the set is refused.
        host.send("sendSetCommand", "s1", "root.speed.wan-down", update("speed-method", "page", "download-urls", "none"));
        assertTrue(host.waitFor("onSetCommandResponse('s1'", 2000).contains("('s1','0'"));
        // No later success answer for s1 may follow within 300 ms; the refusal is the only answer.
        assertNull(host.waitFor("('s1','1'", 300));
    }

    @Test
    public void relayedWanTestsRunOneAtATimeAndCallersShareTheResult() throws Exception {
        PageHost host = PageHost.launch();
        host.send("sendSetCommand", "s1", "root.speed.wan-down",
                update("speed-method", "page", "download-urls", "[\"" + peer + "\"]"));
        // Two callers ask for the same download, and both must get the one shared result.
        host.send("sendGetCommand", "d1", "root.speed.wan-down");
        host.send("sendGetCommand", "d2", "root.speed.wan-down");
        host.send("sendGetCommand", "u1", "root.speed.wan-up");

        host.send("sendGetCommand", "l1", "root.speed.relay.listen");
        // The listen get is answered with the pending request: its command and relayId.
        String request = host.waitFor("('l1'", 2000);
        assertEquals("wan-down", value(request, "command"));
        assertEquals("wan-request", value(request, "relayId"));
        // The upload waits until the download has its answer.
        host.send("sendGetCommand", "l2", "root.speed.relay.listen");
        // The queued upload is not handed out while the download still waits for its reply.
        assertNull(host.waitFor("('l2'", 500));

        // The reply's payload fields become the answer for every caller waiting on wan-down.
        host.send("sendSetCommand", "r1", "root.speed.relay.reply", update("command", "wan-down", "relayId", "wan-request",
                "payload", "{\"wan-speed\":\"12.5\",\"wan-bytes\":\"1000\",\"error\":\"\"}"));
        for (String id : new String[] {"d1", "d2"}) {
            String answer = host.waitFor("onGetCommandResponse('" + id + "'", 2000);
            assertAnswered(answer, id);
            assertEquals("12.5", value(answer, "wan-speed"));
            assertEquals("1000", value(answer, "wan-bytes"));
        }

        assertEquals("wan-up", value(host.waitFor("('l2'", 2000), "command"));
        // A payload carrying an error string makes the upload answer status 0.
        host.send("sendSetCommand", "r2", "root.speed.relay.reply", update("command", "wan-up", "relayId", "wan-request",
                "payload", "{\"wan-speed\":\"\",\"wan-bytes\":\"\",\"error\":\"no route\"}"));
        assertTrue(host.waitFor("('u1'", 2000).contains("('u1','0'"));
    }

    @Test
    public void lanSpeedDownloadsFromThePeerAndFailsWithoutOne() throws Exception {
        PageHost host = PageHost.launch();
        // launch-param-lan-speed-url gives the URL the LAN test downloads from.
        host.send("setValue", "launch-param-lan-speed-url", download);
        host.send("sendGetCommand", "g1", "root.speed.lan");
        // Sent while the first LAN test runs; it is answered within 100 ms of the first with the
        // same lan-speed.
        host.send("sendGetCommand", "g2", "root.speed.lan");
        String first = host.waitFor("('g1'", 10000);
        assertAnswered(first, "g1");
        assertTrue(first, number(first, "lan-speed") > 0);
        assertEquals(value(first, "lan-speed"), value(host.waitFor("('g2'", 100), "lan-speed"));

        int closed;
        // Binding then closing a socket on port 0 gives a port with no listener, so connecting to
        // it is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        host.send("setValue", "launch-param-lan-speed-url", "http://127.0.0.1:" + closed + "/");
        host.send("sendGetCommand", "g3", "root.speed.lan");
        assertTrue(host.waitFor("('g3'", 10000).contains("('g3','0'"));
    }

    /** A refused transfer fails its worker, which is then not restarted for the rest of the test. */
    @Test
    public void aRefusedWanTransferIsTriedOnce() throws Exception {
        int closed;
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        String url = "http://127.0.0.1:" + closed + "/";
        // Built directly, with no page, and the same refusing URL serves both directions.
        WanSpeedTester tester = new WanSpeedTester(new String[] {url}, new String[] {url});
        SpeedTester.ResultListener listener = new SpeedTester.ResultListener() {
            public void onResult(double speedMbps, long bytes) {}
            public void onError(String message) {}
        };
        tester.start(listener, "wan-down");
        tester.start(listener, "wan-up");
        // An upload URL without a port fails its worker too.
        new WanSpeedTester(new String[] {url}, new String[] {"http://127.0.0.1/up"}).start(listener, "wan-up");
        // Gives the worker threads time to fail and log; the listener ignores both callbacks, so
        // no result is awaited.
        Thread.sleep(1000);
        // A single "About to download" line shows that the download was tried once and not
        // restarted.
        assertEquals(1, ShadowLog.getLogsForTag("SPEED").stream().filter(item -> item.msg.equals("About to download: " + url)).count());
        // The assertions expect exactly one ConnectException from the refused upload and one
        // IllegalArgumentException from the upload URL without a port.
        assertEquals(1, ShadowLog.getLogsForTag("UploadWorker2").stream().filter(item -> item.throwable instanceof ConnectException).count());
        assertEquals(1, ShadowLog.getLogsForTag("UploadWorker2").stream().filter(item -> item.throwable instanceof IllegalArgumentException).count());
    }

    /** In demo launch mode the LAN and WAN tests answer demo values, with no peer or method. */
    @Test
    public void demoLaunchModeAnswersDemoValues() throws Exception {
        // Launches through a deep link that turns on demo launch mode, and sets no peer URL or
        // method beforehand.
        PageHost host = PageHost.launch("https://fixgenius.example/app/demo/on", null, 0);
        host.send("sendGetCommand", "lan", "root.speed.lan");
        host.send("sendGetCommand", "wan", "root.speed.wan-down");
        assertEquals("341.30", value(host.waitFor("('lan'", 5000), "lan-speed"));
        String wan = host.waitFor("('wan'", 5000);
        assertEquals("100.3", value(wan, "wan-speed"));
        assertEquals("37612500", value(wan, "wan-bytes"));
    }
}
