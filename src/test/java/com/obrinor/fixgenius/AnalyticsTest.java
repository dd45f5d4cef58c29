/*
 * End-to-end Robolectric tests of analytics through a launched PageHost and a local WebStub
 * server. The first test turns analytics on through page commands, accepts, sends a remote-logger
 * event and then advances the virtual clock until the queue fetches /time and posts both the
 * launch and the logger event; it then checks the signature headers, the cleared queue files and
 * the next launch's record. The second checks that a logger disconnected before its service
 * connects still unbinds.
 */
package com.obrinor.fixgenius;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import com.obrinor.fixgenius.services.AppAnalyticsHub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.List;

import app.analytics.AnalyticsEvent;
import app.analytics.AnalyticsHubConnection;
import stubs.WebStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Launch and remote-logger events, from the app's start to the analytics server. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    private WebStub server;

    @Before
    public void startServer() throws Exception {
        server = new WebStub(0);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void launchAndLoggerEventsArePostedWithSignedHeaders() throws Exception {
        PageHost host = PageHost.launch();
        host.takeCalls();
        host.command("[\"setValue\",\"app-analytics-enabled\",\"true\"]");
        host.command("[\"setValue\",\"time-now-url\",\"" + server.url() + "/time\"]");
        host.command("[\"setValue\",\"app-analytics-send-url\",\"" + server.url() + "/analytics\"]");
        createHubAtFirstBind();

        host.command("[\"onUserAcceptClick\",\"1\"]");
        host.runFor(300);
        host.command(Commands.set("s1", "root.remoteLogger.logger-send", "eventPayload", "{\"eventType\":\"page-check\"}"));
        // Waits up to 2000 ms for the page's response to set command s1.
        assertNotNull(host.waitFor("onSetCommandResponse('s1','1'", 2000));
        host.runFor(300);
        // No request yet, although events are queued; only the 20 s advance below lets the queue
        // send.
        assertTrue(server.received().isEmpty());

        // After the settle time the queue fetches the server time, then posts the events
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        List<String> received = awaitRequests(host, 2);
        assertTrue(received.get(0).startsWith("GET /time"));
        String post = received.get(1);
        assertTrue(post.startsWith("POST /analytics"));
        // The signature and timestamp headers must be present; their values are not checked.
        assertTrue(post.contains("X-sr-auth-signature="));
        assertTrue(post.contains("X-sr-auth-timestamp="));
        assertTrue(post.contains("\"eventType\":\"app-launch\""));
        assertTrue(post.contains("\"eventType\":\"page-check\""));
        // The app takes the server's answer on its main looper, after the server has the request
        host.runFor(300);
        File dir = new File(host.getService(AppAnalyticsHub.class).getFilesDir(), "app-analytics");
        // Neither queue file may remain once the answer is handled.
        assertFalse(new File(dir, "pending.txt").exists());
        assertFalse(new File(dir, "inflight.txt").exists());

        // The next start, by a user who has accepted, records its launch in onCreate
        PageHost next = PageHost.launch();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        // Four requests in total on the shared server: the earlier two plus this start's time
        // fetch and post.
        received = awaitRequests(next, 4);
        assertTrue(received.get(3).startsWith("POST /analytics"));
        // The payload is JSON inside a JSON string, so its quotes arrive escaped; the text matched
        // is appFirstLaunch\":\"NO.
        assertTrue(received.get(3).contains("appFirstLaunch\\\":\\\"NO"));
    }

    @Test
    public void aLoggerDisconnectedBeforeItsHubConnectsUnbindsIt() throws Exception {
        PageHost host = PageHost.launch();
        host.command("[\"setValue\",\"app-analytics-enabled\",\"true\"]");
        Application app = RuntimeEnvironment.getApplication();
        AnalyticsHubConnection logger = new AnalyticsHubConnection(app);
        // recordEvent starts the bind; disconnect runs before the host lets the connection
        // complete.
        logger.recordEvent(AnalyticsEvent.createScreenEvent("splash"));
        logger.disconnect();
        host.runFor(300);
        // The logger itself is the ServiceConnection, so it must appear among the unbound
        // connections.
        assertTrue(shadowOf(app).getUnboundServiceConnections().contains(logger));
    }

    // Android creates a bound service at its first bind. PageHost creates the hub at launch, before
    // the page has set the values its queue reads, so the host creates it again as that bind would.
    private static void createHubAtFirstBind() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, AppAnalyticsHub.class);
        AppAnalyticsHub hub = Robolectric.buildService(AppAnalyticsHub.class, intent).create().get();
        // Later binds for this intent get this hub's binder instead of the one created at launch.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, new ComponentName(app, AppAnalyticsHub.class), hub.onBind(intent));
    }

    private List<String> awaitRequests(PageHost host, int count) {
        // At most 100 steps of 50 ms host time, then the count must match exactly; the list serves
        // as the failure message.
        for (int i = 0; i < 100 && server.received().size() < count; i++) host.runFor(50);
        List<String> received = server.received();
        assertEquals(received.toString(), count, received.size());
        return received;
    }
}
