/*
 * Robolectric tests that drive AnalyticsDispatchQueue against a local WebStub server and count the
 * requests it receives. Each test points the send URL at a server path chosen for its case, queues
 * screen events, then advances the main looper's virtual clock with run and checks how many
 * requests have arrived. One attempt shows up as two requests, the server-time fetch and the post.
 */
package app.analytics;

import android.app.Application;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

import app.context.SessionStore;
import stubs.WebStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The rules of the analytics queue: when it sends, retries and stops. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsDispatchQueueTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SessionStore store = SessionStore.getInstance();
    private WebStub server;

    @Before
    public void startServer() throws Exception {
        server = new WebStub(0);
        store.putValue("time-now-url", server.url() + "/time");
        store.setActive(true);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void sendsOnlyWhenAnalyticsAreEnabledAndTheSessionIsAuthorised() throws Exception {
        // Disabled analytics must not even bind the hub; enabled, one recordEvent leaves exactly
        // one bound connection.
        store.putValue("app-analytics-enabled", "false");
        new AnalyticsHubConnection(app).recordEvent(new AnalyticsEvent());
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
        store.putValue("app-analytics-enabled", "true");
        new AnalyticsHubConnection(app).recordEvent(new AnalyticsEvent());
        assertEquals(1, shadowOf(app).getBoundServiceConnections().size());

        AnalyticsDispatchQueue queue = queue("/analytics");
        // Events queued while the session is not active are dropped, not held: the later post
        // carries only "after".
        store.setActive(false);
        queue.queueEvents(events("before"));
        assertEquals(0, run(20000, 0));
        store.setActive(true);
        queue.queueEvents(events("after"));
        // The time fetch and the post; index 1 of the received list is the post.
        assertEquals(2, run(20000, 2));
        String post = server.received().get(1);
        assertTrue(post.contains("\"eventSubType\":\"after\""));
        assertFalse(post.contains("\"eventSubType\":\"before\""));
    }

    @Test
    public void retriesAfterAnErrorAndStopsAfterThree() throws Exception {
        // Three attempts of two requests each (2, 4, 6), then the queue stops for good, even for
        // newly queued events.
        AnalyticsDispatchQueue queue = queue("/status/500");
        queue.queueEvents(events("home"));
        // Each attempt fetches the server time again, then posts
        assertEquals(2, run(20000, 2));
        assertEquals(4, run(30000, 4));
        assertEquals(6, run(30000, 6));
        assertEquals(6, run(30000, 6));
        queue.queueEvents(events("later"));
        assertEquals(6, run(20000, 6));
    }

    @Test
    public void stopsForGoodOn400And404() throws Exception {
        int sent = 0;
        for (String status : new String[] {"400", "404"}) {
            AnalyticsDispatchQueue queue = queue("/status/" + status);
            queue.queueEvents(events("home"));
            // The server is shared by both statuses, so the expected count keeps growing: 2 after
            // 400, 4 after 404.
            sent += 2;
            assertEquals(sent, run(20000, sent));
            assertEquals(sent, run(30000, sent));
            queue.queueEvents(events("later"));
            assertEquals(sent, run(20000, sent));
        }
    }

    private AnalyticsDispatchQueue queue(String path) {
        store.putValue("app-analytics-send-url", server.url() + path);
        // One directory per path, so queues for different paths never share one; "/status/500"
        // gives analytics-status-500.
        File dir = new File(app.getFilesDir(), "analytics" + path.replace('/', '-'));
        dir.mkdirs();
        return new AnalyticsDispatchQueue(dir);
    }

    private static ArrayList events(String screen) {
        ArrayList events = new ArrayList();
        events.add(AnalyticsEvent.createScreenEvent(screen));
        return events;
    }

    /** Advances the main looper's clock, then runs it until the server has that many requests. */
    private int run(long advanceMs, int requests) throws InterruptedException {
        // idleFor runs the main-looper tasks that fall due in the advanced time; replies come on
        // other threads, hence the real-time polling after it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(advanceMs));
        long end = System.currentTimeMillis() + 3000;
        while (server.received().size() < requests && System.currentTimeMillis() < end) pump();
        // Thirty more pumps, about 300 ms, let any request beyond the expected count arrive and
        // fail the assertion.
        for (int i = 0; i < 30; i++) pump();
        return server.received().size();
    }

    private static void pump() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        // The sleep lets server and worker threads progress between looper passes.
        Thread.sleep(10);
    }
}
