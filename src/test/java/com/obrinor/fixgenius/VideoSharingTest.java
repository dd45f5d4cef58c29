/*
 * Drives the page's root.videoSharing nodes from a launched PageHost using JSON command arrays,
 * and checks three things after each step: the fragment in the task container, the answers to set
 * commands and the status read back with a get command. An open is not answered when it loads its
 * window. It is answered '1' once that window is unloaded, whether by a close, the five-minute
 * timer after a refused camera or a back press, and '0' when it is refused or replaced. Camera
 * permission comes either from the host's prompt or is granted before the open.
 */
package com.obrinor.fixgenius;

import android.Manifest;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.obrinor.fixgenius.activities.ActivityWebPage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import video.VideoStreamFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * root.videoSharing: the video window a page opens in its task container, joined to a room, and
 * the ways it is unloaded again.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoSharingTest {

    /**
     * A sendSetCommand with request id o1 whose last element is a JSON string. It is escaped
     * twice, once for the Java literal and once inside the outer array, and carries an update of
     * videoRoom room-1 and videoToken token-1. Every test that sends OPEN checks answers under the
     * id o1.
     */
    private static final String OPEN = "[\"sendSetCommand\",\"o1\",\"root.videoSharing.video-open\","
            + "\"{\\\"action\\\":\\\"update\\\",\\\"fields\\\":[{\\\"field\\\":\\\"videoRoom\\\",\\\"value\\\":\\\"room-1\\\"},"
            + "{\\\"field\\\":\\\"videoToken\\\",\\\"value\\\":\\\"token-1\\\"}]}\"]";

    @Test
    public void openJoinsTheRoomAndCloseUnloadsTheWindow() throws Exception {
        PageHost host = start();
        host.command(OPEN);
        // Granting the camera at the prompt is what lets the window load and join room-1.
        host.answerPrompt(true);
        assertTrue(window(host) instanceof VideoStreamFragment);
        assertStatus(host, "g1", "CONNECTED");

        host.command("[\"sendSetCommand\",\"c1\",\"root.videoSharing.video-close\","
                + "\"{\\\"action\\\":\\\"update\\\",\\\"fields\\\":[{\\\"field\\\":\\\"videoRoom\\\",\\\"value\\\":\\\"room-1\\\"}]}\"]");
        // Both answers are expected: the close c1 gets '1', and the open o1, unanswered until now,
        // gets '1' because its window is gone.
        assertNotNull(host.waitFor("onSetCommandResponse('c1','1'", 5000));
        assertNotNull(host.waitFor("onSetCommandResponse('o1','1'", 5000));
        assertNull(window(host));
        // A fresh request id, g2, keeps this read apart from the g1 answer already received.
        assertStatus(host, "g2", "CLOSED");
    }

    @Test
    public void aSecondOpenReplacesTheOpenWindow() throws Exception {
        PageHost host = start();
        host.command(OPEN);
        host.answerPrompt(true);
        // A second open with another room and token while o1's window is loaded, and with no
        // further prompt answered.
        host.command(Commands.set("o2", "root.videoSharing.video-open", "videoRoom", "room-2", "videoToken", "token-2"));
        // The replaced open is answered '0', not '1' as after a close.
        assertNotNull(host.waitFor("onSetCommandResponse('o1','0'", 5000));
        // Gives the replacement window time to load before its arguments are read.
        host.runFor(300);
        assertEquals("room-2", window(host).requireArguments().getString("room"));
        // Still CONNECTED with no second prompt, so the permission granted for o1 carries over to
        // the replacement.
        assertStatus(host, "g1", "CONNECTED");
    }

    @Test
    public void anOpenWithoutItsTokenIsAnsweredFalseOnce() throws Exception {
        PageHost host = start();
        // Without videoToken the open is answered '0' straight away and loads no window.
        host.command(Commands.set("o1", "root.videoSharing.video-open", "videoRoom", "room-1"));
        assertNotNull(host.waitFor("onSetCommandResponse('o1','0'", 5000));
        host.command(Commands.set("c1", "root.videoSharing.video-close", "videoRoom", "room-1"));
        assertNotNull(host.waitFor("onSetCommandResponse('c1','1'", 5000));
        // The close must not answer the already refused o1 a second time; 300 ms is the window
        // allowed for such a stray answer.
        assertNull(host.waitFor("onSetCommandResponse('o1','1'", 300));
    }

    @Test
    public void aRefusedCameraShowsAndFiveMinutesUnloadTheWindow() throws Exception {
        PageHost host = start();
        host.command(OPEN);
        host.answerPrompt(false);
        // The refusal leaves the open unanswered with status NO-PERMISSION; its answer comes only
        // when the timer below unloads the window.
        assertStatus(host, "g1", "NO-PERMISSION");

        // Advances Robolectric's main-looper clock by five minutes, so the timer runs without the
        // test waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        assertNotNull(host.waitFor("onSetCommandResponse('o1','1'", 5000));
        assertNull(window(host));
        assertStatus(host, "g2", "CLOSED");
    }

    @Test
    public void backOnAConnectedRemotePageUnloadsTheWindow() throws Exception {
        PageHost host = start();
        host.command("[\"popToRemotePage\"]");
        host.runFor(300);
        host.command("[\"remoteConnected\"]");
        // Granted through the shadow application before the open, so no prompt appears and no
        // answerPrompt call is needed.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        host.command(OPEN);
        host.runFor(100);
        assertStatus(host, "g1", "CONNECTED");

        host.top().onBackPressed();
        host.runFor(100);
        // The activity must not finish: the back press is taken by unloading the window and is
        // passed on to the page as doPageEvent('back').
        assertFalse(host.top().isFinishing());
        assertNull(window(host));
        assertNotNull(host.waitFor("doPageEvent('back')", 5000));
        assertStatus(host, "g2", "CLOSED");
    }

    private static PageHost start() throws Exception {
        PageHost host = PageHost.launch();
        host.takeCalls();
        return host;
    }

    private static Fragment window(PageHost host) {
        // Gives the fragment in the task container, or null when no window is loaded.
        return ((ActivityWebPage) host.top()).getSupportFragmentManager().findFragmentById(R.id.task_container_view);
    }

    private static void assertStatus(PageHost host, String id, String status) throws Exception {
        host.command("[\"sendGetCommand\",\"" + id + "\",\"root.videoSharing.video-status\"]");
        String answer = host.waitFor("onGetCommandResponse('" + id + "'", 5000);
        // The raw answer is the failure message, so a wrong status shows what came back.
        assertTrue(answer, answer.contains("\"fieldvalue\":\"" + status + "\""));
    }
}
