/*
 * Checks how pushed and popped pages and the back and up keys reshape the activity stack, playing
 * the pages through PageHost. Each test launches the app and sends pushPages with page URLs whose
 * query options pick the activity class, title, screen and stack rules. It then lets the looper
 * run and checks the stack or the logged BRIDGE calls.
 */
package com.obrinor.fixgenius;

import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.obrinor.fixgenius.activities.ActivityWebPage;
import com.obrinor.fixgenius.activities.ActivityWebPageHome;
import com.obrinor.fixgenius.activities.ActivityWebPageRemote;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PageStackTest {

    /**
     * The answer must be exactly ["1","pushPages",""], and the pages travel as one JSON string,
     * e.g. ["home.html?isHome=true"]. The 100 ms after it let the new activities come up.
     */
    private static PageHost pushed(String... pages) throws Exception {
        PageHost host = PageHost.launch();
        assertEquals("[\"1\",\"pushPages\",\"\"]", host.command(new org.json.JSONArray()
                .put("pushPages").put(new org.json.JSONArray(pages).toString()).toString()));
        host.runFor(100);
        return host;
    }

    @Test
    public void theResumedPageIsInTheForeground() throws Exception {
        // No push is needed here: the launch page as the host sets it up is enough for the
        // foreground check.
        PageHost.launch();
        assertTrue(app.context.ActivityProvider.getInstance().isInForeground());
    }

    @Test
    public void theHomePageReplacesALaunchPageThatFinishesOnPushAndStartsTheMonitor() throws Exception {
        // The launch page finishes when a page is pushed, so the home page is left alone. The
        // monitor appears in the log under its short class name, as follow records app service
        // starts.
        PageHost host = pushed("home.html?isHome=true");
        assertEquals(1, host.activities().size());
        assertSame(ActivityWebPageHome.class, host.top().getClass());
        assertNotNull(host.waitFor("startService .services.ServiceMonitor", 1000));
    }

    @Test
    public void pageOptionsPickTheActivityTitleAndScreen() throws Exception {
        PageHost host = pushed("home.html?isHome=true");
        // Each push adds one page, and the options in its query pick the outcome: a title for the
        // action bar, full screen for the window, and a remote page's own class.
        host.send("pushPages", "[\"a.html?title=Hello\"]");
        host.runFor(100);
        assertSame(ActivityWebPage.class, host.top().getClass());
        assertEquals("Hello", ((AppCompatActivity) host.top()).getSupportActionBar().getTitle());

        host.send("pushPages", "[\"b.html?fullScreen=true\"]");
        host.runFor(100);
        assertTrue((host.top().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);

        host.send("pushPages", "[\"r.html?isRemote=true\"]");
        host.runFor(100);
        assertSame(ActivityWebPageRemote.class, host.top().getClass());
    }

    @Test
    public void aPageBeforeTheLastThatFinishesOnPushIsSkipped() throws Exception {
        PageHost host = pushed("home.html?isHome=true");
        // x finishes on push and comes before y, so the stack holds only the home page and y.
        host.send("pushPages", "[\"x.html?finishOnPush=true\",\"y.html\"]");
        host.runFor(100);
        assertEquals(2, host.activities().size());
        assertTrue(host.send("getPageUrl").endsWith("/y.html"));
    }

    @Test
    public void aHomePageBeforeTheLastClearsToTheHomePage() throws Exception {
        PageHost host = pushed("home.html?isHome=true", "a.html");
        // home2 is a home page followed by z, so a is cleared away and the stack ends as a home
        // page below z.
        host.send("pushPages", "[\"home2.html?isHome=true\",\"z.html\"]");
        host.runFor(100);
        assertEquals(2, host.activities().size());
        assertSame(ActivityWebPageHome.class, host.activities().get(0).getClass());
        assertTrue(host.send("getPageUrl").endsWith("/z.html"));
    }

    @Test
    public void popPageClosesThePageAndTheOneBelowHearsBack() throws Exception {
        PageHost host = pushed("home.html?isHome=true", "a.html");
        // Empties the log, so the check below sees only what popPage caused: the closed page's
        // close event and the home page's back event.
        host.takeCalls();
        host.send("popPage");
        host.runFor(100);
        assertSame(ActivityWebPageHome.class, host.top().getClass());
        assertTrue(host.takeCalls().containsAll(java.util.List.of("BRIDGE.doPageEvent('close')", "BRIDGE.doPageEvent('back')")));
    }

    @Test
    public void popToHomeAndToRemoteClearThePagesAbove() throws Exception {
        PageHost host = pushed("home.html?isHome=true", "r.html?isRemote=true");
        // Connecting the remote page keeps it on the stack while others cover it, so home, remote,
        // a and b make four.
        host.send("remoteConnected");
        host.send("pushPages", "[\"a.html\",\"b.html\"]");
        host.runFor(100);
        assertEquals(4, host.activities().size());

        // Clears a and b and leaves the remote page on top of home.
        host.send("popToRemotePage");
        host.runFor(100);
        assertEquals(2, host.activities().size());
        assertSame(ActivityWebPageRemote.class, host.top().getClass());

        host.send("pushPages", "[\"c.html\"]");
        host.runFor(100);
        // Clears both the pushed c and the remote page, leaving only the home page.
        host.send("popToHomePage");
        host.runFor(100);
        assertEquals(1, host.activities().size());
        assertSame(ActivityWebPageHome.class, host.top().getClass());
    }

    @Test
    public void backAndUpCloseThePage() throws Exception {
        PageHost host = pushed("home.html?isHome=true", "a.html", "b.html");
        host.takeCalls();
        // Back closes b and up closes a, each leaving one page fewer and logging the closed page's
        // close event.
        host.top().onBackPressed();
        host.runFor(100);
        assertEquals(2, host.activities().size());
        assertTrue(host.takeCalls().contains("BRIDGE.doPageEvent('close')"));

        host.top().onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        host.runFor(100);
        assertEquals(1, host.activities().size());
        assertTrue(host.takeCalls().contains("BRIDGE.doPageEvent('close')"));
    }
}
