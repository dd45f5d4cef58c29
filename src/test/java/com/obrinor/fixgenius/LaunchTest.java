/*
 * Tests the launch flow: the accept page on first run, the splash page after acceptance, and deep
 * links. A link is either opened directly or passed as an install referrer with a timestamp in
 * seconds. PageHost.launch(link, referrer, time) starts the page activity. Acceptance and settings
 * persist in app storage across launches within a test, so later launches see what earlier ones
 * saved. Results are read back through bridge getValue and getPageUrl calls, or straight from
 * shared preferences and files.
 */
package com.obrinor.fixgenius;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import activity.FileUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    private final Context app = RuntimeEnvironment.getApplication();

    private String pendingAnalytics() throws Exception {
        File pending = new File(app.getFilesDir(), "app-analytics/pending.txt");
        // A missing file reads as empty, so a run that recorded nothing fails the contains check
        // instead of throwing.
        return pending.exists() ? new String(Files.readAllBytes(pending.toPath()), StandardCharsets.UTF_8) : "";
    }

    @Test
    public void firstRunShowsTheAcceptPageThenTheSplashPageAndRecordsTheLaunch() throws Exception {
        PageHost host = PageHost.launch();
        assertTrue(host.send("getPageUrl").contains("/webview/useraccept.html"));
        host.send("setValue", "app-analytics-enabled", "true");
        // Analytics is switched on before acceptance so that the launch gets recorded.
        host.send("setValue", "app-analytics-send-url", "http://127.0.0.1:9/analytics");

        host.send("onUserAcceptClick", "1");
        host.runFor(300);

        // Only one activity remains after moving from the accept page to splash.
        assertEquals(1, host.activities().size());
        assertTrue(host.send("getPageUrl").contains("/webview/splash.html"));
        // The launch event is still in the pending file after this run.
        assertTrue(pendingAnalytics().contains("app-launch"));
    }

    @Test
    public void thePageBundleUnzipsFilesWhoseFolderHasNoEntry() throws Exception {
        ByteArrayOutputStream zip = new ByteArrayOutputStream();
        try (ZipOutputStream out = new ZipOutputStream(zip)) {
            // Only a file entry is written, with no entries for its folders, so unzip has to
            // create webview/pages itself.
            out.putNextEntry(new ZipEntry("webview/pages/a.html"));
            out.write("<p>a</p>".getBytes(StandardCharsets.UTF_8));
        }
        File dir = new File(app.getCacheDir(), "bundle");
        assertTrue(FileUtils.unzip(new ByteArrayInputStream(zip.toByteArray()), dir.getPath()));
        assertTrue(new File(dir, "webview/pages/a.html").isFile());
    }

    @Test
    public void aRefusalKeepsTheAcceptPage() throws Exception {
        PageHost host = PageHost.launch();
        host.send("onUserAcceptClick", "0");
        host.runFor(300);
        assertTrue(host.send("getPageUrl").contains("/webview/useraccept.html"));
    }

    @Test
    public void anAcceptedUserGoesStraightToTheSplashPage() throws Exception {
        PageHost host = PageHost.launch();
        host.send("onUserAcceptClick", "1");
        // Relaunching with no link goes straight to splash because the acceptance was kept.
        host.relaunch(null);
        assertEquals(1, host.activities().size());
        assertTrue(host.send("getPageUrl").contains("/webview/splash.html"));
    }

    @Test
    public void theInstallReferrerIsProcessedAsADeepLinkAfterAcceptance() throws Exception {
        String link = URLEncoder.encode("https://fixgenius.example/app/p/1234", "UTF-8");
        // The referrer time is now, in seconds, so it is within the accepted age; the link is
        // URL-encoded, as a referrer carries it.
        PageHost host = PageHost.launch(null, link, System.currentTimeMillis() / 1000);
        host.send("onUserAcceptClick", "1");
        host.runFor(300);
        // The pairing token from p/1234 is set once the user has accepted.
        assertEquals("1234", host.send("getValue", "pairing-token"));
        assertTrue(host.send("getPageUrl").contains("/webview/splash.html"));
    }

    @Test
    public void aReferrerDemoOrLanguageLinkAppliesToTheSplashPage() throws Exception {
        String base = "https://fixgenius.example/app/";
        PageHost host = PageHost.launch(null, URLEncoder.encode(base + "demo/on", "UTF-8"), System.currentTimeMillis() / 1000);
        host.send("onUserAcceptClick", "1");
        host.runFor(300);
        assertEquals("demo", host.send("getValue", "launch-mode"));

        // Clearing usersettings makes the second launch start without the settings the first one
        // saved.
        app.getSharedPreferences("usersettings", 0).edit().clear().commit();
        host = PageHost.launch(null, URLEncoder.encode(base + "lang/fr", "UTF-8"), System.currentTimeMillis() / 1000);
        host.send("onUserAcceptClick", "1");
        host.runFor(300);
        // Page URL and query are joined because the lang parameter may sit in either.
        assertTrue((host.send("getPageUrl") + host.send("getPageQuery")).contains("/webview/splash.html"));
        assertTrue((host.send("getPageUrl") + host.send("getPageQuery")).endsWith("lang=fr"));
    }

    @Test
    public void aReferrerOlderThanTenMinutesIsIgnored() throws Exception {
        String link = URLEncoder.encode("https://fixgenius.example/app/p/1234", "UTF-8");
        // 601 seconds is one past ten minutes (600 s), so the referrer is dropped and no pairing
        // token is set.
        PageHost host = PageHost.launch(null, link, System.currentTimeMillis() / 1000 - 601);
        host.send("onUserAcceptClick", "1");
        host.runFor(300);
        assertEquals("", host.send("getValue", "pairing-token"));
        assertTrue(host.send("getPageUrl").contains("/webview/splash.html"));
    }

    @Test
    public void deepLinkActions() throws Exception {
        String base = "https://fixgenius.example/app/";
        // Each link is opened directly, with no referrer, and each action writes one session value
        // or page parameter.
        assertEquals("demo", PageHost.launch(base + "demo/on", null, 0).send("getValue", "launch-mode"));
        assertEquals("", PageHost.launch(base + "demo/off", null, 0).send("getValue", "launch-mode"));
        assertEquals("42", PageHost.launch(base + "p/42", null, 0).send("getValue", "pairing-token"));
        assertEquals("true", PageHost.launch(base + "sim-st", null, 0).send("getValue", "simulate-self-test"));
        assertTrue(PageHost.launch(base + "lang/fr", null, 0).send("getPageUrl").endsWith("lang=fr"));
        // lang with no value still adds the parameter, left empty.
        assertTrue(PageHost.launch(base + "lang", null, 0).send("getPageUrl").endsWith("lang="));
        // Only the @-prefixed query parameter becomes a launch-param- value.
        assertEquals("eu", PageHost.launch(base + "sim-st?@region=eu&plain=x", null, 0).send("getValue", "launch-param-region"));

        PageHost.launch(base + "test-env-on", null, 0);
        // Each default is the opposite of the expected value, so the assertion proves the
        // preference was written.
        assertTrue(app.getSharedPreferences("usersettings", 0).getBoolean("test-env-enabled", false));
        PageHost.launch(base + "test-env-off", null, 0);
        assertFalse(app.getSharedPreferences("usersettings", 0).getBoolean("test-env-enabled", true));
    }

    @Test
    public void aDemoLinkWithoutItsValueChangesNothing() throws Exception {
        PageHost.launch("https://fixgenius.example/app/demo/on", null, 0);
        // An extra path segment after demo/on is not acted on, and launch-mode keeps "demo" from
        // the first launch.
        assertEquals("demo", PageHost.launch("https://fixgenius.example/app/demo/on/extra", null, 0).send("getValue", "launch-mode"));
    }
}
