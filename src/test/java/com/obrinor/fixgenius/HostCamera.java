/*
 * Fakes the device camera for Robolectric runs. install adds one camera with a sensor at 90
 * degrees and a 640x480 preview and JPEG size. frame builds the JPEG that later captures return
 * and keeps it in a shared static field. showPreview hands the capture page's preview its surface,
 * and the Session shadow posts a frame to each capture target. The Frame shadow makes the image an
 * ImageReader delivers carry whatever JPEG the field holds at that moment, so frame must be set
 * before the shutter.
 */
package com.obrinor.fixgenius;

import android.app.Activity;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.StreamConfiguration;
import android.hardware.camera2.params.StreamConfigurationDuration;
import android.hardware.camera2.params.StreamConfigurationMap;
import android.media.Image;
import android.os.Handler;
import android.view.Surface;
import android.view.TextureView;

import androidx.exifinterface.media.ExifInterface;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowImageReader;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device's camera in a run: one camera with a preview and a JPEG size, whose preview surface
 * comes up when a page shows it. A burst delivers the frame the host holds to each request's
 * targets, and an image an ImageReader hands out carries that frame as its one plane.
 */
public class HostCamera {

    /** The JPEG the camera delivers. */
    public static byte[] frame;

    /** The device has its camera, and the camera a default frame. */
    static void install() throws Exception {
        CameraManager cameras = RuntimeEnvironment.getApplication().getSystemService(CameraManager.class);
        // Only when no camera exists yet, so installing again in the same run does not add a
        // second one.
        if (cameras.getCameraIdList().length == 0) {
            CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
            ShadowCameraCharacteristics shadow = shadowOf(characteristics);
            // Reported as the sensor's mounting angle, 90 degrees.
            shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, 90);
            StreamConfiguration[] sizes = {
                    new StreamConfiguration(0x22, 640, 480, false), // IMPLEMENTATION_DEFINED, the preview
                    new StreamConfiguration(0x21, 640, 480, false)  // BLOB, the JPEG
            };
            // Both sizes, with no durations and no other configurations.
            shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, new StreamConfigurationMap(sizes,
                    new StreamConfigurationDuration[0], new StreamConfigurationDuration[0], null, null, null, null,
                    null, null, null, null, null, null, null, null, null, null, false));
            shadowOf(cameras).addCamera("0", characteristics);
        }
        // Each install resets the picture to a plain 640x480 JPEG.
        frame(640, 480, ExifInterface.ORIENTATION_NORMAL);
    }

    /** The next picture the camera delivers: a JPEG of this size with this EXIF orientation. */
    static void frame(int width, int height, int orientation) throws IOException {
        // ExifInterface writes its tags into a file, so the JPEG goes through a temporary file
        // that is deleted whatever happens.
        File file = File.createTempFile("frame", ".jpg");
        try {
            // A blank RGB image of the requested size.
            ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", file);
            ExifInterface exif = new ExifInterface(file.getAbsolutePath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, Integer.toString(orientation));
            exif.saveAttributes();
            // Read after saveAttributes so the bytes include the orientation tag.
            frame = Files.readAllBytes(file.toPath());
        } finally {
            file.delete();
        }
    }

    /** A page's camera preview gets its surface once the page shows. */
    static void showPreview(Activity page) {
        TextureView preview = page.findViewById(R.id.camera_preview);
        // Skipped when the page has no preview view or the view already has a surface, so the
        // page's listener fires only once.
        if (preview == null || preview.isAvailable()) return;
        SurfaceTexture texture = new SurfaceTexture(false);
        preview.setSurfaceTexture(texture);
        // Calls the page's own listener directly, so the page must have set one before it shows.
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(texture, 640, 480);
    }

    @Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl", isInAndroidSdk = false)
    public static class Session extends ShadowCameraCaptureSessionImpl {

        @Implementation
        protected int captureBurst(List<CaptureRequest> requests, CameraCaptureSession.CaptureCallback callback, Handler handler) {
            for (CaptureRequest request : requests) {
                // Locking and posting each target's canvas delivers a frame to that surface, which
                // lets an ImageReader target produce an image.
                for (Surface target : request.getTargets()) target.unlockCanvasAndPost(target.lockCanvas(null));
            }
            // The capture callback is never called; 1 is returned as the sequence id.
            return 1;
        }
    }

    @Implements(className = "android.media.ImageReader$SurfaceImage")
    public static class Frame extends ShadowImageReader.ShadowSurfaceImage {

        @Implementation
        protected Image.Plane[] getPlanes() {
            // Each call wraps the current frame anew, so a reader starts at position 0 of the
            // whole JPEG.
            ByteBuffer buffer = ByteBuffer.wrap(frame);
            return new Image.Plane[] { new Image.Plane() {
                // A JPEG comes as one compressed plane, so both strides are 0.
                @Override public int getRowStride() { return 0; }
                @Override public int getPixelStride() { return 0; }
                @Override public ByteBuffer getBuffer() { return buffer; }
            } };
        }
    }
}
