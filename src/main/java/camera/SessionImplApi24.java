/*
 * Makes the same choice as the API 23 path, but creates regular and reprocessable sessions from
 * output configurations instead of bare surfaces, so any per-output settings those configurations
 * carry reach the device. The constrained high-speed session still takes surfaces.
 */
package camera;

import android.Manifest;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.params.InputConfiguration;
import android.hardware.camera2.params.SessionConfiguration;
import android.os.Handler;

import androidx.annotation.RequiresPermission;

import java.util.List;

import config.InputConfigurationCompat;
import config.SessionConfigurationCompat;
import androidx.core.util.Preconditions;

class SessionImplApi24 extends SessionImplApi23 {

  SessionImplApi24(CameraDevice device, Object handlerHolder) {
    super(device, handlerHolder);
  }

  static SessionImplApi24 createApi24(CameraDevice device, Handler handler) {
    return new SessionImplApi24(device, new HandlerHolder(handler));
  }

  @RequiresPermission(Manifest.permission.CAMERA)
  @Override
  public void configure(SessionConfigurationCompat sessionConfig) throws CameraAccessException {
    validate(this.device, sessionConfig);
    CaptureSessionCompat.ExecutorStateCallback cb = new CaptureSessionCompat.ExecutorStateCallback(sessionConfig.getExecutor(),
            sessionConfig.getStateCallback());
    // Kept as the compat list because the branches convert it in different ways: to platform
    // OutputConfiguration objects or to surfaces.
    List configs = sessionConfig.getOutputConfigurations();
    Handler handler = ((HandlerHolder) Preconditions.checkNotNull(handlerHolder)).handler;
    InputConfigurationCompat inputCompat = sessionConfig.getInputConfiguration();
    if (inputCompat != null) {
      InputConfiguration inputConfig = (InputConfiguration) inputCompat.getConfiguration();
      Preconditions.checkNotNull(inputConfig);
      this.device.createReprocessableCaptureSessionByConfigurations(
              inputConfig, SessionConfigurationCompat.toOutputConfigurations(configs), cb, handler);
    } else if (sessionConfig.getSessionType() == SessionConfiguration.SESSION_HIGH_SPEED) {
      // The constrained high-speed call takes a surface list, so the configurations are reduced to
      // their surfaces here.
      this.device.createConstrainedHighSpeedCaptureSession(toSurfaces(configs), cb, handler);
    } else {
      this.device.createCaptureSessionByOutputConfigurations(
              SessionConfigurationCompat.toOutputConfigurations(configs), cb, handler);
    }
  }

}
