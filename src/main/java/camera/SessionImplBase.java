/*
 * Shares the CameraDevice, an optional handler holder and three static helpers among session paths
 * that implement CameraDeviceCompat.SessionImpl. validate checks the preconditions before a
 * session is created. toSurfaces reduces OutputConfiguration objects to their Surfaces.
 * createCaptureSession calls the surface-list overload of CameraDevice.createCaptureSession with a
 * Handler.
 */
package camera;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.params.OutputConfiguration;
import android.os.Handler;
import android.view.Surface;

import java.util.ArrayList;
import java.util.List;

import config.SessionConfigurationCompat;
import androidx.core.util.Preconditions;

/**
 * Holds the device and the handler holder that the level-specific session paths share.
 */
abstract class SessionImplBase implements CameraDeviceCompat.SessionImpl {

  final CameraDevice device;
  /**
   * A HandlerHolder typed as Object, or null on the API 28 path.
   */
  final Object handlerHolder;

  SessionImplBase(CameraDevice device, Object handlerHolder) {
    this.device = device;
    this.handlerHolder = handlerHolder;
  }

  static void validate(CameraDevice device, SessionConfigurationCompat sessionConfig) {
    // The wrapping state callback only runs later on the camera thread, so a missing executor or
    // callback is caught here instead.
    Preconditions.checkNotNull(device);
    // A missing executor or callback throws NullPointerException. A null sessionConfig throws on
    // the getter call first.
    Preconditions.checkNotNull(sessionConfig.getExecutor());
    Preconditions.checkNotNull(sessionConfig.getStateCallback());
  }

  /**
   * Each element must be an OutputConfiguration, or the cast throws ClassCastException. Order is
   * kept, and an empty input gives an empty list.
   */
  static List<Surface> toSurfaces(List outputConfigurations) {
    List<Surface> surfaces = new ArrayList<>(outputConfigurations.size());
    for (Object outputConfiguration : outputConfigurations) {
      surfaces.add(((OutputConfiguration) outputConfiguration).getSurface());
    }
    return surfaces;
  }

  @SuppressWarnings("deprecation")
  static void createCaptureSession(CameraDevice device, List<Surface> surfaces,
          CameraCaptureSession.StateCallback cb, Handler handler) throws CameraAccessException {
    // handler picks the thread that runs cb; a null handler means the current thread's looper.
    device.createCaptureSession(surfaces, cb, handler);
  }

  /**
   * Wraps the Handler so it can be stored in the Object-typed handlerHolder field.
   */
  static class HandlerHolder {
    final Handler handler;

    HandlerHolder(Handler handler) {
      this.handler = handler;
    }
  }
}
