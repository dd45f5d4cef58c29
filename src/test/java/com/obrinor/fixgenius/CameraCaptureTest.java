/*
 * Drives the camera command end to end through a PageHost: a page's get command for
 * root.camera.shoot-custom, the permission prompt, the app's capture screen and its shutter, and
 * the answer the app sends back to the page. HostCamera supplies the picture the shutter returns.
 * Each test starts from a freshly launched host whose earlier calls are drained. The last test
 * calls PermissionUtils directly to check the result routing that the capture relies on.
 */
package com.obrinor.fixgenius;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.util.Base64;

import androidx.exifinterface.media.ExifInterface;

import com.obrinor.fixgenius.activities.ActivityCameraCapture;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;

import javax.imageio.ImageIO;

import activity.ActivityResultListener;
import activity.PermissionUtils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * root.camera.shoot-custom: the camera permission, the app's camera screen, the JPEG it returns,
 * scaled, turned upright and answered as Base64.
 */
@RunWith(RobolectricTestRunner.class)
public class CameraCaptureTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void shootCustomAnswersTheCaptureUprightAsBase64() throws Exception {
        PageHost host = start();
        host.command("[\"sendGetCommand\",\"c1\",\"root.camera.shoot-custom\"]");
        // Granting the camera prompt is what opens the capture screen that is checked next.
        host.answerPrompt(true);
        assertTrue(host.top() instanceof ActivityCameraCapture);
        // Gives the screen time to bring up its preview before the shutter is pressed.
        host.runFor(100);

        // A landscape JPEG with the EXIF orientation a camera writes, from a sensor mounted at 90 degrees
        HostCamera.frame(400, 300, ExifInterface.ORIENTATION_NORMAL);
        host.click("camera_shutter");

        // The answer's second argument is '1' on success and '0' on refusal or cancel.
        String answer = host.waitFor("onGetCommandResponse('c1'", 5000);
        assertTrue(answer, answer.contains("'c1','1'"));
        // Cuts the node array out of the call: indexOf("'[") + 1 starts on the opening bracket,
        // and lastIndexOf("]'") + 1 ends just after the closing one.
        String json = answer.substring(answer.indexOf("'[") + 1, answer.lastIndexOf("]'") + 1);
        String data = new JSONArray(json).getJSONObject(0).getJSONArray("fields").getJSONObject(0).getString("fieldvalue");
        BufferedImage sent = ImageIO.read(new ByteArrayInputStream(Base64.decode(data, Base64.DEFAULT)));
        // The 400x300 frame is expected back as portrait and scaled to 1000 wide: 300x400 times
        // 1000/300 is 1000x1333.3, kept as 1333.
        assertEquals(1000, sent.getWidth());
        assertEquals(1333, sent.getHeight());
        // No temporary capture file may be left in the cache once the answer has gone.
        assertEquals(0, app.getCacheDir().list((dir, name) -> name.startsWith("capture")).length);
    }

    @Test
    public void aRefusedOrCancelledCaptureAnswersFalse() throws Exception {
        PageHost host = start();
        host.command("[\"sendGetCommand\",\"c1\",\"root.camera.shoot-custom\"]");
        assertNotNull(host.waitFor("prompt [android.permission.CAMERA]", 2000));
        host.answerPrompt(false);
        String refused = host.waitFor("onGetCommandResponse('c1'", 5000);
        assertTrue(refused, refused.contains("'c1','0'"));

        host.command("[\"sendGetCommand\",\"c2\",\"root.camera.shoot-custom\"]");
        host.answerPrompt(true);
        // Leaving the capture screen without pressing the shutter counts as a cancel.
        host.back();
        String cancelled = host.waitFor("onGetCommandResponse('c2'", 5000);
        assertTrue(cancelled, cancelled.contains("'c2','0'"));
    }

    @Test
    public void anActivityResultReachesItsHandlerOnce() throws Exception {
        start();
        int[] results = new int[1];
        PermissionUtils.startActivityForResult(new Intent(app, ActivityCameraCapture.class), 1, new ActivityResultListener() {
            @Override
            public void onActivityResult(int request, int result, Intent data) {
                results[0]++;
            }
        });
        // The request code handed to the system is read back rather than assumed to be 1.
        int id = shadowOf(app).getNextStartedActivityForResult().requestCode;
        // The first delivery of that code is handled; a second finds no handler, so the listener
        // runs once.
        assertTrue(PermissionUtils.onActivityResult(id, Activity.RESULT_CANCELED, null));
        assertFalse(PermissionUtils.onActivityResult(id, Activity.RESULT_CANCELED, null));
        assertEquals(1, results[0]);
    }

    private static PageHost start() throws Exception {
        PageHost host = PageHost.launch();
        host.takeCalls();
        return host;
    }
}
