/*
 * Runs one still capture with camera2. Once the activity is resumed and the preview surface
 * exists, openCamera opens the first camera id and sizes a one-image JPEG ImageReader. When the
 * device opens, startPreview builds a session on the preview and reader surfaces and starts a
 * repeating preview request. shoot queues a still capture into the reader; onImageAvailable writes
 * the bytes to a cache file, rotates its EXIF orientation and finishes. device, session, reader
 * and previewSurface are shared between these steps and the main-thread callbacks, and closeCamera
 * in onPause releases and nulls them, which late callbacks check before acting.
 */
package com.obrinor.fixgenius.activities;

import android.content.Intent;
import android.graphics.ImageFormat;
import android.graphics.SurfaceTexture;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.params.OutputConfiguration;
import android.hardware.camera2.params.SessionConfiguration;
import android.media.Image;
import android.media.ImageReader;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.util.Size;
import android.view.Surface;
import android.view.TextureView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.exifinterface.media.ExifInterface;

import com.obrinor.fixgenius.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;

import camera.CameraDeviceCompat;
import camera.CaptureSessionCompat;
import config.SessionConfigurationCompat;
import devicescale.DeviceScale;
import devicescale.ScaleRegistry;
import scale.ScaleProvider;

/**
 * The app's own camera screen: the first camera's preview, a shutter and a back button. The
 * shutter returns RESULT_OK with the file Uri of a JPEG in the cache dir whose EXIF orientation
 * says how to turn it upright. Back, or a camera that fails, returns RESULT_CANCELED.
 */
public class ActivityCameraCapture extends AppCompatActivity
        implements TextureView.SurfaceTextureListener, ImageReader.OnImageAvailableListener
{
    private static final String logTag = "ActivityCameraCapture";

    private TextureView preview;
    private CameraDevice device = null;
    /**
     * Set only in onConfigured, and only while device is non-null; a non-null session is what lets
     * shoot run.
     */
    private CaptureSessionCompat session = null;
    /**
     * Created in openCamera before the device is requested. onOpened treats a null reader as a
     * sign that closeCamera ran meanwhile.
     */
    private ImageReader reader = null;
    private Surface previewSurface = null;
    /**
     * Clockwise degrees that turn the sensor's picture upright for the current display rotation.
     */
    private int rotation = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_capture);

        preview = findViewById(R.id.camera_preview);
        preview.setSurfaceTextureListener(this);
        findViewById(R.id.camera_back).setOnClickListener(view -> finish());
        findViewById(R.id.camera_shutter).setOnClickListener(view -> shoot());
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Otherwise the camera opens once the preview's surface is there.
        if (preview.isAvailable()) {
            openCamera();
        }
    }

    @Override
    protected void onPause()
    {
        closeCamera();
        super.onPause();
    }

    private void openCamera()
    {
        CameraManager manager = (CameraManager) getSystemService(CAMERA_SERVICE);
        try {
            // An empty id list throws ArrayIndexOutOfBoundsException, which the catch below turns
            // into finish with RESULT_CANCELED.
            String cameraId = manager.getCameraIdList()[0];
            CameraCharacteristics characteristics = manager.getCameraCharacteristics(cameraId);
            int displayDegrees = getWindowManager().getDefaultDisplay().getRotation() * 90;
            // Surface rotation constants 0 to 3 times 90 give display degrees, and the +360 keeps
            // the difference non-negative before the modulo. Example: sensor 90 with the display
            // at ROTATION_90 gives (90 - 90 + 360) % 360 = 0; at ROTATION_0 it gives 90.
            rotation = (characteristics.get(CameraCharacteristics.SENSOR_ORIENTATION) - displayDegrees + 360) % 360;

            Size size = pickJpegSize(characteristics.get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP).getOutputSizes(ImageFormat.JPEG));
            // maxImages is 1: the reader holds a single JPEG, and onImageAvailable frees that slot
            // by closing the image.
            reader = ImageReader.newInstance(size.getWidth(), size.getHeight(), ImageFormat.JPEG, 1);
            // A null handler delivers onImageAvailable on this thread's looper, the main thread
            // here.
            reader.setOnImageAvailableListener(this, null);

            // With a null handler these callbacks also run on the main thread, so they see the
            // fields exactly as onPause left them.
            manager.openCamera(cameraId, new CameraDevice.StateCallback() {
                @Override
                public void onOpened(CameraDevice camera) {
                    // Paused while the camera was opening.
                    if (reader == null) {
                        camera.close();
                        return;
                    }
                    // device must be set before startPreview, which builds the session and
                    // requests from it.
                    device = camera;
                    startPreview();
                }

                @Override
                public void onDisconnected(CameraDevice camera) {
                    // Finishing without setResult leaves RESULT_CANCELED for the caller.
                    camera.close();
                    finish();
                }

                @Override
                public void onError(CameraDevice camera, int error) {
                    Log.e(logTag, "Camera error: " + error);
                    camera.close();
                    finish();
                }
            }, null);
        } catch (Exception e) {
            // No camera, no access or no permission: nothing to capture.
            Log.e(logTag, "openCamera failed", e);
            // No result was set, so the caller receives RESULT_CANCELED.
            finish();
        }
    }

    /**
     * The largest JPEG size; on a device that devicescale lists, the largest within its scale of
     * the full width.
     */
    private static Size pickJpegSize(Size[] sizes)
    {
        // Without a registered DeviceScale provider the scale is 1.0, and the first size after
        // sorting always fits.
        ScaleProvider provider = ScaleRegistry.get(DeviceScale.class);
        float scale = provider != null ? provider.getScale() : 1.0F;
        // Sorts the given array in place by descending pixel count, so sizes[0] has the largest
        // area and its width is the reference.
        Arrays.sort(sizes, (a, b) -> b.getWidth() * b.getHeight() - a.getWidth() * a.getHeight());
        for (Size size : sizes) {
            // Example: sizes 4000x3000, 1920x1080 and 640x480 with scale 0.5 give a limit of 2000;
            // 4000 fails and 1920x1080 is returned.
            if (size.getWidth() <= sizes[0].getWidth() * scale) {
                return size;
            }
        }
        // Reached only when no width fits the limit, for example a scale of 0.1 against widths of
        // 640 and up; the smallest area is used then. An empty array throws here, and openCamera's
        // catch handles it.
        return sizes[sizes.length - 1];
    }

    private void startPreview()
    {
        // The Surface is kept in previewSurface so that closeCamera can release it.
        final Surface surface = new Surface(preview.getSurfaceTexture());
        previewSurface = surface;
        try {
            // The state callback runs on the main executor, the thread onPause uses, so the device
            // check inside it sees closeCamera's result.
            CameraDeviceCompat.create(device, null).configure(new SessionConfigurationCompat(
                    SessionConfiguration.SESSION_REGULAR,
                    Arrays.asList(new OutputConfiguration(surface), new OutputConfiguration(reader.getSurface())),
                    ContextCompat.getMainExecutor(this),
                    new CameraCaptureSession.StateCallback() {
                        @Override
                        public void onConfigured(CameraCaptureSession configured) {
                            // closeCamera may have run between configure and this callback; the
                            // new session is closed instead of kept.
                            if (device == null) {
                                configured.close();
                                return;
                            }
                            session = CaptureSessionCompat.create(configured, null);
                            try {
                                CaptureRequest.Builder builder = device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW);
                                builder.addTarget(surface);
                                // Only the preview surface is a target, so the reader gets frames
                                // only from shoot's still request. Null callback and handler:
                                // preview results are not observed.
                                configured.setRepeatingRequest(builder.build(), null, null);
                            } catch (CameraAccessException e) {
                                Log.e(logTag, "Preview failed", e);
                                finish();
                            }
                        }

                        @Override
                        public void onConfigureFailed(CameraCaptureSession configured) {
                            Log.e(logTag, "Session configuration failed");
                            // Finishing without a result returns RESULT_CANCELED.
                            finish();
                        }
                    }));
        } catch (CameraAccessException e) {
            Log.e(logTag, "Session failed", e);
            finish();
        }
    }

    /**
     * Takes one JPEG into the reader; onImageAvailable saves it, and a failed capture cancels.
     * Ignored until the preview runs.
     */
    private void shoot()
    {
        // closeCamera nulls session before device, so on the main thread a non-null session
        // implies a non-null device below.
        if (session == null) {
            return;
        }
        try {
            CaptureRequest.Builder builder = device.createCaptureRequest(CameraDevice.TEMPLATE_STILL_CAPTURE);
            builder.addTarget(reader.getSurface());
            // A one-element burst aimed at the reader only. Completion isn't handled because the
            // image arrives through onImageAvailable; only failures are observed, on the main
            // executor.
            session.captureBurst(Collections.singletonList(builder.build()), ContextCompat.getMainExecutor(this),
                    new CameraCaptureSession.CaptureCallback() {
                        @Override
                        public void onCaptureFailed(CameraCaptureSession failed, CaptureRequest request, CaptureFailure failure) {
                            Log.e(logTag, "Capture failed: " + failure.getReason());
                            finish();
                        }
                    });
        } catch (CameraAccessException e) {
            Log.e(logTag, "Capture failed", e);
            finish();
        }
    }

    @Override
    public void onImageAvailable(ImageReader imageReader)
    {
        // try-with-resources closes the image, which frees the reader's single slot.
        try (Image image = imageReader.acquireLatestImage()) {
            // A JPEG image has a single plane holding the compressed bytes.
            ByteBuffer buffer = image.getPlanes()[0].getBuffer();
            byte[] jpeg = new byte[buffer.remaining()];
            buffer.get(jpeg);

            // createTempFile adds a unique part to the name, so repeated captures don't overwrite
            // one another.
            File file = File.createTempFile("capture", ".jpg", getCacheDir());
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(jpeg);
            }
            ExifInterface exif = new ExifInterface(file.getAbsolutePath());
            // rotate adds the computed degrees to the file's orientation tag, and saveAttributes
            // rewrites the file with it.
            exif.rotate(rotation);
            exif.saveAttributes();

            // Reached only if every step above succeeded; after an IOException no result is set,
            // so the caller sees RESULT_CANCELED.
            setResult(RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        } catch (IOException e) {
            Log.e(logTag, "Saving the capture failed", e);
        }
        // Finishes whether or not saving worked, so each activity delivers at most one capture.
        finish();
    }

    private void closeCamera()
    {
        // Releases in order session, device, reader, preview Surface, so the session that targets
        // the surfaces is closed before them. Each field returns to null, which onOpened,
        // onConfigured and shoot test.
        if (session != null) {
            session.getCaptureSession().close();
            session = null;
        }
        if (device != null) {
            device.close();
            device = null;
        }
        if (reader != null) {
            reader.close();
            reader = null;
        }
        if (previewSurface != null) {
            previewSurface.release();
            previewSurface = null;
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture texture, int width, int height)
    {
        openCamera();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture texture, int width, int height)
    {
        // The camera keeps its buffer size and the view scales it.
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture texture)
    {
        // true lets the TextureView release the SurfaceTexture after this call; no camera cleanup
        // happens here.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture texture)
    {
        // Called for every preview frame; nothing is done per frame.
    }
}
