/*
 * Checks single page bridge commands on a launched page activity. These cover the spinner,
 * dialogs, header style, background and screen-on flags, session and page storage, page queries,
 * web file reads and the error answer to malformed commands. host.send passes arguments as a
 * command and returns one answer string. host.command takes raw JSON and returns the full answer
 * array of flag, command name and result.
 */
package com.obrinor.fixgenius;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

import app.context.AppSessionStore;
import app.context.ConfigUtils;
import app.context.SessionStore;
import com.obrinor.fixgenius.activities.ActivityWebPage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PageCommandsTest {

    private static boolean flag(Activity activity, int flag) {
        // True when the given bit is set in the window's layout flags.
        return (activity.getWindow().getAttributes().flags & flag) != 0;
    }

    @Test
    public void pageFurniture() throws Exception {
        PageHost host = PageHost.launch();
        Activity page = host.top();
        View spinner = page.findViewById(R.id.spinner);

        // Arguments are number strings; "0" hides the spinner as INVISIBLE, keeping its space,
        // rather than GONE.
        host.send("showSpinner", "1", "", "1");
        assertEquals(View.VISIBLE, spinner.getVisibility());
        host.send("showSpinner", "0", "", "0");
        assertEquals(View.INVISIBLE, spinner.getVisibility());

        // Dialog text arrives URL-encoded, and each %20 is shown as a space.
        host.send("showOkDialog", "Title%20one", "All%20done");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("All done", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());

        // "0","0" turns on full screen and hides the action bar; "1","1" undoes both.
        host.send("setHeaderStyle", "0", "0");
        assertTrue(flag(page, WindowManager.LayoutParams.FLAG_FULLSCREEN));
        assertFalse(((AppCompatActivity) page).getSupportActionBar().isShowing());
        host.send("setHeaderStyle", "1", "1");
        assertFalse(flag(page, WindowManager.LayoutParams.FLAG_FULLSCREEN));
        assertTrue(((AppCompatActivity) page).getSupportActionBar().isShowing());

        View root = page.findViewById(R.id.rootView);
        host.send("setPageBackground", "#ff0000");
        // "#ff0000" gets full alpha, giving 0xffff0000.
        assertEquals(0xffff0000, ((ColorDrawable) root.getBackground()).getColor());
        // A name that is not a colour is taken as a drawable, so the background is no longer a
        // plain colour.
        host.send("setPageBackground", "ic_launcher");
        assertFalse(root.getBackground() instanceof ColorDrawable);

        host.send("setKeepScreenOn", "true");
        assertTrue(flag(page, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
        host.send("setKeepScreenOn", "false");
        assertFalse(flag(page, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON));
    }

    @Test
    public void sessionValuesAreKeptAcrossASavedInstanceState() throws Exception {
        PageHost host = PageHost.launch();
        host.send("setValue", "k", "v");
        assertEquals("v", host.send("getValue", "k"));
        host.send("setValue", "gone", "x");
        host.send("deleteValue", "gone");
        assertEquals("", host.send("getValue", "gone"));

        Bundle state = new Bundle();
        ((ActivityWebPage) host.top()).onSaveInstanceState(state);
        // A fresh, empty store replaces the singleton, so "k" can only come back from the saved
        // bundle.
        SessionStore.setInstance(new AppSessionStore(null));
        // Building the activity with the saved state restores the store's values.
        Robolectric.buildActivity(ActivityWebPage.class, host.top().getIntent()).setup(state);
        assertEquals("v", SessionStore.getInstance().getValue("k"));
    }

    @Test
    public void pageStorageOutlivesTheSession() throws Exception {
        PageHost host = PageHost.launch();
        host.send("writePage", "p", "stored");
        // A second launch still reads the page value written by the first.
        assertEquals("stored", PageHost.launch().send("readPage", "p"));
        host.send("deletePage", "p");
        assertEquals("", host.send("readPage", "p"));
    }

    @Test
    public void pageQueries() throws Exception {
        PageHost host = PageHost.launch();
        host.send("pushPages", "[\"q.html?x=1\"]");
        host.runFor(100);
        // The query is split off the page URL and answered on its own, with its leading "?".
        assertTrue(host.send("getPageUrl").endsWith("/webview/q.html"));
        assertEquals("?x=1", host.send("getPageQuery"));
        assertEquals(ConfigUtils.getBaseUrl(), host.send("getRequestHostUrl"));
        // The result is in seconds since the epoch, not milliseconds, and the zone is the third
        // argument.
        assertEquals("1765792800", host.send("convertToUTCTime", "2025-12-15 10:00", "yyyy-MM-dd HH:mm", "UTC"));
        // A string that doesn't match the pattern gives "-1".
        assertEquals("-1", host.send("convertToUTCTime", "not a date", "yyyy-MM-dd HH:mm", "UTC"));
    }

    @Test
    public void readWebFileStaysInTheWebFolder() throws Exception {
        PageHost host = PageHost.launch();
        File webDir = new File(ConfigUtils.getWebviewDir(host.top()));
        webDir.mkdirs();
        Files.write(new File(webDir, "notes.txt").toPath(), "inside".getBytes());
        // This file sits beside the web folder and can be reached only by climbing out of it.
        Files.write(new File(webDir.getParentFile(), "secret.txt").toPath(), "outside".getBytes());

        assertEquals("inside", host.send("readWebFile", "notes.txt"));
        // A leading slash still reads inside the web folder.
        assertEquals("inside", host.send("readWebFile", "/notes.txt"));
        // A path that leaves the web folder reads as empty, even though the file exists.
        assertEquals("", host.send("readWebFile", "../secret.txt"));
    }

    @Test
    public void malformedCommandsAreAnsweredWithAnError() throws Exception {
        PageHost host = PageHost.launch();
        // The answer is [flag, command name, result]; when no command name can be read, the name
        // is empty.
        assertEquals("[\"0\",\"\",\"\"]", host.command("[]"));
        assertEquals("[\"0\",\"\",\"\"]", host.command("not json"));
        assertEquals("[\"0\",\"noSuchCommand\",\"\"]", host.command("[\"noSuchCommand\"]"));
        // Extra arguments also make a known command fail.
        assertEquals("[\"0\",\"getValue\",\"\"]", host.command("[\"getValue\",\"a\",\"b\"]"));
        // A non-numeric argument where a number is expected fails showSpinner.
        assertEquals("[\"0\",\"showSpinner\",\"\"]", host.command("[\"showSpinner\",\"1\",\"half\",\"1\"]"));
        // The host still answers normally after these failures.
        assertEquals("1", host.send("setValue", "k", "v"));
    }

    @Test
    public void filePagesReadNoOtherOrigin() throws Exception {
        // Pages loaded from files may not read other origins.
        assertFalse(PageHost.launch().webView().getSettings().getAllowUniversalAccessFromFileURLs());
    }
}
