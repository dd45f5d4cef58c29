/*
 * Tests the app's remote-session command nodes, playing the page through PageHost. get and set
 * send sendGetCommand and sendSetCommand under an id the test picks, and the answer comes later as
 * a logged BRIDGE call ending in CommandResponse that carries that id. Relayed nodes are checked
 * from both sides: a request arrives as the answer to a waiting relay.listen, and the test replies
 * by setting relay.reply with the relayId it was handed. A null answer within a short wait is how
 * a test shows that a request was dropped, not answered.
 */
package com.obrinor.fixgenius;

import android.app.Activity;
import android.app.Dialog;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.obrinor.fixgenius.activities.ActivityWebPage;
import com.obrinor.fixgenius.activities.ActivityWebPageRemote;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The remote page, its connection and channel nodes, and the relays, from the app's start. The
 * page's part, its relay client included, is played through PageHost: a relay client reads
 * `*.relay.listen` and answers with a set of `*.relay.reply`.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteSessionTest {

    /**
     * Set by openRemotePage or launch at the start of each test; every helper uses it.
     */
    private PageHost host;

    /** The app's first page pushes the remote page, as a page does. */
    private Activity openRemotePage() throws Exception {
        host = PageHost.launch();
        host.send("pushPages", "[\"remote.html?isRemote=true\"]");
        // 300 ms lets the launch page finish and the remote page come up on top.
        host.runFor(300);
        assertTrue(host.top() instanceof ActivityWebPageRemote);
        return host.top();
    }

    /**
     * Nothing comes back here; the id is what later finds the answer through answer(id).
     */
    private void get(String id, String path) throws Exception {
        host.send("sendGetCommand", id, path);
    }

    private void set(String id, String path, String... fieldsAndValues) throws Exception {
        JSONArray fields = new JSONArray();
        // Pairs of name and value, e.g. "subChannelId", "c1" gives
        // {"action":"update","fields":[{"field":"subChannelId","value":"c1"}]}; an odd count of
        // arguments throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < fieldsAndValues.length; i += 2) {
            fields.put(new JSONObject().put("field", fieldsAndValues[i]).put("value", fieldsAndValues[i + 1]));
        }
        host.send("sendSetCommand", id, path, new JSONObject().put("action", "update").put("fields", fields).toString());
    }

    /** The relay client's reply to one relayed request. */
    private void reply(String id, String relay, String command, String relayId, String payload) throws Exception {
        set(id, relay + ".reply", "command", command, "relayId", relayId, "payload", payload);
    }

    /** The answer to a get or set, or null when none came. */
    private String answer(String id, long millis) {
        // The id must follow the parenthesis in quotes, so w1 doesn't match w10. Answers stay in
        // the log, so asking again for an id that was answered gives the same answer.
        return host.waitFor("CommandResponse('" + id + "'", millis);
    }

    private static boolean ok(String answer) {
        // Success means '1' as the second argument, e.g.
        // BRIDGE.onGetCommandResponse('g1','1',...); anything else fails. A null answer throws
        // NullPointerException, so ok is used only where some answer must come.
        return answer.matches("BRIDGE\\.on\\w+CommandResponse\\('[^']*','1'.*");
    }

    /** The field values of a leaf's answer, by field id. */
    private static JSONObject fields(String answer) throws Exception {
        // Reads the text from the first '[ to the last ]' as a JSON array and maps fieldid to
        // fieldvalue in its first element's fields, e.g.
        // [{"fields":[{"fieldid":"speed","fieldvalue":"95.5"}]}] gives {"speed":"95.5"}; a missing
        // fieldvalue becomes "".
        String value = answer.substring(answer.indexOf("'[") + 1, answer.lastIndexOf("]'") + 1);
        JSONObject byId = new JSONObject();
        JSONArray fields = new JSONArray(value).getJSONObject(0).getJSONArray("fields");
        for (int i = 0; i < fields.length(); i++) {
            byId.put(fields.getJSONObject(i).getString("fieldid"), fields.getJSONObject(i).optString("fieldvalue"));
        }
        return byId;
    }

    private static AlertDialog dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // null when no dialog shows, so a test can assert that a dialog has closed.
        return (dialog != null && dialog.isShowing()) ? (AlertDialog) dialog : null;
    }

    // ---------------------------------------------------------------------------------------------
    // The remote page
    // ---------------------------------------------------------------------------------------------

    @Test
    public void disconnectRemoteEndsTheSessionAndTheRelayReplyClosesThePage() throws Exception {
        openRemotePage();
        host.send("remoteConnected");
        assertEquals("YES", host.send("getValue", "remote-connected"));
        get("w1", "root.connection.watchdisconnect");
        set("cw", "root.channel.watch", "subChannelId", "c1");
        get("l1", "root.connection.relay.listen");
        // While connected, the disconnect watch stays unanswered.
        assertNull(answer("w1", 300));

        host.send("disconnectRemote");
        assertEquals("NO", host.send("getValue", "remote-connected"));
        // Disconnecting answers the waiting watches, and the relay listener gets a request with an
        // empty relayId.
        assertTrue(ok(answer("w1", 2000)));
        assertTrue(ok(answer("cw", 2000)));
        JSONObject request = fields(answer("l1", 2000));
        assertEquals("", request.getString("relayId"));

        // The reply uses that empty relayId; once it is accepted the remote page closes and no
        // activity is left.
        reply("r1", "root.connection.relay", request.getString("command"), "", "{}");
        assertTrue(ok(answer("r1", 2000)));
        host.runFor(500);
        assertTrue(host.activities().isEmpty());
    }

    @Test
    public void backAndUpWhileConnectedAskToConfirmTheDisconnect() throws Exception {
        Activity page = openRemotePage();
        host.send("remoteConnected");

        // Back while connected opens the confirm dialog; the negative button keeps the page open
        // and connected.
        host.back();
        assertNotNull(host.waitFor("dialog 'Do you want to end the remote session?'", 300));
        host.dialog(false);
        host.runFor(300);
        assertNull(dialog());
        assertFalse(page.isFinishing());
        assertEquals("YES", host.send("getValue", "remote-connected"));

        // Up opens the same dialog; confirming disconnects, and no close event is logged.
        host.up();
        host.runFor(100);
        host.dialog(true);
        host.runFor(300);
        assertEquals("NO", host.send("getValue", "remote-connected"));
        assertNull(host.waitFor("doPageEvent('close')", 10));
    }

    @Test
    public void backAndUpWhileConnectedUnloadATaskFragment() throws Exception {
        ActivityWebPage page = (ActivityWebPage) openRemotePage();
        host.send("remoteConnected");

        // With a task fragment loaded, back and up only remove it: back sends the page a back
        // event and no confirm dialog opens.
        page.loadTaskFragment(new Fragment(), "task");
        page.onBackPressed();
        host.runFor(200);
        assertFalse(page.hasTaskFragment());
        assertNotNull(host.waitFor("doPageEvent('back')", 500));

        page.loadTaskFragment(new Fragment(), "task");
        shadowOf(page).clickMenuItem(android.R.id.home);
        host.runFor(200);
        assertFalse(page.hasTaskFragment());
        assertTrue(page.getSupportFragmentManager().getFragments().isEmpty());
        assertNull(dialog());
    }

    @Test
    public void closeSubChannelAnswersItsWatchAndTellsTheRelay() throws Exception {
        openRemotePage();
        set("cw", "root.channel.watch", "subChannelId", "c7");
        get("l1", "root.channel.relay.listen");

        // Closing the subchannel answers its watch and sends the relay a close request naming the
        // subchannel.
        host.send("closeSubChannel", "c7");
        assertTrue(ok(answer("cw", 2000)));
        JSONObject request = fields(answer("l1", 2000));
        assertEquals("close", request.getString("command"));
        assertEquals("c7", new JSONObject(request.getString("payload")).getString("subChannelId"));
    }

    @Test
    public void leavingThePageWhenNotConnectedClosesIt() throws Exception {
        Activity page = openRemotePage();
        // Not connected, back closes the remote page directly, without a confirm dialog and
        // without a close event.
        page.onBackPressed();
        host.runFor(200);
        assertTrue(host.activities().isEmpty());
        assertNull(host.waitFor("doPageEvent('close')", 10));
    }

    @Test
    public void aRemotePageCoveredByAnotherStaysOnlyWhileConnected() throws Exception {
        Activity remote = openRemotePage();
        host.send("remoteConnected");
        // While connected, the remote page stays below x. After a disconnect, the next push
        // removes it.
        host.send("pushPages", "[\"x.html\"]");
        host.runFor(300);
        assertTrue(host.activities().contains(remote));

        host.send("popPage");
        host.runFor(300);
        assertEquals(remote, host.top());
        host.send("disconnectRemote");
        host.send("pushPages", "[\"y.html\"]");
        host.runFor(300);
        assertFalse(host.activities().contains(remote));
    }

    @Test
    public void aConnectedRemotePageThatClosesUnbindsTheMonitor() throws Exception {
        Activity page = openRemotePage();
        host.send("remoteConnected");
        host.send("popPage");
        host.runFor(300);
        assertTrue(page.isDestroyed());
        // The page itself is the ServiceConnection it bound the monitor with, so its unbind shows
        // up among the application's unbound connections.
        assertTrue(shadowOf(org.robolectric.RuntimeEnvironment.getApplication()).getUnboundServiceConnections().contains(page));
    }

    // ---------------------------------------------------------------------------------------------
    // Connection nodes
    // ---------------------------------------------------------------------------------------------

    @Test
    public void startDisconnectIsRelayedToThePageAndItsReplyClosesThePage() throws Exception {
        openRemotePage();
        host.send("remoteConnected");
        get("w1", "root.connection.watchdisconnect");
        get("l1", "root.connection.relay.listen");

        get("sd", "root.connection.startdisconnect");
        // startdisconnect is answered at once, while the close itself waits for the relay's reply.
        assertTrue(ok(answer("sd", 2000)));
        JSONObject request = fields(answer("l1", 2000));
        reply("r1", "root.connection.relay", request.getString("command"), request.getString("relayId"), "{}");
        assertTrue(ok(answer("r1", 2000)));
        host.runFor(500);
        assertTrue(host.activities().isEmpty());
        // The watch waiting when the disconnect started is dropped, not answered.
        assertNull(answer("w1", 10));
    }

    @Test
    public void watchAppRunStateReportsForegroundThenBackgroundWithTheDialogAsReason() throws Exception {
        openRemotePage();
        host.send("remoteConnected");
        get("f1", "root.connection.watchapprunstate");
        // The first watch is answered with the foreground state and no reason.
        JSONObject state = fields(answer("f1", 3000));
        assertEquals("foreground", state.getString("appRunState"));
        assertEquals("", state.getString("appRunReason"));

        get("f2", "root.connection.watchapprunstate");
        // The confirm dialog's window takes the focus from the page's window.
        host.back();
        // The host takes the focus from the page once it sees the confirm dialog, and the reason
        // names that dialog.
        state = fields(answer("f2", 3000));
        assertEquals("background", state.getString("appRunState"));
        assertEquals("android.confirm.disconnect", state.getString("appRunReason"));
    }

    @Test
    public void theReasonIsAnEventOfTheLastSecondBeforeTheFocusWentAway() throws Exception {
        Activity page = openRemotePage();
        get("f1", "root.connection.watchapprunstate");
        assertNotNull(answer("f1", 3000));

        get("f2", "root.connection.watchapprunstate");
        get("p1", "root.permissions.request-camera");
        // The permission prompt takes the focus, and gives it back when it closes.
        assertEquals("android.permission.camera", fields(answer("f2", 3000)).getString("appRunReason"));
        // Denying clears the prompt, so the next step gives the focus back and f3 reports the
        // foreground.
        host.answerPrompt(false);
        get("f3", "root.connection.watchapprunstate");
        assertEquals("foreground", fields(answer("f3", 3000)).getString("appRunState"));

        // A second later the user leaves the app.
        get("f4", "root.connection.watchapprunstate");
        // More than a second passes, so the prompt no longer counts as the reason for the next
        // focus loss.
        host.runFor(1100);
        // Called on the page directly, since the host sends no focus change for leaving the app.
        page.onWindowFocusChanged(false);
        JSONObject state = fields(answer("f4", 3000));
        assertEquals("background", state.getString("appRunState"));
        assertEquals("", state.getString("appRunReason"));
    }

    // ---------------------------------------------------------------------------------------------
    // Channel nodes
    // ---------------------------------------------------------------------------------------------

    @Test
    public void channelOpenIsRelayedAndAnsweredWithThePageReply() throws Exception {
        openRemotePage();
        get("l1", "root.channel.relay.listen");
        set("o1", "root.channel.open", "subChannelId", "c2");
        // The relayId is the requester's own id, o1, and the payload carries the requested
        // subchannel.
        JSONObject request = fields(answer("l1", 2000));
        assertEquals("open", request.getString("command"));
        assertEquals("o1", request.getString("relayId"));
        assertEquals("c2", new JSONObject(request.getString("payload")).getString("subChannelId"));

        reply("r1", "root.channel.relay", "open", "o1", "{\"subChannelId\":\"c2\"}");
        assertTrue(ok(answer("r1", 2000)));
        // The reply payload's fields become the answer to o1.
        assertEquals("c2", fields(answer("o1", 2000)).getString("subChannelId"));
    }

    @Test
    public void channelCloseDropsTheWatchAndTellsTheRelay() throws Exception {
        openRemotePage();
        set("cw", "root.channel.watch", "subChannelId", "c3");
        get("l1", "root.channel.relay.listen");

        set("cc", "root.channel.close", "subChannelId", "c3");
        // The close is answered at once, and its request is handed to the relay.
        assertTrue(ok(answer("cc", 2000)));
        JSONObject request = fields(answer("l1", 2000));
        assertEquals("close", request.getString("command"));
        reply("r1", "root.channel.relay", "close", request.getString("relayId"), "{}");
        assertTrue(ok(answer("r1", 2000)));

        host.send("closeSubChannel", "c3");
        // The watch on c3 was dropped by the close, so a later closeSubChannel finds nothing to
        // answer.
        assertNull(answer("cw", 300));
    }

    @Test
    public void aChannelRequestWithoutItsIdIsRefused() throws Exception {
        openRemotePage();
        set("o1", "root.channel.open", "other", "c4");
        // A field other than subChannelId leaves the request without its id, so it fails.
        assertFalse(ok(answer("o1", 2000)));
    }

    // ---------------------------------------------------------------------------------------------
    // Relays
    // ---------------------------------------------------------------------------------------------

    @Test
    public void relayTestSpeedRequestsWaitForTheRelayAndGetItsReply() throws Exception {
        host = PageHost.launch();
        get("g1", "root.relaytest.speed");
        get("g2", "root.relaytest.speed");
        get("l1", "root.relaytest.relay.listen");
        // Requests wait in order: the first listen gets g1 and the next gets g2.
        JSONObject request = fields(answer("l1", 2000));
        assertEquals("speed", request.getString("command"));
        assertEquals("g1", request.getString("relayId"));
        get("l2", "root.relaytest.relay.listen");
        assertEquals("g2", fields(answer("l2", 2000)).getString("relayId"));

        reply("r1", "root.relaytest.relay", "speed", "g1", "{\"speed\":\"95.5\",\"bytes\":\"120000\"}");
        assertTrue(ok(answer("r1", 2000)));
        // The reply payload's fields become the answer to g1.
        JSONObject speed = fields(answer("g1", 2000));
        assertEquals("95.5", speed.getString("speed"));
        assertEquals("120000", speed.getString("bytes"));
    }

    @Test
    public void aReplyWithAMissingFieldOrAnUnknownRelayIdGetsItsErrorAnswer() throws Exception {
        host = PageHost.launch();
        get("g1", "root.relaytest.speed");
        get("l1", "root.relaytest.relay.listen");
        assertNotNull(answer("l1", 2000));

        set("r1", "root.relaytest.relay.reply", "command", "speed", "relayId", "g1");
        // A reply without a payload, one for an unknown relayId and one with a payload that isn't
        // JSON are each refused, and g1 keeps waiting.
        assertFalse(ok(answer("r1", 2000)));
        reply("r2", "root.relaytest.relay", "speed", "g9", "{\"speed\":\"1\",\"bytes\":\"2\"}");
        assertFalse(ok(answer("r2", 2000)));
        reply("r3", "root.relaytest.relay", "speed", "g1", "not json");
        assertFalse(ok(answer("r3", 2000)));
        assertNull(answer("g1", 10));

        // The payload lacks a field the request asked for: the requester gets a failure.
        reply("r4", "root.relaytest.relay", "speed", "g1", "{\"speed\":\"1\"}");
        // A payload without bytes is accepted as a reply, but g1 gets a failure; a later reply for
        // g1 is refused, since g1 is no longer waiting.
        assertTrue(ok(answer("r4", 2000)));
        assertFalse(ok(answer("g1", 2000)));
        reply("r5", "root.relaytest.relay", "speed", "g1", "{\"speed\":\"1\",\"bytes\":\"2\"}");
        assertFalse(ok(answer("r5", 2000)));
    }

    @Test
    public void closeAllIsAnsweredByThePage() throws Exception {
        host = PageHost.launch();
        get("l1", "root.common.relay.listen");
        get("g1", "root.common.close-all");
        JSONObject request = fields(answer("l1", 2000));
        // For close-all, the relayed command is the node's full path, not a short name.
        assertEquals("root.common.close-all", request.getString("command"));
        reply("r1", "root.common.relay", request.getString("command"), "g1", "{\"close-all-response\":\"closed\"}");
        assertEquals("closed", fields(answer("g1", 2000)).getString("close-all-response"));
    }

    @Test
    public void cameraShootIsAnsweredWithThePhotoThePageReturns() throws Exception {
        host = PageHost.launch();
        get("g1", "root.camera.shoot");
        get("g2", "root.camera.shoot");
        get("l1", "root.camera.relay.listen");
        assertEquals("shoot", fields(answer("l1", 2000)).getString("command"));
        reply("r1", "root.camera.relay", "shoot", "g1", "{\"data\":\"/9j/4AAQ\",\"error\":\"\"}");
        // The data field of the reply becomes the answer to g1.
        assertEquals("/9j/4AAQ", fields(answer("g1", 2000)).getString("data"));

        // A reply without photo data answers false.
        get("l2", "root.camera.relay.listen");
        assertNotNull(answer("l2", 2000));
        // A reply with an error and no data fails g2.
        reply("r2", "root.camera.relay", "shoot", "g2", "{\"error\":\"cancelled\"}");
        assertFalse(ok(answer("g2", 2000)));
    }

    @Test
    public void shareImageKeepsTheImageForThePageAndIsAnsweredByTheRelay() throws Exception {
        host = PageHost.launch();
        get("l1", "root.share.relay.listen");
        set("s1", "root.share.image", "data", "iVBORw0KGgo");
        // The image is stored for the page at once, before the relay replies.
        assertEquals("iVBORw0KGgo", host.send("getValue", "shared-image"));
        JSONObject request = fields(answer("l1", 2000));
        assertEquals("image", request.getString("command"));
        assertEquals("s1", request.getString("relayId"));
        reply("r1", "root.share.relay", "image", "s1", "{}");
        // s1 is answered only after the relay replies, with s1 as the relayId.
        assertTrue(ok(answer("s1", 2000)));

        set("s2", "root.share.image", "other", "x");
        // A set without a data field is refused.
        assertFalse(ok(answer("s2", 2000)));
    }
}
