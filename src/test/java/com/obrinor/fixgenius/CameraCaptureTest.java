package com.obrinor.fixgenius;

import android.app.Application;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.params.StreamConfiguration;
import android.hardware.camera2.params.StreamConfigurationDuration;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.util.Base64;
import android.view.TextureView;

import androidx.exifinterface.media.ExifInterface;

import com.obrinor.fixgenius.activities.ActivityCameraCapture;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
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
        HostCamera.answerPrompt(host, true);
        ActivityCameraCapture camera = openCamera(host);

        // A landscape JPEG with the EXIF orientation a camera writes, from a sensor mounted at 90 degrees
        File frame = new File(app.getFilesDir(), "frame.jpg");
        ImageIO.write(new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB), "jpg", frame);
        ExifInterface exif = new ExifInterface(frame.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, Integer.toString(ExifInterface.ORIENTATION_NORMAL));
        exif.saveAttributes();
        HostCamera.frame = Files.readAllBytes(frame.toPath());
        camera.findViewById(R.id.camera_shutter).performClick();

        String answer = host.waitFor("onGetCommandResponse('c1'", 5000);
        assertTrue(answer, answer.contains("'c1','1'"));
        String json = answer.substring(answer.indexOf("'[") + 1, answer.lastIndexOf("]'") + 1);
        String data = new JSONArray(json).getJSONObject(0).getJSONArray("fields").getJSONObject(0).getString("fieldvalue");
        BufferedImage sent = ImageIO.read(new ByteArrayInputStream(Base64.decode(data, Base64.DEFAULT)));
        assertEquals(1000, sent.getWidth());
        assertEquals(1333, sent.getHeight());
        assertEquals(0, app.getCacheDir().list((dir, name) -> name.startsWith("capture")).length);
    }

    @Test
    public void aRefusedOrCancelledCaptureAnswersFalse() throws Exception {
        PageHost host = start();
        host.command("[\"sendGetCommand\",\"c1\",\"root.camera.shoot-custom\"]");
        HostCamera.answerPrompt(host, false);
        String refused = host.waitFor("onGetCommandResponse('c1'", 5000);
        assertTrue(refused, refused.contains("'c1','0'"));

        host.command("[\"sendGetCommand\",\"c2\",\"root.camera.shoot-custom\"]");
        HostCamera.answerPrompt(host, true);
        openCamera(host).findViewById(R.id.camera_back).performClick();
        String cancelled = host.waitFor("onGetCommandResponse('c2'", 5000);
        assertTrue(cancelled, cancelled.contains("'c2','0'"));
    }

    /** Launches the app on a device with one camera. */
    private PageHost start() throws Exception {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = shadowOf(characteristics);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
        StreamConfiguration[] sizes = {
                new StreamConfiguration(0x22, 640, 480, false), // IMPLEMENTATION_DEFINED, the preview
                new StreamConfiguration(0x21, 640, 480, false)  // BLOB, the JPEG
        };
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, new StreamConfigurationMap(sizes,
                new StreamConfigurationDuration[0], new StreamConfigurationDuration[0], null, null, null, null,
                null, null, null, null, null, null, null, null, null, null, false));
        shadowOf(app.getSystemService(CameraManager.class)).addCamera("0", characteristics);
        PageHost host = PageHost.launch();
        host.takeCalls();
        return host;
    }

    /** The camera screen comes up and its preview's surface becomes available. */
    private ActivityCameraCapture openCamera(PageHost host) {
        ActivityCameraCapture camera = (ActivityCameraCapture) host.top();
        TextureView preview = camera.findViewById(R.id.camera_preview);
        SurfaceTexture texture = new SurfaceTexture(false);
        preview.setSurfaceTexture(texture);
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 640, 480);
        host.runFor(100);
        return camera;
    }
}
