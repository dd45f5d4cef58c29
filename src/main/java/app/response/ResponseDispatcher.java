/*
 * Passes a response's success flag, headers, body and status code to one listener on the main
 * thread by posting each dispatch to a main-looper handler.
 */
package app.response;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

/**
 * Delivers an HTTP response, or its timeout, to the listener on the main looper.
 */
public class ResponseDispatcher {

    public interface Listener {
        void onResponse(Boolean success, JSONObject headers, byte[] body, int responseCode);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private Listener listener = null;

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void dispatch(final Boolean success, final JSONObject headers, final byte[] body, final int responseCode) {
        handler.post(() -> {
            // Checked when the posted task runs, so a listener cleared before then drops the
            // response.
            if (listener != null) {
                listener.onResponse(success, headers, body, responseCode);
            }
        });
    }
}
