/*
 * Exposes three read-only diagnostic values about the device's internet access and answers
 * requests for them. initialise builds one "networkaccess" group holding three nodes, and each
 * node has its own listener. The route value comes straight from ConnectivityManager. The external
 * address and the host connection values each send an HTTP GET and answer later from an observer,
 * which parses the JSON reply. Failures on the HTTP paths come back as readable text values rather
 * than a failed status. The only exception is a request that names no known field.
 */
package app.request;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.util.Log;

import activity.Utils;
import app.context.ActivityProvider;
import app.context.ConfigUtils;
import app.http.HttpRequestThread;
import app.node.SettingsField;
import app.node.SettingsFieldValue;
import app.node.SettingsListener;
import app.node.SettingsTreeNode;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

// A RequestHandler that uses HTTP to test the external network
// connections of the device. It has the following nodes:
// -- Route
// --- Active Route to Internet
// -- External address
// ---  The IP / address to which requests to the internet are routed
// -- HostUrl Connection
// --- Whether get requests to the internet work
//
public class NetworkRequestHandler extends RequestHandler {

	/**
	 * Both URLs are read from ConfigUtils once, when the class loads. The echo URL must answer
	 * with JSON carrying an "ip" field.
	 */
	private static final String externalAddressUrl = ConfigUtils.getEchoUrl();
    private static final String hostConnectUrl = ConfigUtils.getAccessCheckUrl();

    /**
     * The host check passes only when the reply's JSON field named by responseKey equals
     * expectedResponse exactly.
     */
    private static final String responseKey = ConfigUtils.getAppId();
    private static final String expectedResponse = ConfigUtils.getFlowName();

    /**
     * This stays null until initialise runs, so getNodes returns null before then.
     */
    private SettingsTreeNode[] nodes;
	private static String logTag = "RequestHandlerNetworkConnection";

	// Diagnostic logging
    private static void logError(String msg) {
        Log.e(logTag, msg);
    }
    private static void logVerbose(String msg) {
        Log.v(logTag, msg);
    }

	public NetworkRequestHandler() {}

	@Override
	public SettingsTreeNode[] getNodes() {
		return nodes;
	}

	@Override
	public void initialise () {

		// Each node has a separate listener, so a request for one node never reaches another
		// node's fetch logic.
		final RouteAccessor routeObserver = new RouteAccessor();
		final ExternalAddressAccessor externalObserver = new ExternalAddressAccessor();
		final HostConnectAccessor hostObserver = new HostConnectAccessor();

		// Create the field for accessing the route
		final SettingsField[] routeFields = new SettingsField[] {
			createField("route", "Route to Internet")
		};

		// Create the field for accessing the external address
		final SettingsField[] externalAddressFields = new SettingsField[] {
			createField("address", "External Address")
		};

		// Create the field for accessing the host connection
		final SettingsField[] hostConnectFields = new SettingsField[] {
			createField("connect", "Connect to Internet")
		};

		// Create the network nodes
		final SettingsTreeNode[] connectionNodes = new SettingsTreeNode[] {

			// Route to the internet
			createNode("internet", "Internet Connection", routeFields, SettingsTreeNode.AccessMode.READ_ONLY, routeObserver),

			// Internet external address
			createNode("externaladdress", "External Address", externalAddressFields, SettingsTreeNode.AccessMode.READ_ONLY, externalObserver),

			// Connect to the internet
			createNode("hostconnect", "Host Connection", hostConnectFields, SettingsTreeNode.AccessMode.READ_ONLY, hostObserver)
		};
		// The field ids "route", "address" and "connect" must match the strings the accessors
		// compare against, or every request fails as unsupported.
		this.nodes = new SettingsTreeNode[] {
			createGroup("networkaccess", "Network Access", connectionNodes)
		};
	}

	// Handle Route requests
	static private class RouteAccessor extends SettingsListener {
        @Override
        public void getLeafContents(SettingsCallback callback, String requestId, SettingsTreeNode node, String[] names) {
			logVerbose("NetworkRouteAccessor::getLeafContents, Node: " + node.nodeId);

			final List<SettingsFieldValue> values = new ArrayList<SettingsFieldValue>();

			for (String name: names) {
				if ("route".equals(name)) {
					String route = this.getActiveNetworkType();
					values.add(new SettingsFieldValue("route",route));
                }
            }
            if (values.size() == 0) {
				logError("NetworkRouteAccessor::getLeafContents, unsupported fields requested");
                callback.returnGetStatus(requestId,false);
            }
            else {
                callback.returnGetResponse(requestId,values.toArray(new SettingsFieldValue[0]));
            }
        }

		// Get the active network for the current process. Returns unknown
        // if it cannot be determined
        public String getActiveNetworkType() {
            // The context comes from the ActivityProvider singleton. If the system service is
            // unavailable, the result falls back to "unknown".
            final Context context = ActivityProvider.getInstance().getContext();
            final ConnectivityManager connectivityManager = (ConnectivityManager)
                    context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (connectivityManager == null) {
                return "unknown";
            }
            // The active network may be null. describeTransport then reports "none" because no
            // capabilities can be found for it.
            final Network activeNetwork = connectivityManager.getActiveNetwork();
            return describeTransport(connectivityManager, activeNetwork);
        }

        public String describeTransport(ConnectivityManager cm, Network network) {
            final NetworkCapabilities capabilities = cm.getNetworkCapabilities(network);
            if (capabilities == null) {
                return "none";
            }
            // The order of checks decides the answer when several transports are present. For
            // example, a network reporting both wifi and vpn is described as "wifi".
            if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                return "wifi";
            } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                return "cellular";
            } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                return "ethernet";
            } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)) {
                return "bluetooth";
            } else if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) {
                return "vpn";
            }
            // Any transport not tested above, or a network with no transports, is reported as
            // "unknown".
            return "unknown";
        }
	}

	// Handle IP Address requests
	static private class ExternalAddressAccessor extends SettingsListener {
        @Override
        public void getLeafContents(SettingsCallback callback, String requestId, SettingsTreeNode node,
                                        String[] names)
		{
			logVerbose("ExternalAddressAccessor::getLeafContents, Node: " + node.nodeId);

			boolean found = false;

			for (String name: names) {
				if ("address".equals(name)) {
					AddressObserver observer = new AddressObserver(callback, requestId);
					String separator = "?";
					// Appends to an existing query where there is one. For example, "…/echo?x=1"
					// becomes "…/echo?x=1&time=<seconds>", while "…/echo" becomes
					// "…/echo?time=<seconds>".
					if (NetworkRequestHandler.externalAddressUrl.contains("?")) {
						separator = "&";
					}
					// The current time in seconds makes requests sent in different seconds use
					// different URLs.
					String requestTag = "time=" + Utils.currentTimeSeconds();
					String request = NetworkRequestHandler.externalAddressUrl +
									separator + requestTag;
					// Sent over the WiFi route with no extra headers and a timeout argument of 10.
					HttpRequestThread.sendGet(HttpRequestThread.NetworkRoute.WiFi, request, new JSONObject(), 10, observer);
					found = true;
				}
			}
			if (!found) {
				logError("ExternalAddressAccessor::getLeafContents, unsupported fields requested");
				callback.returnGetStatus(requestId,false);
			}
		}

		// Used to convert the response to a request to a value
		static class AddressObserver implements HttpRequestThread.ResponseCallback {

			/**
			 * The callback and requestId are captured so that the asynchronous reply is delivered
			 * to the request that started it.
			 */
			private final SettingsListener.SettingsCallback callback;
			private final String requestId;

			AddressObserver(SettingsListener.SettingsCallback callback, String requestId) {
				this.callback = callback;
				this.requestId = requestId;
			}

			/**
			 * Always delivers a successful response. On the failure paths the value is the text
			 * "Request failed (code)" rather than an address.
			 */
			public void deliverAddress(String address) {
				SettingsFieldValue[] values = new SettingsFieldValue[] {
					new SettingsFieldValue("address",address)
				};
				this.callback.returnGetResponse(this.requestId,values);
			}

			@Override
			public void onResponse(Boolean success, JSONObject headers, byte[] data, int statusCode) {

				String address;

				// A transport failure or empty body gives, for example, "Request failed (503)" for
				// status 503.
				if (!success || data == null) {
					logError(String.format("ExternalAddressObserver: %s: %d: failed", this.requestId, statusCode));
					address = String.format("Request failed (%d)", statusCode);
					this.deliverAddress(address);
					return;
				}

				JSONObject responseData = null;
				try {
					String responseString = new String(data, StandardCharsets.UTF_8);
					responseData = new JSONObject(responseString);
				}
				catch (JSONException ex) {

					logError(String.format("ExternalAddressObserver: %s: %d: invalid json: %s: %s",
							this.requestId, statusCode, data, ex.getMessage()));

					address = String.format("Request failed (%d)", statusCode);
					this.deliverAddress(address);
					return;
				}

				// optString returns an empty string when "ip" is missing, and that case is treated
				// as a failure below.
				address = responseData.optString("ip");
				if ("".equals(address)) {
					logError(String.format("ExternalAddressObserver: %s: %d: missing ip in response: %s",
					this.requestId, statusCode, data));

					address = String.format("Request failed (%d)", statusCode);
					this.deliverAddress(address);
					return;
				}
				// Keeps only the text before the first comma, so an "ip" value of "first, second"
				// is reported as "first".
				int commaIndex = address.indexOf(",");
				if (commaIndex >= 0) {
					address = address.substring(0, commaIndex);
				}

				this.deliverAddress(address);
			}
		}
	}

	// Handle HostUrl connect requests
	static private class HostConnectAccessor extends SettingsListener {
        @Override
        public void getLeafContents(SettingsCallback callback, String requestId, SettingsTreeNode node, String[] names)
        {
			logVerbose("HostConnectAccessor::getLeafContents, Node: " + node.nodeId);

			boolean found = false;

			for (String name: names) {
				if ("connect".equals(name)) {
					HostConnectObserver observer = new HostConnectObserver(callback, requestId);
					String separator = "?";
					if (NetworkRequestHandler.hostConnectUrl.contains("?")) {
						separator = "&";
					}
					String requestTag = "time=" + Utils.currentTimeSeconds();
					String request = NetworkRequestHandler.hostConnectUrl +
							separator + requestTag;
					HttpRequestThread.sendGet(HttpRequestThread.NetworkRoute.WiFi, request, new JSONObject(), 5, observer);
					found = true;
				}
			}
			if (!found) {
				logError("HostConnectAccessor::getLeafContents, unsupported fields requested");
				callback.returnGetStatus(requestId,false);
			}
		}

		static class HostConnectObserver implements HttpRequestThread.ResponseCallback {

			private final SettingsListener.SettingsCallback callback;
			private final String requestId;

			HostConnectObserver(SettingsListener.SettingsCallback callback, String requestId) {
				this.callback = callback;
				this.requestId = requestId;
			}

			/**
			 * Always returns a successful response. The outcome is carried in the text of the
			 * "connect" field.
			 */
			public void deliverResult(boolean result) {
				String text = "Connect Failed";
				if (result) {
					text = "Connected";
				}
				SettingsFieldValue[] values = new SettingsFieldValue[] {
					new SettingsFieldValue("connect", text)
				};
				this.callback.returnGetResponse(this.requestId,values);
			}

			@Override
			public void onResponse(Boolean success, JSONObject headers, byte[] data, int statusCode) {

				String message;

				// A transport failure, a body that is not JSON, or a mismatched key all end in
				// "Connect Failed". Only the message written to the log tells them apart.
				if (!success || data == null) {
					message = String.format("HostConnectObserver: %s: %d: failed", this.requestId, statusCode);
					logError(message);
					this.deliverResult(false);
					return;
				}

				JSONObject responseData = null;
				try {
					String responseString = new String(data, StandardCharsets.UTF_8);
					responseData = new JSONObject(responseString);
				}
				catch (JSONException ex) {

					message = String.format("HostConnectObserver: %s: %d: invalid json: %s: %s",
							this.requestId, statusCode, data, ex.getMessage());

					logError(message);
					this.deliverResult(false);
					return;
				}

				// Any status code passes, as long as the JSON body holds the expected value under
				// the configured key.
				String key = responseData.optString(NetworkRequestHandler.responseKey);
				if (!NetworkRequestHandler.expectedResponse.equals(key)) {
					message = String.format("HostConnectObserver: %s: %d: " +
							"response data does not match the expected content: %s",
							this.requestId, statusCode, data);
					logError(message);
					this.deliverResult(false);
					return;
				}
				this.deliverResult(true);
			}
		}
	}
}
