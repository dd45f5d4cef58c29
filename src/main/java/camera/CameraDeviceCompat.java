/*
 * Wraps a CameraDevice so capture sessions can be configured from one SessionConfigurationCompat
 * on any supported API level. The constructor picks one session implementation by SDK version, and
 * configure delegates to it; the chosen implementation is fixed for the wrapper's lifetime.
 * ExecutorStateCallback moves device state callbacks onto an Executor the caller supplies.
 */
package camera;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraDevice;
import android.os.Build;
import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.concurrent.Executor;

import config.SessionConfigurationCompat;

public final class CameraDeviceCompat {

    /**
     * Strategy that turns a SessionConfigurationCompat into a platform session-creation call on
     * the wrapped device.
     */
    interface SessionImpl {

        void configure(@NonNull SessionConfigurationCompat sessionConfig) throws CameraAccessException;
    }

    private final SessionImpl impl;

    private CameraDeviceCompat(CameraDevice device, @Nullable Handler handler) {
        // Checked newest first, so each branch catches every level at or above its bound. API 28
        // and up gets the SessionConfiguration path with no handler, 24 to 27 the
        // output-configuration path, and anything lower the surface-list path. For example, SDK 26
        // fails the first test and lands on SessionImplApi24.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            impl = new SessionImplApi28(device);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            impl = SessionImplApi24.createApi24(device, handler);
        } else {
            impl = SessionImplApi23.create(device, handler);
        }
    }

    public static CameraDeviceCompat create(CameraDevice device, @Nullable Handler handler) {
        return new CameraDeviceCompat(device, handler);
    }

    /**
     * Any CameraAccessException thrown by the device call passes straight through to the caller.
     */
    public void configure(@NonNull SessionConfigurationCompat sessionConfig) throws CameraAccessException {
        impl.configure(sessionConfig);
    }

    /**
     * Adapter in which every callback method posts the matching call on the wrapped callback to
     * the executor. The caller's callback therefore runs on the executor's threads, not on the
     * thread the platform delivers on; arguments are captured as finals for each Runnable.
     */
    static final class ExecutorStateCallback extends CameraDevice.StateCallback {

        final CameraDevice.StateCallback callback;
        private final Executor executor;

        ExecutorStateCallback(
                @NonNull Executor executor,
                @NonNull CameraDevice.StateCallback callback) {
            this.executor = executor;
            this.callback = callback;
        }

        @Override
        public void onClosed(final CameraDevice cameraDevice) {
            executor.execute(
                    new Runnable() {
                        @Override
                        public void run() {
                            callback.onClosed(cameraDevice);
                        }
                    });
        }

        @Override
        public void onDisconnected(final CameraDevice cameraDevice) {
            executor.execute(
                    new Runnable() {
                        @Override
                        public void run() {
                            callback.onDisconnected(cameraDevice);
                        }
                    });
        }

        @Override
        public void onError(final CameraDevice cameraDevice, final int error) {
            executor.execute(
                    new Runnable() {
                        @Override
                        public void run() {
                            callback.onError(cameraDevice, error);
                        }
                    });
        }

        @Override
        public void onOpened(final CameraDevice cameraDevice) {
            executor.execute(
                    new Runnable() {
                        @Override
                        public void run() {
                            callback.onOpened(cameraDevice);
                        }
                    });
        }
    }
}
