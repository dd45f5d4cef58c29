/*
 * Creates a capture session from a SessionConfigurationCompat using the surface-list calls on
 * CameraDevice; it serves devices below API 24 and is the base of the newer implementations. The
 * configuration's state callback is wrapped so it runs on the configuration's executor, and the
 * stored handler is passed to the device.
 */
package camera;

import android.Manifest;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.params.InputConfiguration;
import android.hardware.camera2.params.SessionConfiguration;
import android.os.Handler;
import android.view.Surface;

import androidx.annotation.RequiresPermission;

import java.util.List;

import config.InputConfigurationCompat;
import config.SessionConfigurationCompat;
import androidx.core.util.Preconditions;

class SessionImplApi23 extends SessionImplBase {

  SessionImplApi23(CameraDevice device, Object handlerHolder) {
    super(device, handlerHolder);
  }

  static SessionImplApi23 create(CameraDevice device, Handler handler) {
    return new SessionImplApi23(device, new HandlerHolder(handler));
  }

  @RequiresPermission(Manifest.permission.CAMERA)
  @Override
  public void configure(SessionConfigurationCompat sessionConfig) throws CameraAccessException {
    // Validation runs before anything is built, so a rejected configuration creates no callback
    // and no session.
    SessionImplBase.validate(this.device, sessionConfig);
    CaptureSessionCompat.ExecutorStateCallback cb = new CaptureSessionCompat.ExecutorStateCallback(
            sessionConfig.getExecutor(), sessionConfig.getStateCallback());
    List<Surface> surfaces = SessionImplBase.toSurfaces(sessionConfig.getOutputConfigurations());
    // Throws NullPointerException when no handler holder was given, as with the API 28 subclass,
    // which passes null.
    Handler handler = ((HandlerHolder) Preconditions.checkNotNull(handlerHolder)).handler;
    InputConfigurationCompat inputCompat = sessionConfig.getInputConfiguration();
    // An input configuration takes precedence over the session type, so a reprocessable session is
    // created even if high speed was requested. Otherwise high speed chooses the constrained
    // session and anything else gets a regular one.
    if (inputCompat != null) {
      InputConfiguration inputConfig = (InputConfiguration) inputCompat.getConfiguration();
      Preconditions.checkNotNull(inputConfig);
      this.device.createReprocessableCaptureSession(inputConfig, surfaces, cb, handler);
    } else if (sessionConfig.getSessionType() == SessionConfiguration.SESSION_HIGH_SPEED) {
      this.device.createConstrainedHighSpeedCaptureSession(surfaces, cb, handler);
    } else {
      createCaptureSession(this.device, surfaces, cb, handler);
    }
  }

}
