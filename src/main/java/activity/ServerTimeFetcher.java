/*
 * Fetches the current server time over HTTP and hands it to a TimeCallback together with the
 * network route used. fetchServerTime reads the URL from SessionStore and sends a GET through
 * HttpRequestThread, passing itself as the response callback. onResponse expects a JSON body with
 * a numeric timeNow field. The failure paths here report -1 instead of throwing, so a callback
 * must treat -1 as "no time".
 */
package activity;

import android.util.Log;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

import app.context.SessionStore;
import app.http.HttpRequestThread;
import app.http.HttpRequestThread.NetworkRoute;

public class ServerTimeFetcher implements  HttpRequestThread.ResponseCallback {
    /**
     * Echoed back in each callback so the receiver can tell which route a result belongs to.
     */
    NetworkRoute networkRoute;

    static private void logError(String message) {
        Log.e("ServerTimeFetcher", message);
    }

    static private void logVerbose(String message) {
        Log.v("ServerTimeFetcher", message);
    }

    static private void logWarning(String message) {
        Log.w("ServerTimeFetcher", message);
    }


    public interface TimeCallback {
        void onTimeReceived(NetworkRoute networkRoute, long timeNow);
    }

    TimeCallback callback;

    public ServerTimeFetcher(NetworkRoute networkRoute, TimeCallback callback) {
        this.networkRoute = networkRoute;
        this.callback = callback;
    }

    // Entry point to get server time
    //
    public void fetchServerTime() {
        String timeUrl = SessionStore.getInstance().getValue("time-now-url");
        logVerbose("fetchServerTime, Time Url: " + timeUrl);
        if (timeUrl == null) {
            logError("fetchServerTime, No Time Url set");
            callback.onTimeReceived(networkRoute, -1);
            return;
        }

        // This object is the ResponseCallback, so the result is delivered through onResponse.
        HttpRequestThread.sendGet(networkRoute, timeUrl, new JSONObject(), 5L, this);
    }

    @Override
    public void onResponse(Boolean success, JSONObject headers, byte[] responsePayload, int responseCode) {
        logVerbose("onHTTPClientResponse");
        if (responsePayload == null) {
            logVerbose("onHTTPClientResponse, No response payload");
            callback.onTimeReceived(networkRoute, -1);
            return;
        }
        try {
            String responseString = new String(responsePayload, StandardCharsets.UTF_8);
            logVerbose("onHTTPClientResponse, Body: " + responseString);
            if (responseString.equals("")) {
                logWarning("onHTTPClientResponse, Empty response");
                callback.onTimeReceived(networkRoute, -1);
                return;
            }
            // optLong returns -1 when timeNow is absent or not numeric, so a server value of -1
            // looks the same as a miss. Body {"timeNow":42} yields 42, and invalid JSON throws
            // into the catch.
            long timeNow = (new JSONObject(responseString)).optLong("timeNow", -1);
            if (timeNow == -1) {
                logWarning("onHTTPClientResponse, No time received: " + responseString);
                callback.onTimeReceived(networkRoute, -1);
                return;
            }
            logVerbose("onHTTPClientResponse, Time Now: " + timeNow);
            callback.onTimeReceived(networkRoute, timeNow);
            return;

        } catch (Exception ex) {
            logWarning("onHTTPClientResponse, Exception: " + ex);
            callback.onTimeReceived(networkRoute, -1);
            return;
        }
    }
}
