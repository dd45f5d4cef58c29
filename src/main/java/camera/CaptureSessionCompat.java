/*
 * Wraps a CameraCaptureSession behind the SessionImpl that CaptureSessionImpl.wrap returns, and
 * provides adapters that move camera2 callbacks off the thread that raises them. create is the
 * only way to build an instance; getCaptureSession and captureBurst hand straight through to the
 * impl. ExecutorCaptureCallback and ExecutorStateCallback forward each platform callback, with the
 * same arguments, as a task on the supplied executor. When and in what order the wrapped callback
 * runs then depends on that executor; a single-threaded one keeps events in arrival order.
 */
package camera;

import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCaptureSession;
import android.hardware.camera2.CaptureFailure;
import android.hardware.camera2.CaptureRequest;
import android.hardware.camera2.CaptureResult;
import android.hardware.camera2.TotalCaptureResult;
import android.os.Handler;
import android.view.Surface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;
import java.util.concurrent.Executor;

/**
 * Wraps a configured CameraCaptureSession so that capture callbacks run on a given executor.
 */
public final class CaptureSessionCompat {

    /**
     * The seam between the public methods and the implementation that wrap picks. Methods that
     * take an executor receive the thread on which the callback's events should be delivered.
     */
    interface SessionImpl {

        CameraCaptureSession getCaptureSession();

        int captureBurst(@NonNull List requests, @NonNull Executor executor,
                @NonNull CameraCaptureSession.CaptureCallback callback) throws CameraAccessException;

        int setRepeatingRequest(@NonNull CaptureRequest request, @NonNull Executor executor,
                @NonNull CameraCaptureSession.CaptureCallback callback) throws CameraAccessException;
    }

    private final SessionImpl impl;

    private CaptureSessionCompat(SessionImpl impl) {
        this.impl = impl;
    }

    /**
     * handler goes to CaptureSessionImpl.wrap unchanged; null is accepted here.
     */
    public static CaptureSessionCompat create(CameraCaptureSession session, @Nullable Handler handler) {
        return new CaptureSessionCompat(CaptureSessionImpl.wrap(session, handler));
    }

    public CameraCaptureSession getCaptureSession() {
        return impl.getCaptureSession();
    }

    public int captureBurst(@NonNull List requests, @NonNull Executor executor,
            @NonNull CameraCaptureSession.CaptureCallback callback) throws CameraAccessException {
        // requests, executor and callback pass through unchanged, and the int result and any
        // CameraAccessException from the impl reach the caller as they are.
        return impl.captureBurst(requests, executor, callback);
    }

    /**
     * Re-posts every capture callback onto the given executor.
     */
    static final class ExecutorCaptureCallback extends CameraCaptureSession.CaptureCallback {

        /**
         * Package-private, so other classes in the package can reach the wrapped callback. It
         * receives one call per platform event, with the event's own arguments.
         */
        final CameraCaptureSession.CaptureCallback callback;
        private final Executor executor;

        ExecutorCaptureCallback(
                @NonNull Executor executor,
                @NonNull CameraCaptureSession.CaptureCallback callback) {
            this.executor = executor;
            this.callback = callback;
        }

        @Override
        public void onCaptureStarted(CameraCaptureSession session, CaptureRequest request, long timestamp, long frameNumber) {
            // The lambda captures the event's arguments, so the platform thread returns at once.
            // The forwarded call can run after later events have already been queued.
            executor.execute(() -> callback.onCaptureStarted(session, request, timestamp, frameNumber));
        }

        @Override
        public void onReadoutStarted(CameraCaptureSession session, CaptureRequest request, long timestamp, long frameNumber) {
            executor.execute(() -> callback.onReadoutStarted(session, request, timestamp, frameNumber));
        }

        @Override
        public void onCaptureProgressed(CameraCaptureSession session, CaptureRequest request, CaptureResult partialResult) {
            executor.execute(() -> callback.onCaptureProgressed(session, request, partialResult));
        }

        @Override
        public void onCaptureCompleted(CameraCaptureSession session, CaptureRequest request, TotalCaptureResult result) {
            // The result object is handed over unchanged; the executor decides which thread reads
            // it.
            executor.execute(() -> callback.onCaptureCompleted(session, request, result));
        }

        @Override
        public void onCaptureFailed(CameraCaptureSession session, CaptureRequest request, CaptureFailure failure) {
            // Failures take the same queued path as successes, so a failure and a later completion
            // for another request keep the executor's order.
            executor.execute(() -> callback.onCaptureFailed(session, request, failure));
        }

        @Override
        public void onCaptureSequenceCompleted(CameraCaptureSession session, int sequenceId, long frameNumber) {
            executor.execute(() -> callback.onCaptureSequenceCompleted(session, sequenceId, frameNumber));
        }

        @Override
        public void onCaptureSequenceAborted(CameraCaptureSession session, int sequenceId) {
            executor.execute(() -> callback.onCaptureSequenceAborted(session, sequenceId));
        }

        @Override
        public void onCaptureBufferLost(CameraCaptureSession session, CaptureRequest request, Surface target, long frameNumber) {
            executor.execute(() -> callback.onCaptureBufferLost(session, request, target, frameNumber));
        }
    }

    /**
     * Re-posts every session state callback onto the given executor.
     */
    static final class ExecutorStateCallback extends CameraCaptureSession.StateCallback {

        /**
         * Same role as the capture adapter's field: the wrapped state callback sees every event
         * with the platform's arguments.
         */
        final CameraCaptureSession.StateCallback callback;
        private final Executor executor;

        ExecutorStateCallback(
                @NonNull Executor executor,
                @NonNull CameraCaptureSession.StateCallback callback) {
            this.executor = executor;
            this.callback = callback;
        }

        @Override
        public void onConfigured(CameraCaptureSession session) {
            // Every state event is queued the same way, so the wrapped callback sees onConfigured,
            // onReady, onActive and the rest in the order the executor runs them.
            executor.execute(() -> callback.onConfigured(session));
        }

        @Override
        public void onConfigureFailed(CameraCaptureSession session) {
            executor.execute(() -> callback.onConfigureFailed(session));
        }

        @Override
        public void onReady(CameraCaptureSession session) {
            executor.execute(() -> callback.onReady(session));
        }

        @Override
        public void onActive(CameraCaptureSession session) {
            executor.execute(() -> callback.onActive(session));
        }

        @Override
        public void onCaptureQueueEmpty(CameraCaptureSession session) {
            executor.execute(() -> callback.onCaptureQueueEmpty(session));
        }

        @Override
        public void onClosed(CameraCaptureSession session) {
            // This event is raised once the session has closed, so the session passed on is
            // already closed when the task runs.
            executor.execute(() -> callback.onClosed(session));
        }

        @Override
        public void onSurfacePrepared(CameraCaptureSession session, Surface surface) {
            executor.execute(() -> callback.onSurfacePrepared(session, surface));
        }
    }
}
