/*
 * Runs the walk test from the page side, using root.walk set commands, and checks what each poll
 * is answered with. A test starts a walk with its active, idle and stop durations in seconds, then
 * polls root.walk.walk-measurement with the timestamp of the newest event it has seen. The poll is
 * answered by the next event: a speed measurement, or a BSSID change made with
 * HostNetwork.connect. Speed tests go to one SpeedPeer started for the whole class, whose URL is
 * set as launch-param-lan-speed-url. Two tests leave the page out, driving WifiWalkGenerator
 * directly or checking WalkTestHubClient's service binding.
 */
package com.obrinor.fixgenius;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.obrinor.fixgenius.services.WalkTestHubClient;
import stubs.SpeedPeer;
import walk.WalkGenerator;
import walk.WifiWalkGenerator;

import static com.obrinor.fixgenius.Fields.update;
import static com.obrinor.fixgenius.Fields.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** root.walk: the walk test through WalkTestHubClient and the bound WalkEventHub. */
@RunWith(RobolectricTestRunner.class)
public class WalkTest {

    /**
     * URL of the speed peer, built once in startPeer from the port that SpeedPeer.start(0) gives
     * back and shared by every test.
     */
    private static String peer;

    @BeforeClass
    public static void startPeer() throws Exception {
        peer = "http://127.0.0.1:" + SpeedPeer.start(0) + "/?bytes=1000000000";
    }

    /** Starts a walk, on the device's access point or, with a null BSSID, off Wi-Fi. */
    private static PageHost start(String deepLink, String bssid, String activeSeconds, String idleSeconds, String stopSeconds) throws Exception {
        PageHost host = PageHost.launch(deepLink, null, 0);
        HostNetwork.connect(bssid);
        // Set before walk-start, so the walk's first speed test already goes to the peer.
        host.send("setValue", "launch-param-lan-speed-url", peer);
        host.send("sendSetCommand", "start", "root.walk.walk-start", update("walk-active-duration", activeSeconds,
                "walk-idle-interval", idleSeconds, "walk-stop-timeout", stopSeconds));
        // Matching on "('start'" catches an answer of either kind, so a start answered '0' fails
        // here rather than leaving later waits to time out.
        assertTrue(host.waitFor("('start'", 2000).contains("('start','1'"));
        return host;
    }

    private static void measurement(PageHost host, String requestId, String timestamp) throws Exception {
        host.send("sendSetCommand", requestId, "root.walk.walk-measurement", update("walk-measurement-timestamp", timestamp));
    }

    @Test
    public void wifiWalkMeasuresSpeedAndReportsBssidChangesUntilStopped() throws Exception {
        // The 60-second stop timeout keeps the walk from stopping by itself during the test.
        PageHost host = start(null, HostNetwork.BSSID, "1", "1", "60");

        // Timestamp 0 precedes every event, so the first measurement answers this poll.
        measurement(host, "m1", "0");
        String first = host.waitFor("('m1'", 5000);
        assertNotNull(first);
        // The speed field is parsed as an integer and must be above zero, showing the peer was
        // actually reached.
        assertTrue(first, Integer.parseInt(value(first, "walk-measurement-speed")) > 0);

        // A caller that has seen the newest event waits for the next one: the move to another AP.
        measurement(host, "m2", value(first, "walk-measurement-timestamp"));
        HostNetwork.connect("02:00:00:00:00:02");
        String moved = host.waitFor("('m2'", 2000);
        assertNotNull(moved);
        // A BSSID-change event carries speed 0 and both ids, the old one being HostNetwork.BSSID
        // as connected in start.
        assertEquals("0", value(moved, "walk-measurement-speed"));
        assertEquals("02:00:00:00:00:01", value(moved, "walk-measurement-old-bssid"));
        assertEquals("02:00:00:00:00:02", value(moved, "walk-measurement-new-bssid"));

        host.send("sendSetCommand", "stop", "root.walk.walk-stop", update());
        assertTrue(host.waitFor("('stop'", 2000).contains("('stop','1'"));
        // The stopped walk keeps no event to answer with.
        measurement(host, "m3", "0");
        // Unanswered for 500 ms after the stop, because the stopped walk keeps no event this poll
        // could get.
        assertNull(host.waitFor("('m3'", 500));
    }

    /** A poll before the first event, whatever its timestamp, waits for that event; a stop answers
     * a waiting poll false even when no walk runs. */
    @Test
    public void aPollBeforeAnyEventWaitsAndAStopAnswersAWaitingPoll() throws Exception {
        PageHost host = start(null, HostNetwork.BSSID, "1", "1", "60");
        // -1 is earlier than any timestamp, yet the poll still waits for the first event instead
        // of being answered at once.
        measurement(host, "m1", "-1");
        assertTrue(host.waitFor("('m1'", 5000).contains("walk-measurement-speed"));
        host.send("sendSetCommand", "stop", "root.walk.walk-stop", update());
        // Sent after the walk is stopped, so only the second stop, stop2, can answer it. The
        // expected answer is '0'.
        measurement(host, "m2", "0");
        host.send("sendSetCommand", "stop2", "root.walk.walk-stop", update());
        assertTrue(host.waitFor("('m2'", 2000).contains("('m2','0'"));
    }

    /** With no poll the walk stops after its timeout; a poll restarts the countdown. A waiting
     * poll is answered false when the walk stops. */
    @Test
    public void theAutoStopTimerEndsTheWalk() throws Exception {
        // A null BSSID starts the walk off Wi-Fi, with a stop timeout of 3 seconds.
        PageHost host = start(null, null, "1", "1", "3");
        long started = System.currentTimeMillis();
        host.runFor(2000);
        // A timestamp beyond any event, so the poll waits; sent 2 s in, it restarts the 3 s
        // countdown to end near 5 s.
        measurement(host, "m1", "99999999999999");
        // Subtracting the time already spent puts the check 4 s after the start: past the first 3
        // s countdown but before the restarted one ends.
        host.runFor(4000 - (System.currentTimeMillis() - started));
        assertNull(host.waitFor("('m1'", 0));
        // By about 5 s the restarted countdown stops the walk, and the waiting poll is answered
        // '0'.
        assertTrue(host.waitFor("('m1'", 3000).contains("('m1','0'"));
    }

    @Test
    public void walkOpenIsStoredRelayedAndTheReplyStopsTheWalk() throws Exception {
        PageHost host = start(null, null, "1", "1", "60");
        host.runFor(300);
        // A waiting poll, used at the end to show that the walk stopped.
        measurement(host, "m1", "99999999999999");

        String[] fields = {"walk-active-duration", "5", "walk-idle-interval", "10", "walk-stop-timeout", "120"};
        host.send("sendSetCommand", "o1", "root.walk.walk-open", update(fields));
        host.send("sendSetCommand", "o2", "root.walk.walk-open", update(fields));
        // The listener is answered with the relayed request.
        host.send("sendGetCommand", "l1", "root.walk.relay.listen");
        String request = host.waitFor("('l1'", 2000);
        assertEquals("walk-open", value(request, "command"));
        assertEquals("o1", value(request, "relayId"));
        // The open's walk-stop-timeout can be read back as a stored value, 120, before any reply
        // comes.
        assertEquals("120", host.send("getValue", "walk-stop-timeout"));
        // The second open joins the first: nothing more is relayed.
        host.send("sendGetCommand", "l2", "root.walk.relay.listen");
        assertNull(host.waitFor("('l2'", 300));

        // Answering o1's relay with an empty JSON payload.
        host.send("sendSetCommand", "r1", "root.walk.relay.reply", update("command", "walk-open", "relayId", "o1", "payload", "{}"));
        for (String id : new String[] {"r1", "o1", "o2"}) {
            // The reply itself and both opens are answered '1', o2 included even though only o1
            // was relayed.
            assertTrue(id, host.waitFor("('" + id + "'", 2000).contains("('" + id + "','1'"));
        }
        // The reply stopped the running walk, so the poll sent at the start is answered '0'.
        assertTrue(host.waitFor("('m1'", 2000).contains("('m1','0'"));
    }

    @Test
    public void aHubClientClosedBeforeItConnectsIsUnbound() throws Exception {
        PageHost.launch();
        WalkTestHubClient client = new WalkTestHubClient(null);
        client.open();
        // No looper time runs between open and close, so the client is closed before any
        // connection.
        client.close();
        // The client is its own ServiceConnection, and close must still unbind it.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().contains(client));
    }

    /** A failed speed test is followed by the next one, as a result is. */
    @Test
    public void theWalkGoesOnAfterAFailedSpeedTest() throws Exception {
        PageHost host = PageHost.launch(null, null, 0);
        HostNetwork.connect(HostNetwork.BSSID);
        // A speed URL on loopback port 1. The walk runs 500 ms with it before the peer's URL
        // replaces it.
        host.send("setValue", "launch-param-lan-speed-url", "http://127.0.0.1:1/");
        host.send("sendSetCommand", "start", "root.walk.walk-start", update("walk-active-duration", "1",
                "walk-idle-interval", "1", "walk-stop-timeout", "60"));
        host.runFor(500);
        host.send("setValue", "launch-param-lan-speed-url", peer);
        measurement(host, "m1", "0");
        String next = host.waitFor("('m1'", 5000);
        assertNotNull(next);
        // A positive speed after the failed test shows that the walk scheduled the next test
        // rather than stopping.
        assertTrue(next, Integer.parseInt(value(next, "walk-measurement-speed")) > 0);
        host.send("sendSetCommand", "stop", "root.walk.walk-stop", update());
    }

    /** A stop cancels the pending speed test, so a restarted walk runs one test at a time. */
    @Test
    public void aRestartedWifiWalkMeasuresOnceAtATime() throws Exception {
        PageHost host = PageHost.launch(null, null, 0);
        HostNetwork.connect(HostNetwork.BSSID);
        host.send("setValue", "launch-param-lan-speed-url", peer);
        // Synchronized because onMeasurement may be called off the test thread.
        List<Integer> speeds = Collections.synchronizedList(new ArrayList<>());
        WalkGenerator.Callback callback = new WalkGenerator.Callback() {
            public void onMeasurement(int value) { speeds.add(value); }
            public void onBssidChange(String oldId, String newId) {}
        };
        WifiWalkGenerator generator = new WifiWalkGenerator();
        generator.start(callback, 1, 1);
        host.runFor(1500);
        // Stopped 1500 ms in, then restarted with 60 as its second value, which is meant to keep
        // the second run to one test within its 3000 ms.
        generator.stop();
        generator.start(callback, 1, 60);
        host.runFor(3000);
        generator.stop();
        // One measurement from each run, two in all; a pending test surviving the stop would add a
        // third.
        assertEquals(2, speeds.size());
    }

    /** In demo launch mode DemoWalkGenerator plays the demo measurements. */
    @Test
    public void demoWalkPlaysDemoMeasurements() throws Exception {
        // A demo deep link makes the walk use DemoWalkGenerator instead of measuring.
        PageHost host = start("https://fixgenius.example/app/demo/on", HostNetwork.BSSID, "1", "1", "60");
        measurement(host, "m1", "0");
        // The demo measurement expected first is speed 2.
        assertEquals("2", value(host.waitFor("('m1'", 3000), "walk-measurement-speed"));
    }
}
