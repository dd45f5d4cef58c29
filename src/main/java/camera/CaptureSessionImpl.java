/*
 * Wraps an open CameraCaptureSession together with a Handler, so capture calls that take an
 * Executor can be issued through the handler-based platform methods. Each call wraps the caller's
 * callback in an ExecutorCaptureCallback and passes the stored handler.
 */
package camera;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureRequest;
import android.os.Handler;

import androidx.annotation.NonNull;

import java.util.List;
import java.util.concurrent.Executor;

import androidx.core.util.Preconditions;

class CaptureSessionImpl implements CaptureSessionCompat.SessionImpl {
  final CameraCaptureSession session;
  /**
   * Held as Object but read back by casting to HandlerHolder, so any other type passed to the
   * constructor fails with ClassCastException on the first capture call.
   */
  final Object handlerHolder;

  CaptureSessionImpl(CameraCaptureSession cameraCaptureSession, Object handlerHolder) {
    // A null session is rejected here with NullPointerException rather than on first use.
    this.session = Preconditions.checkNotNull(cameraCaptureSession);
    this.handlerHolder = handlerHolder;
  }

  static CaptureSessionCompat.SessionImpl wrap(
      CameraCaptureSession cameraCaptureSession, Handler handler) {
    return new CaptureSessionImpl(cameraCaptureSession, new HandlerHolder(handler));
  }

  @Override
  public CameraCaptureSession getCaptureSession() {
    return session;
  }


  @Override
  public int captureBurst(@NonNull List requests, @NonNull Executor executor, @NonNull CameraCaptureSession.CaptureCallback callback) throws CameraAccessException {
    // Returns the platform's sequence id for the burst; the platform callbacks arrive on the
    // handler and are then forwarded to the executor.
    return session.captureBurst(requests, new CaptureSessionCompat.ExecutorCaptureCallback(executor, callback), ((HandlerHolder) this.handlerHolder).handler);
  }

  @Override
  public int setRepeatingRequest(@NonNull CaptureRequest request, @NonNull Executor executor, @NonNull CameraCaptureSession.CaptureCallback callback) throws CameraAccessException {
    return session.setRepeatingRequest(request, new CaptureSessionCompat.ExecutorCaptureCallback(executor, callback), ((HandlerHolder) this.handlerHolder).handler);
  }


  private static class HandlerHolder {
    final Handler handler;

    HandlerHolder(@NonNull Handler handler) {
      this.handler = handler;
    }
  }
}
