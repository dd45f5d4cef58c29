/*
 * On API 28 and up, hands the platform SessionConfiguration, unwrapped from the compat object,
 * straight to CameraDevice; that object carries its own executor, callback, input and session
 * type.
 */
package camera;

import android.Manifest;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraDevice;
import android.hardware.camera2.params.SessionConfiguration;

import androidx.annotation.RequiresPermission;

import config.SessionConfigurationCompat;
import androidx.core.util.Preconditions;

class SessionImplApi28 extends SessionImplApi24 {

  SessionImplApi28(CameraDevice cameraDevice) {
    // No handler holder is stored, since this configure never reads one.
    super(Preconditions.checkNotNull(cameraDevice), null);
  }

  @RequiresPermission(Manifest.permission.CAMERA)
  @Override
  public void configure(SessionConfigurationCompat sessionConfig) throws CameraAccessException {
    SessionConfiguration config = (SessionConfiguration) sessionConfig.getSessionConfiguration();
    // Throws NullPointerException if the compat object holds no platform configuration.
    Preconditions.checkNotNull(config);
    this.device.createCaptureSession(config);
  }
}
