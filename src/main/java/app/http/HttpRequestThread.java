/*
 * Runs one HTTP request on its own thread and reports either the real response or a 408 timeout to
 * a ResponseCallback. For the Default route, sendRequest starts the thread right away. For Wi-Fi
 * or cellular, it first asks NetworkMonitor for a matching network and starts the thread when that
 * search reports back, possibly with a null network. The HttpCommand response and the timer tick
 * both pass through the request's ResponseDispatcher. Its forwarder stops the timer and clears the
 * callback on the first delivery, so a later response or tick is dropped.
 */
package app.http;

import android.net.Network;
import android.net.NetworkCapabilities;
import android.util.Log;

import org.json.JSONObject;

import activity.RepeatingTimer;
import app.response.ResponseDispatcher;

public class HttpRequestThread extends Thread implements Runnable, HttpCommand.ResponseListener, RepeatingTimer.TickListener
{
	private static String TAG = "AHTTPClient";
	private ResponseDispatcher responder;
	private String method;
	private String url;
	private JSONObject headers;
	private byte[] body;
	private boolean followRedirects;
	private Network network;
	private ResponseCallback callback;
	private RepeatingTimer timer = null;
	
	public interface ResponseCallback
	{
		void onResponse(Boolean success, JSONObject headers, byte[] body, int responseCode);
	}
	public enum NetworkRoute
	{
		Default,
		Cellular,
		WiFi
	}
	private static void logError(String message)
	{
		Log.e(TAG, message);
	}
	/**
	 * sendRequest only calls this for non-Default routes; anything else logs and yields -1.
	 */
	private static int transportTypeForRoute(NetworkRoute route)
	{
		switch (route)
		{
			case WiFi:
				return NetworkCapabilities.TRANSPORT_WIFI;
			case Cellular:
				return NetworkCapabilities.TRANSPORT_CELLULAR;
			default:
				logError("getTransportTypeForRoute, Unexpected Route: " + route);
				return -1;
		}
	}
	public static void sendGet(NetworkRoute route, String url, JSONObject headers, long timeoutSeconds, ResponseCallback listener)
	{
		sendRequest(route, "GET", url, headers, null, timeoutSeconds, true, listener);
	}
	public static void sendPost(NetworkRoute route, String url, JSONObject headers, byte[] body, long timeoutSeconds, ResponseCallback listener)
	{
		sendRequest(route, "POST", url, headers, body, timeoutSeconds, true, listener);
	}
	public static void sendPostWithDefaultTimeout(NetworkRoute route, String url, JSONObject headers, byte[] body, ResponseCallback listener)
	{
		// Passing -1 makes the constructor fall back to its 60-second timeout.
		sendRequest(route, "POST", url, headers, body, -1, true, listener);
	}
	public static void sendRequest(NetworkRoute route, String method, String url, JSONObject headers, byte[] body, long timeoutSeconds, boolean followRedirects, ResponseCallback listener)
	{
		ResponseDispatcher responder = new ResponseDispatcher();
		if (route == NetworkRoute.Default)
		{
			logVerbose("sendRequest, Default route - creating HTTP client");
			// A null network makes HttpCommand connect over the system default route.
			new HttpRequestThread(null, method, url, headers, body, timeoutSeconds, followRedirects, listener, responder).start();
		}
		else
		{
			NetworkMonitor.TransportSearchCallback callback = new NetworkMonitor.TransportSearchCallback() 
			{
				@Override
				public void onNetworkTransportSearchResult(int transportType, Network network) 
				{
					// If a Network became available, make the request on that network. Otherwise, just use the system default.
					new HttpRequestThread(network, method, url, headers, body, timeoutSeconds, followRedirects, listener, responder).start();
				}
			};
			int transport = transportTypeForRoute(route);
			logVerbose("sendRequest, Route " + route + ", Should be sent over Transport: " + transport);
			// NetworkMonitor may answer synchronously inside this call or later from a
			// ConnectivityManager callback, so the request thread can be started from either
			// thread.
			NetworkMonitor.findNetworkForTransport(transport, callback);
		}
	}
	private HttpRequestThread(Network network, String method, String url, JSONObject headers, byte[] body, long timeoutSeconds, boolean followRedirects, ResponseCallback listener, ResponseDispatcher responder)
	{
		this.network = network;
		this.method = method;
		this.url = url;
		this.headers = headers;
		this.body = body;
		this.followRedirects = followRedirects;
		this.callback = listener;
		this.responder = responder;
		this.responder.setListener(new ResponseForwarder());
		// The timeout is given in seconds; non-positive values fall back to 60 seconds.
		long timeoutMs = timeoutSeconds * 1000L;
		// Example: 30 seconds gives 30000 ms, while 0 or -1 give 60000.
		if (timeoutMs <= 0)
			timeoutMs = 60000;
		// The timer starts in the constructor, so the timeout covers the whole request from thread
		// creation, not the network search before it.
		this.timer = new RepeatingTimer(this, 1, timeoutMs);
		this.timer.start();
	}
	private class ResponseForwarder implements ResponseDispatcher.Listener
	{
		@Override
		public void onResponse(Boolean success, JSONObject headers, byte[] body, int responseCode)
		{
			// Stopping the timer on the first delivery keeps a later tick from producing a second,
			// timeout result.
			if (timer != null)
			{
				timer.stop();
				timer = null;
			}
			// Clearing callback means only the first of response or timeout reaches the caller.
			if (callback != null)
			{
				callback.onResponse(success, headers, body, responseCode);
				callback = null;
			}
		}
	}
	private static void logVerbose(String message)
	{
		Log.v(TAG, message);
	}
	@Override
	public void onResponse(Boolean success, JSONObject headers, byte[] body, int responseCode)
	{
		logVerbose("onHTTPCommandResponse, Success: " + success);
		responder.dispatch(success, headers, body, responseCode);
	}
	@Override
	public void onTick(int timerID)
	{
		if (timer != null)
		{
			timer.stop();
			timer = null;
		}
		// The request thread is not interrupted, so its late response still arrives and is
		// discarded by the forwarder.
		responder.dispatch(Boolean.FALSE, null, null, HttpCommand.HTTP_RESPONSE_REQUEST_TIMEOUT);
	}
	@Override
	public void run()
	{
		try
		{
			// sendCommand blocks until the response has been passed to onResponse, then
			// disconnects.
			HttpCommand.sendCommand(network, method, url, headers, body, followRedirects, this);
		}
		catch (Exception e)
		{
			logError("run, Exception: " + e);
		}
	}
}
