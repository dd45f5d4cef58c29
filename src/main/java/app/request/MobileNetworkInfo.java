/*
 * Exposes mobile network, SIM and data details as a read-only settings tree: one "mobile" group
 * holding three nodes, each answered by its own listener. A PhoneStateListener registered in
 * initialise caches signal strength, roaming, service state, selection mode and operator name as
 * strings. The network node's reader combines those cached strings with live TelephonyManager and
 * Settings lookups. Network-node requests are queued and answered only after NetworkMonitor
 * reports a cellular Network, which the local address lookup then uses; the SIM and data nodes
 * answer at once through the callback. close runs the base close and then stops the phone
 * listener.
 */
package app.request;

import android.content.ContentResolver;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.ServiceState;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import app.context.ActivityProvider;
import app.http.NetworkMonitor;
import app.node.SettingsField;
import app.node.SettingsFieldValue;
import app.node.SettingsListener;
import app.node.SettingsTreeNode;
import app.builder.RequestBuilder;

import com.obrinor.fixgenius.R;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class MobileNetworkInfo extends RequestHandler {

	/**
	 * Built once in initialise and null before it; getNodes hands out this array as is.
	 */
	private SettingsTreeNode[] groups;
	/**
	 * One provider per node: the network node uses this one, and the sim and data nodes use the
	 * next two, as wired in initialise.
	 */
	private AsyncInfoReader networkProvider = new AsyncInfoReader();
	private SimInfoProvider simProvider = new SimInfoProvider();
	private DataInfoProvider dataProvider = new DataInfoProvider();
	/**
	 * Percentage text from 0 to 100, written only by onSignalStrengthsChanged; it stays empty
	 * until the first usable reading.
	 */
	private String signalStrength = "";
	private String signal2g = "";
	private String signal3g = "";
	private String signal4g = "";
	/**
	 * These four hold the last localized text written by onServiceStateChanged and stay empty
	 * until that callback first runs.
	 */
	private String roamingStatus = "";
	private String serviceStateText = "";
	private String selectionModeText = "";
	private String operatorName = "";
	
	/**
	 * Taken once from ActivityProvider in the constructor; used for strings, the content resolver
	 * and system services.
	 */
	private final Context appContext;
	private final TelephonyManager telephonyManager;

	/**
	 * Registered in initialise and unregistered in close; its callbacks only update the cached
	 * fields and never reply to requests.
	 */
	final PhoneStateListener phoneListener = new PhoneStateListener() {

		@Override
		public void onSignalStrengthsChanged(SignalStrength signalStrength) {
			// GSM signal strength
			int strength = -1;
			final int STRENGTH_UNAVAILABLE = -1;
			final int STRENGTH_MAX_VALUE = 100;
			// The code treats 99 as no reading and scales any other value from the 0..31 range to
			// 0..100 by integer division, e.g. 15 * 100 / 31 = 1500 / 31 = 48.
			int level = signalStrength.getGsmSignalStrength();
			if (level != 99)
				strength = level * STRENGTH_MAX_VALUE / 31;
					
			// LTE signal strength
			if (strength == STRENGTH_UNAVAILABLE) {
				try {
					// The empty array is passed as the varargs array, so the reflective call
					// receives no arguments.
					final Class<?> noArguments[] = new Class<?>[0];
					for (Method m : SignalStrength.class.getMethods()) {
						if (m.getName().equals("getLteSignalStrength")) {
							int lteLevel = (Integer)(m.invoke(signalStrength, (Object[])noArguments));
							if (lteLevel != 99)
								strength = lteLevel * STRENGTH_MAX_VALUE / 31;
						}
					}
				} catch (Exception e) {}
			}
			
			// Readings above 31 would scale past 100, e.g. 40 gives 4000 / 31 = 129, so the value
			// is capped at 100.
			if (strength > STRENGTH_MAX_VALUE)
				strength = STRENGTH_MAX_VALUE;
			
			// With no usable reading the previous text is kept, so a stale value can outlive a
			// lost signal.
			if (strength > STRENGTH_UNAVAILABLE)
				MobileNetworkInfo.this.signalStrength = String.valueOf(strength);
		}


		@Override
		public void onServiceStateChanged(ServiceState serviceState) {
			// Resources come from the context ActivityProvider holds at each callback, not from
			// appContext.
			final Context context = ActivityProvider.getInstance().getContext();
			
			// Roaming status
			roamingStatus = serviceState.getRoaming() ? 
					context.getString(R.string.MOBILE_NETWORK_CURRENTLY_ROAMING_ROAMING) : 
					context.getString(R.string.MOBILE_NETWORK_CURRENTLY_ROAMING_NOT_ROAMING);
			
			// Service state
			switch (serviceState.getState()) {
				case ServiceState.STATE_EMERGENCY_ONLY://2
					serviceStateText = context.getString(R.string.MOBILE_NETWORK_SERVICE_STATE_EMERGENCY_CALLS_ONLY);
					break;
				case ServiceState.STATE_IN_SERVICE://0
					serviceStateText = context.getString(R.string.MOBILE_NETWORK_SERVICE_STATE_SERVICE_AVAILABLE);
					break;
				case ServiceState.STATE_OUT_OF_SERVICE://1
					serviceStateText = context.getString(R.string.MOBILE_NETWORK_SERVICE_STATE_NO_SERVICE);
					break;
				case ServiceState.STATE_POWER_OFF://3
					serviceStateText = context.getString(R.string.MOBILE_NETWORK_SERVICE_STATE_RADIO_OFF);
					break;
				default:
					serviceStateText = context.getString(R.string.MOBILE_NETWORK_SERVICE_STATE_UNKNOWN);
			}
			
			// Network selection mode
			final boolean isManualSelection = serviceState.getIsManualSelection();
			selectionModeText = isManualSelection ? 
					context.getString(R.string.MOBILE_NETWORK_SELECTION_MODE_MANUAL) :
					context.getString(R.string.MOBILE_NETWORK_SELECTION_MODE_AUTOMATIC);
			
			// Current Operator
			final String networkName = serviceState.getOperatorAlphaLong();
			operatorName = networkName;
		}
	};

	

	/**
	 * Holds the split numeric operator code; both parts default to empty so callers never see
	 * null.
	 */
	private class OperatorCode {
		public String mcc = "";
		public String mnc = "";
	}
	
	
	
	/**
	 * Takes the first three characters as mcc and the rest as mnc, e.g. "12345" gives "123" and
	 * "45". A null string or one of three characters or fewer leaves both parts empty.
	 */
	private OperatorCode parseOperator(String operator) {
		final OperatorCode operatorCode = new OperatorCode();
		if (operator != null && operator.length() > 3) {
			operatorCode.mcc = operator.substring(0, 3);
			operatorCode.mnc = operator.substring(3, operator.length());
		}
		return operatorCode;
	}
	
	
	
	/**
	 * The base close runs first. The listener is then detached with LISTEN_NONE so the cached
	 * fields stop changing.
	 */
	@Override
	void close() {
		super.close();
		telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_NONE);
	}

	
	
	@Override
	protected SettingsTreeNode[] getNodes() {
		return groups;
	}
	
	
	
	/**
	 * Answers SIM field requests synchronously. The reply array is indexed like fields, so a name
	 * matched by no branch leaves a null slot at its position rather than shortening the array.
	 */
	private class SimInfoProvider extends SettingsListener {
		
		@Override
		public void getLeafContents(SettingsListener.SettingsCallback callback, String requestId, SettingsTreeNode node, String[] fields) {
			String fieldValue = null;
			SettingsFieldValue[] values = new SettingsFieldValue[fields.length];
			for (int i = 0; i < fields.length; i++) {
				final String field = fields[i];
				fieldValue = null;
				// The unknown text is set first, so SIM states that the switch does not list, such
				// as SIM_STATE_UNKNOWN, keep it.
				if (field.equals("sim-status")) {
					fieldValue = appContext.getString(R.string.SIM_STATUS_UNKNOWN);
					final int simState = telephonyManager.getSimState();
					switch (simState) {
						case TelephonyManager.SIM_STATE_ABSENT: // GSM or CDMA is not present
							fieldValue = appContext.getString(R.string.SIM_STATUS_NOT_PRESENT);
							break;
						case TelephonyManager.SIM_STATE_NETWORK_LOCKED: // Locked by network provider
							fieldValue = appContext.getString(R.string.SIM_STATUS_NETWORK_PIN_REQUIRED);
							break;
						case TelephonyManager.SIM_STATE_PIN_REQUIRED: // PIN
							fieldValue = appContext.getString(R.string.SIM_STATUS_USER_PIN_REQUIRED);
							break;
						case TelephonyManager.SIM_STATE_PUK_REQUIRED: // PUK
							fieldValue = appContext.getString(R.string.SIM_STATUS_PUK_REQUIRED);
							break;
						case TelephonyManager.SIM_STATE_READY:
							fieldValue = appContext.getString(R.string.SIM_STATUS_READY);
							break;
					}
				}
				else if (field.equals("sim-serial-number")) {
					fieldValue = "";
				}
				else if (field.equals("sim-mcc")) {
					// The sim-mcc and sim-mnc branches each read getSimOperator separately and
					// keep only their own half of the parse.
					final String simOperator = telephonyManager.getSimOperator();
					final OperatorCode operatorCode = parseOperator(simOperator);
					fieldValue = operatorCode.mcc;
				}
				else if (field.equals("sim-mnc")) {
					final String simOperator = telephonyManager.getSimOperator();
					final OperatorCode operatorCode = parseOperator(simOperator);
					fieldValue = operatorCode.mnc;
				}
				else if (field.equals("sim-icc")) {
					// getSimCountryIso yields the SIM provider's country code; it is passed on
					// without any checks.
					fieldValue = telephonyManager.getSimCountryIso();
				}
				else if (field.equals("sim-operator-name")) {
					fieldValue = telephonyManager.getSimOperatorName();
				}
				if (fieldValue != null) {
					values[i] = new SettingsFieldValue(field, fieldValue);
				}
			}
			// The reply is sent on the caller's thread before this method returns.
			callback.returnGetResponse(requestId, values);
		}
		
	}
	
	
	
	/**
	 * Answers data field requests synchronously. Each field has its own try, so an exception drops
	 * only that slot and leaves it null, while the other fields are still filled.
	 */
	private class DataInfoProvider extends SettingsListener {
		
		@Override
		public void getLeafContents(SettingsListener.SettingsCallback callback, String requestId, SettingsTreeNode node, String[] fields) {
			String fieldValue = null;
			SettingsFieldValue[] values = new SettingsFieldValue[fields.length];
			final ContentResolver contentResolver = appContext.getContentResolver();
			
			for (int i = 0; i < fields.length; i++) {
				try {
					final String field = fields[i];
					fieldValue = null;
					if (field.equals("data-roaming-enabled")) {
						// getInt without a default throws when the setting is missing, and the
						// catch below then leaves the slot null. Values other than 0 and 1 also
						// leave it null.
						final int dataRoaming = Settings.Secure.getInt(contentResolver, Settings.Global.DATA_ROAMING);
						if (dataRoaming == 0) {
							fieldValue = appContext.getString(R.string.MOBILE_NETWORK_DATA_ROAMING_ENABLED_DISABLED);
						}
						else if (dataRoaming == 1) {
							fieldValue = appContext.getString(R.string.MOBILE_NETWORK_DATA_ROAMING_ENABLED_ENABLED);
						}
					}
					else if (field.equals("data-state")) {
						// The unknown text is set first, so a data state outside the four cases
						// keeps it.
						fieldValue = appContext.getString(R.string.MOBILE_NETWORK_DATA_STATE_UNKNOWN);
						final int dataState = telephonyManager.getDataState();
						switch (dataState) {
							case TelephonyManager.DATA_CONNECTED:
								fieldValue = appContext.getString(R.string.MOBILE_NETWORK_DATA_STATE_CONNECTED);
								break;
							case TelephonyManager.DATA_CONNECTING:
								fieldValue = appContext.getString(R.string.MOBILE_NETWORK_DATA_STATE_CONNECTING);
								break;
							case TelephonyManager.DATA_DISCONNECTED:
								fieldValue = appContext.getString(R.string.MOBILE_NETWORK_DATA_STATE_DISCONNECTED);
								break;
							case TelephonyManager.DATA_SUSPENDED:
								fieldValue = appContext.getString(R.string.MOBILE_NETWORK_DATA_STATE_SUSPENDED);
								break;
						}
					}
					else if (field.equals("data-enabled")) {
						// The default of 1 means a missing "mobile_data" setting is reported as
						// enabled.
						final int mobileData = Settings.Global.getInt(contentResolver, "mobile_data", 1);
						final boolean mobileDataEnabled = (mobileData == 1);
						fieldValue = mobileDataEnabled ?
								appContext.getString(R.string.MOBILE_NETWORK_DATA_ENABLED_ENABLED) :
								appContext.getString(R.string.MOBILE_NETWORK_DATA_ENABLED_DISABLED);
					}
					else if (field.equals("apn")) {
						fieldValue = "";
					}
					else if (field.equals("password")) {
						fieldValue = "";
					}
					if (fieldValue != null) {
						values[i] = new SettingsFieldValue(field, fieldValue);
					}
				} catch (Exception e) {
				}
			}
			callback.returnGetResponse(requestId, values);
		}
		
	}
	
	
	
	/**
	 * Serves the network node asynchronously. Requests wait in pendingRequests until
	 * NetworkMonitor returns a cellular Network, and then the whole batch is processed with that
	 * one result.
	 */
	private class AsyncInfoReader extends SettingsListener implements NetworkMonitor.TransportSearchCallback {

		/**
		 * Raw list of RequestInfo, guarded by this instance's monitor in both getLeafContents and
		 * onNetworkTransportSearchResult.
		 */
		private final List pendingRequests = new ArrayList();

		/**
		 * Unlike the other providers, this builds a compact list holding only the fields that got
		 * a value. The reply can therefore be shorter than request.fields while still following
		 * its order.
		 */
		private void processRequest(RequestInfo request, Network network) {
			String fieldValue = null;
			final ContentResolver contentResolver = appContext.getContentResolver();
			final List list = new ArrayList(request.fields.length);
			
			for (String field: request.fields) {
				try {
					fieldValue = null;
					// A field name that matches no case leaves fieldValue null, so it is left out
					// of the reply.
					switch (field) {
						case "signal-strength":
							fieldValue = signalStrength;
							break;
						case "signal-strength-2g":
							fieldValue = signal2g;
							break;
						case "signal-strength-3g":
							fieldValue = signal3g;
							break;
						case "signal-strength-4g":
							fieldValue = signal4g;
							break;
						case "current-cell-id":
							fieldValue = "";
							break;
						case "neighboring-cell-ids":
							fieldValue = "";
							break;
						case "currently-roaming":
							fieldValue = roamingStatus;
							break;
						case "service-state":
							fieldValue = serviceStateText;
							break;
						case "selection-mode":
							fieldValue = selectionModeText;
							break;
						case "network-name":
							fieldValue = operatorName;
							break;
						case "network-type":
							// Maps the radio technology to a generation label. The CDMA family and
							// unknown types share the unknown text, and any type not listed gives
							// an empty string.
							switch (telephonyManager.getNetworkType()) {
								case TelephonyManager.NETWORK_TYPE_UNKNOWN:
								case TelephonyManager.NETWORK_TYPE_CDMA:
								case TelephonyManager.NETWORK_TYPE_EVDO_0:
								case TelephonyManager.NETWORK_TYPE_EVDO_A:
								case TelephonyManager.NETWORK_TYPE_1xRTT:
								case TelephonyManager.NETWORK_TYPE_IDEN:
								case TelephonyManager.NETWORK_TYPE_EVDO_B:
								case TelephonyManager.NETWORK_TYPE_EHRPD:
									fieldValue = MobileNetworkInfo.this.appContext.getString(R.string.MOBILE_NETWORK_TYPE_UNKNOWN);
									break;
								case TelephonyManager.NETWORK_TYPE_GPRS:
								case TelephonyManager.NETWORK_TYPE_EDGE:
									fieldValue = MobileNetworkInfo.this.appContext.getString(R.string.MOBILE_NETWORK_TYPE_2GP);
									break;
								case TelephonyManager.NETWORK_TYPE_UMTS:
									fieldValue = MobileNetworkInfo.this.appContext.getString(R.string.MOBILE_NETWORK_TYPE_3G);
									break;
								case TelephonyManager.NETWORK_TYPE_HSDPA:
								case TelephonyManager.NETWORK_TYPE_HSUPA:
								case TelephonyManager.NETWORK_TYPE_HSPA:
								case TelephonyManager.NETWORK_TYPE_HSPAP:
									fieldValue = MobileNetworkInfo.this.appContext.getString(R.string.MOBILE_NETWORK_TYPE_3GP);
									break;
								case TelephonyManager.NETWORK_TYPE_LTE:
									fieldValue = MobileNetworkInfo.this.appContext.getString(R.string.MOBILE_NETWORK_TYPE_4G);
									break;
								default:
									fieldValue = "";
							}
							break;
						case "mcc":
							// The mcc and mnc cases each query getNetworkOperator and split it
							// with parseOperator, like the SIM branches.
							final String networkOperator = telephonyManager.getNetworkOperator();
							final OperatorCode operatorCode = parseOperator(networkOperator);
							fieldValue = operatorCode.mcc;
							break;
						case "mnc":
							final String networkOperator2 = telephonyManager.getNetworkOperator();
							final OperatorCode operatorCode2 = parseOperator(networkOperator2);
							fieldValue = operatorCode2.mnc;
							break;
						case "flight-mode":
							// Throws if the setting is missing; the catch below then drops the
							// field. Values other than 0 and 1 also drop it.
							final int airplaneMode = Settings.Global.getInt(contentResolver, Settings.Global.AIRPLANE_MODE_ON);
							if (airplaneMode == 0) {
								fieldValue = MobileNetworkInfo.this.appContext.getString(R.string.NO);
							}
							else if (airplaneMode == 1) {
								fieldValue = MobileNetworkInfo.this.appContext.getString(R.string.YES);
							}
							break;
						case "local-address":
							// Uses the Network delivered with the search result, which may be
							// null; getLocalAddress then returns an empty string.
							fieldValue = getLocalAddress(network);
							break;
					}
					if (fieldValue != null) {
						list.add(new SettingsFieldValue(field, fieldValue));
					}
				} catch (Exception e) {
				}
			}
			final SettingsFieldValue[] values = (SettingsFieldValue[])list.toArray(new SettingsFieldValue[0]);
			// The values go out through the RequestBuilder created for this request in
			// getLeafContents, which wraps the caller's callback.
			request.observerWrapper.postValues(request.requestId, values);
		}

		private String getLocalAddress(Network network) {
			final ConnectivityManager cm = (ConnectivityManager)appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (cm == null || network == null) {
				return "";
			}
			LinkProperties linkProperties = cm.getLinkProperties(network);
			if (linkProperties == null) {
				return "";
			}
			List<LinkAddress> linkAddresses = linkProperties.getLinkAddresses();
			StringBuilder sb = new StringBuilder();
			for (LinkAddress linkAddress: linkAddresses) {
				InetAddress address = linkAddress.getAddress();
				// Wildcard, link-local, loopback and multicast addresses are skipped, so only
				// routable addresses are listed.
				if (address.isAnyLocalAddress() || address.isLinkLocalAddress()
						|| address.isLoopbackAddress() || address.isMulticastAddress()) {
					continue;
				}
				String addressLine = linkAddress.getAddress().toString();
				// InetAddress.toString gives "host/address", and with no host name the text starts
				// with "/", which is cut off here.
				if (addressLine.startsWith("/")) {
					addressLine = addressLine.substring(1);
				}
				sb.append(addressLine).append(", ");
			}
			// Removes the separator left after the last address; the check avoids cutting an empty
			// builder.
			if (sb.length() > 0) {
				sb.setLength(sb.length() - 2);
			}
			return sb.toString();
		}


		/**
		 * Only queues the request here; the reply comes later from processRequest, on whatever
		 * thread delivers the search result.
		 */
		@Override
		public void getLeafContents(SettingsListener.SettingsCallback callback, String requestId, SettingsTreeNode node, String[] fields) {
			RequestBuilder observerWrapper = new RequestBuilder();
			observerWrapper.setCallback(callback);
			// Carries the wrapper, request id, node id and requested fields until the search
			// result arrives.
			final RequestInfo request = new RequestInfo(observerWrapper, requestId, node.nodeId, fields);
			synchronized (this) {
				pendingRequests.add(request);
				// Only the first pending request starts a network search; later ones are served with it
				if (pendingRequests.size() == 1) {
					NetworkMonitor.findNetworkForTransport(NetworkCapabilities.TRANSPORT_CELLULAR, this);
				}
			}
		}

		/**
		 * Copies and clears the queue under the lock, then processes the copy outside it. A
		 * request that arrives during processing therefore finds the queue empty and starts a new
		 * search instead of being lost.
		 */
		@Override
		public void onNetworkTransportSearchResult(int transportType, Network network) {
			List list;
			synchronized (this) {
				list = new ArrayList(pendingRequests);
				pendingRequests.clear();
			}
			Iterator iterator = list.iterator();
			while (iterator.hasNext()) {
				processRequest((RequestInfo)iterator.next(), network);
			}
		}
	}


	

	/**
	 * ActivityProvider must already hold a context when this runs, because the context and
	 * TelephonyManager are fetched here and kept for the object's lifetime.
	 */
	public MobileNetworkInfo() {
		appContext = ActivityProvider.getInstance().getContext();
		telephonyManager = (TelephonyManager)appContext.getSystemService(Context.TELEPHONY_SERVICE);
	}

	/**
	 * The field ids given to createField must match the strings the providers test for; a
	 * registered id without a matching branch would get no value.
	 */
	@Override
	protected void initialise() {
		final Context context = appContext;
		SettingsField[] networkFields = {
			createField("flight-mode", context.getString(R.string.MOBILE_NETWORK_FLIGHT_MODE)),
			createField("signal-strength", context.getString(R.string.MOBILE_NETWORK_SIGNAL_STRENGTH)),
			createField("currently-roaming", context.getString(R.string.MOBILE_NETWORK_CURRENTLY_ROAMING)),
			createField("service-state", context.getString(R.string.MOBILE_NETWORK_SERVICE_STATE)),
			createField("selection-mode", context.getString(R.string.MOBILE_NETWORK_SELECTION_MODE)),
			createField("network-name", context.getString(R.string.MOBILE_NETWORK_NAME)),
			createField("network-type", context.getString(R.string.MOBILE_NETWORK_TYPE)),
			createField("mcc", context.getString(R.string.MOBILE_NETWORK_MCC)),
			createField("mnc", context.getString(R.string.MOBILE_NETWORK_MNC)),
			createField("local-address", context.getString(R.string.MOBILE_NETWORK_LOCAL_ADDRESS))
		};

		SettingsField[] simFields = {
			createField("sim-status", context.getString(R.string.MOBILE_NETWORK_SIM_STATUS)),
			createField("sim-mcc", context.getString(R.string.MOBILE_NETWORK_SIM_MCC)),
			createField("sim-mnc", context.getString(R.string.MOBILE_NETWORK_SIM_MNC)),
			createField("sim-icc", context.getString(R.string.MOBILE_NETWORK_SIM_ICC))
		};
		SettingsField[] dataFields = {
			createField("data-roaming-enabled", context.getString(R.string.MOBILE_NETWORK_DATA_ROAMING_ENABLED)),
			createField("data-state", context.getString(R.string.MOBILE_NETWORK_DATA_STATE)),
			createField("data-enabled", context.getString(R.string.MOBILE_NETWORK_DATA_ENABLED))
		};
		
		SettingsTreeNode[] mobileNodes = {
			createNode("network", context.getString(R.string.MOBILE_NETWORK_CURRENT), 
			         networkFields, SettingsTreeNode.AccessMode.READ_ONLY, networkProvider),
			createNode("sim", context.getString(R.string.MOBILE_NETWORK_SIM),
				     simFields, SettingsTreeNode.AccessMode.READ_ONLY, simProvider),
			createNode("data", context.getString(R.string.MOBILE_NETWORK_DATA),
				     dataFields, SettingsTreeNode.AccessMode.READ_ONLY, dataProvider)
		};
		// A single root group, "mobile", holds the three nodes built above.
		groups = new SettingsTreeNode[1];
		groups[0] = createGroup("mobile", context.getString(R.string.MOBILE_NETWORK_ROOT), mobileNodes);
		
		// Starts the callbacks that fill the cached fields. Until the first callbacks arrive, the
		// network node returns empty or unchanged text, and close must be called to detach the
		// listener.
		telephonyManager.listen(phoneListener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS | PhoneStateListener.LISTEN_SERVICE_STATE);
	}

}
