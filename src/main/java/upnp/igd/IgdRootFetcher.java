package upnp.igd;

import android.util.Log;

import org.json.JSONObject;

import activity.ParamMap;
import app.http.HttpRequestThread;

//- Fetches the IGD root description document, and hands the parsed device and service
// attributes to a callback.


public class IgdRootFetcher implements HttpRequestThread.ResponseCallback
{
    private static String tag = "IGDRootFetcher";		//Logging tag
    private String url;									//Req Url
    private RootCallback callback;				//Callbacks to the caller



    protected IgdRootFetcher(String url, RootCallback callback) {
        this.url = url;
        this.callback = callback; }

    //- Called to fetch the root document.
    static void fetch(String url, RootCallback callback) {
        IgdRootFetcher fetcher = new IgdRootFetcher(url, callback);
        fetcher.sendRequest(); }


    //- Sends the root request.
    void sendRequest() {
        // Sent over WiFi only, with the same 10L timeout argument as the SOAP actions.
        HttpRequestThread.sendGet(HttpRequestThread.NetworkRoute.WiFi, url, null, 10L, this); }


    //HTTP response to the root request.
    @Override
    public void onResponse(Boolean ok, JSONObject headers, byte[] body, int code) {
        // Without a callback there is nobody to notify, so the response is dropped.
        if (callback == null) { logWarning("onHTTPClientResponse, No client observer"); return; }
        if (!ok) {
            logWarning("onHTTPClientResponse, Root request failed");
            callback.onRootResult(false, null, null);
            return;
        }
        // A successful request with no body still counts as a failure.
        if (body == null) { //Router did not supply an XML response
            logWarning("onHTTPClientResponse, No root payload received");
            callback.onRootResult(false, null, null);
            return;
        }
        // Only a parse failure yields null. Zero devices or services still count as success here
        // and are rejected later by IgdClientImpl.
        IgdRootParser.RootDescription root = IgdRootParser.parse(body);
        if (root == null) { //Could not parse XML response
            logWarning("onHTTPClientResponse, Could not parse root response");
            callback.onRootResult(false, null, null);
            return;
        }
        ParamMap[] devices = root.devices; //Success
        ParamMap[] services = root.services;
        callback.onRootResult(true, devices, services); }

    private static void logWarning(String msg) { Log.w(tag, msg); }



    public interface RootCallback {
        void onRootResult(boolean ok, ParamMap[] devices, ParamMap[] services); }
}
