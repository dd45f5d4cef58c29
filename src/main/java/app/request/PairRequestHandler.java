/*
 * Supplies fixed device and app identity values, plus the current session id, for pairing. The
 * constructor builds one read-only "connect" node of five fields under a "pair" group, so getNodes
 * is usable before initialise runs. A single PairAccessor answers every read synchronously by
 * mapping each requested field id to a value.
 */
package app.request;

import android.os.Build;
import android.util.Log;

import activity.SessionTracker;
import app.node.SettingsField;
import app.node.SettingsListener;
import app.node.SettingsFieldValue;
import app.node.SettingsTreeNode;

//
// A request handler that is used to supply device
// information for the pairing process
//
public class PairRequestHandler extends RequestHandler {

	// Diagnostic logging
	private static String logTag = "RequestHandlerPair";
	private static void logVerbose(String msg) {
		Log.v(logTag, msg);
	}

	private SettingsListener accessor;
	private SettingsField[] connectFields;
	private SettingsTreeNode[] connectNodes;
	private SettingsTreeNode[] pairNodes;

	/**
	 * These keys serve both as field ids in the node and as lookup keys in getDeviceValue.
	 * Changing one side alone makes that field return an empty string.
	 */
	private final String osNameKey = "osName";
	private final String osVersionKey = "osVersion";
	private final String appNameKey = "appName";
	private final String appVersionKey = "appVersion";
	private final String appSessionIdKey = "appSessionId";

	private class PairAccessor extends SettingsListener {

		private String getDeviceValue(String key) {

			// The session id is read on every lookup, so it reflects the session current at
			// request time.
			String appSessionId = SessionTracker.getSessionIdString();

			if (key.equals(osNameKey)) {
				return "android";
			}
			else if (key.equals(osVersionKey)) {
				return Build.VERSION.RELEASE;
			}
			else if (key.equals(appNameKey)) {
				return "com.example.deviceapp";
			}
			else if (key.equals(appVersionKey)) {
				return Integer.toString(2801);
			}
			else if (key.equals(appSessionIdKey)) {
				return appSessionId;
			}
			else {
				return "";
			}
		}
		@Override
		public void getLeafContents(SettingsCallback callback, String requestId, SettingsTreeNode node, String[] names) {
			// The response always holds exactly one value per requested name, in request order.
			// Unknown names get an empty string rather than failing the request.
			SettingsFieldValue[] values = new SettingsFieldValue[names.length];
			for (int i = 0; i < names.length; i++) {
				String key = names[i];
				String value = getDeviceValue(key);
				values[i] = new SettingsFieldValue(key, value);
			}
			callback.returnGetResponse(requestId,values);
		}
	}

	public PairRequestHandler() {

		this.accessor = new PairAccessor();

		this.connectFields = new SettingsField[]{
			createField(osNameKey, "OS Name"),
			createField(osVersionKey, "OS Version"),
			createField(appNameKey, "App Name"),
			createField(appVersionKey, "App Version"),
			createField(appSessionIdKey, "App Session Id")
		};

		this.connectNodes = new SettingsTreeNode[]{
			createNode("connect", "Connect Information",
					this.connectFields, SettingsTreeNode.AccessMode.READ_ONLY, this.accessor)
		};

		this.pairNodes = new SettingsTreeNode[] {
			createGroup("pair", "Pairing Information", this.connectNodes)
		};
	}

	@Override
	public SettingsTreeNode[] getNodes() {
		return this.pairNodes;
	}

	@Override
	public void initialise () {
		// Does nothing but log. All node setup already happened in the constructor.
		logVerbose(">> initialise");

		logVerbose("<< initialise");
	}
}
