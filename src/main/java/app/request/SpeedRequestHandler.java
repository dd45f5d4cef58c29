/*
 * Exposes speed, network-route and walk groups of nodes and turns requests on them into tests or
 * hub actions. LAN, trace-route and WAN reads, and walk-open writes, each become a SpeedTest on
 * testQueue. queueTest starts a test only when it is the sole entry, and each test's completion
 * calls onTestComplete, which removes the head and starts the next. Callers that arrive while a
 * test of their kind is pending join its list and all receive its result. Walk start, stop and
 * measurement writes go straight to the WalkTestHubClient. initialise() creates the relays and
 * node tree, so it must run first.
 */
package app.request;

import android.net.NetworkCapabilities;
import android.util.Log;

import app.builder.RequestBuilder;
import app.context.ConfigUtils;
import app.context.SessionStore;
import app.node.SettingsField;
import app.node.SettingsFieldValue;
import app.node.SettingsListener;
import app.node.SettingsTreeNode;
import app.node.SettingsTreeNode.AccessMode;
import app.node.StatusUpdate;
import app.speedtest.SpeedTester;
import app.speedtest.SpeedTesterFactory;
import activity.JsonUtils;
import activity.Utils;
import com.obrinor.fixgenius.services.WalkEventHub;
import com.obrinor.fixgenius.services.WalkEventHub.WalkEvent;
import com.obrinor.fixgenius.services.WalkEventHub.WalkEventType;
import com.obrinor.fixgenius.services.WalkTestHubClient;
import lanspeed.SpeedTestFactory;
import traceroute.Hop;
import traceroute.TraceListener;
import traceroute.TraceRoute;
import traceroute.TraceRouteFactory;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs the LAN, trace-route and WAN speed tests and the walk open requests one at a time through
 * testQueue, and answers the walk start, stop and measurement requests directly.
 */
public class SpeedRequestHandler extends RequestHandler implements RequestRelay.ResponseListener
{
	/**
	 * Pairs a RequestBuilder holding the caller's observer with the request id, so one test result
	 * can be sent to each caller who joined while it was pending.
	 */
	private static final class PendingRequest
	{
		/**
		 * Answers go through succeed or fail, which forward to the caller's returnGetResponse or
		 * returnGetStatus.
		 */
		public final RequestBuilder request;
		public final String requestId;
		
		public PendingRequest(RequestBuilder request, String requestId)
		{
			this.request = request;
			this.requestId = requestId;
		}
	}

	private static void logError(String message) { Log.e("RequestHandlerSpeed", message); }
	private static void logErrorWithThrowable(String message, Throwable e) { Log.e("RequestHandlerSpeed", message, e); }
	private static void logDebug(String message) { Log.d("RequestHandlerSpeed", message); }
	private static void logVerbose(String message) { Log.v("RequestHandlerSpeed", message); }
	private static void logWarning(String message) { Log.w("RequestHandlerSpeed", message); }
	
	/**
	 * start() must lead, sooner or later, to exactly one onTestComplete(). getName is used only in
	 * log lines.
	 */
	private static interface SpeedTest
	{
		void start();
		String getName();
	}

	/**
	 * A test whose result arrives as a relay response, routed back to it through RelayRequest.
	 */
	private static interface RelayCallback extends SpeedTest
	{
		void onRelayResponse(RequestInfo request, JSONObject response);
	}
	
	// A RelayRequest is a RequestHandler request sent to a relay,
	// where the response is to be passed on to the relayCallback
	// instance to handle.
	private static class RelayRequest extends RequestInfo
	{
		/**
		 * Only WanRelayTest creates these, passing itself. The handler's onRelayResponse unwraps
		 * it.
		 */
		private final RelayCallback relayCallback;
		
		RelayRequest(SettingsListener.SettingsCallback observer, String requestId, String nodeId, String[] fields, RelayCallback relayCallback)
		{
			super(observer, requestId, nodeId, fields);
			this.relayCallback = relayCallback;
		}
	}
	
	/**
	 * The walk node is built together with this handler, and its constructor opens the hub client,
	 * so that happens before initialise().
	 */
	private final LanSpeedNode lanNode = new LanSpeedNode();
	/**
	 * lanNode and traceNode are built once and reused as node listeners in initialise(). The WAN
	 * listeners are created there instead.
	 */
	private final TraceRouteNode traceNode = new TraceRouteNode();
	private final WalkNode walkNode = new WalkNode();
	
	private SettingsTreeNode[] nodes;
	
	/**
	 * Both are created in initialise(). speedRelay routes responses to this handler, and walkRelay
	 * routes them to walkNode.
	 */
	private RequestRelay speedRelay = null;
	private RequestRelay walkRelay = null;
	
	private boolean walkStarted = false;
	/**
	 * Measurement requests waiting for the next walk event. Guarded by its own monitor and emptied
	 * by a stop or by a measurement or BSSID event.
	 */
	private ArrayList<RequestInfo> walkWaitList = new ArrayList<>();

	/**
	 * WAN settings, loaded in initialise() from the "wanSpeedTest" JSON and replaced by any WAN
	 * node write. They are read when a WAN test is created, so a test already queued is not
	 * affected by later writes.
	 */
	private String method;
	private String[] downloadUrls;
	private String[] uploadUrls;

	/**
	 * The head of the queue is always the running test. Each test must call onTestComplete()
	 * exactly once, or the queue stalls or drops a test that has not run.
	 */
	private final Queue<SpeedTest> testQueue = new ArrayDeque<>();

	private class LanSpeedNode extends SettingsListener
	{
		/**
		 * Guarded by its own monitor. It is non-empty exactly while a LanSpeedTest for it is
		 * queued or running.
		 */
		private final List<PendingRequest> pendingLan = new ArrayList<>();
		
		@Override public void getLeafContents(SettingsCallback observer, String requestId, SettingsTreeNode node, String[] fields) 
		{
			// The observer is wrapped so the later answer can be sent through succeed or fail.
			RequestBuilder pendingRequest = new RequestBuilder();
			pendingRequest.setObserver(observer);

			final PendingRequest newItem = new PendingRequest(pendingRequest, requestId);
			
			synchronized (pendingLan)
			{
				// Only the request that finds the list empty queues a test. Later callers join the
				// list and share that test's result.
				pendingLan.add(newItem);
				if (pendingLan.size() == 1)
				{
					queueTest(new LanSpeedTest());
				}
			}
			
			return;
		}
		
		private class LanSpeedTest implements SpeedTest, lanspeed.SpeedTest.Listener
		{
			/**
			 * The tester is chosen from the launch mode when this object is built, which is when
			 * the first caller arrives, not when the test starts.
			 */
			private final lanspeed.SpeedTest tester = SpeedTestFactory.create(SessionStore.getInstance().getValue("launch-mode"));

			@Override
			public void start()
			{
				// The tester reports back through onSpeedResult or onSpeedError, and both end in
				// completeLanSpeed and so in onTestComplete.
				tester.start(this);
			}

			@Override
			public String getName()
			{
				return "LanSpeedTest";
			}

			private void completeLanSpeed(boolean success, double speed)
			{
				final List<PendingRequest> pendingLocal;
				synchronized (pendingLan)
				{
					// Snapshot and clear under the lock, then reply outside it. A request arriving
					// after the clear starts a new test rather than joining a finished one.
					pendingLocal = new ArrayList<>(pendingLan);
					pendingLan.clear();
				}

				logDebug("onLanSpeedComplete, Success: " + success + ", Requests: " + pendingLocal.size());

				// Locale.UK forces '.' as the decimal separator, e.g. 12.3456 becomes "12.35". On
				// failure the formatted -1 is never sent.
				String sSpeed = String.format(Locale.UK, "%.2f", speed);
				logDebug("onLanSpeedComplete, Formatted Speed: " + sSpeed);

				SettingsFieldValue[] fieldValues = {
					new SettingsFieldValue("lan-speed", sSpeed)
				};

				for (PendingRequest request : pendingLocal)
				{
					RequestBuilder builder = request.request;
					String requestId = request.requestId;
					if (success)
					{
						// Every waiting caller receives the same field array.
						builder.succeed(requestId, fieldValues);
					}
					else
					{
						builder.fail(requestId, false);
					}
				}

				// Called after all replies, so the next queued test starts only once every caller
				// of this one has been answered.
				onTestComplete();
			}

			@Override public void onSpeedResult(double speed)
			{
				logDebug("onLanSpeedComplete: Speed: " + speed);
				completeLanSpeed(true, speed);
			}

			@Override public void onSpeedError(String message)
			{
				logError("onLanSpeedError: " + message);
				completeLanSpeed(false, -1);
			}
		}
	}
	
	private class TraceRouteNode extends SettingsListener
	{
		/**
		 * Uses the same join-or-queue scheme as the LAN list, under its own monitor.
		 */
		private final List<PendingRequest> pendingTrace = new ArrayList<>();
		/**
		 * Read once when the node is built and changed only by a "host" field write. A test
		 * already queued keeps the host it was created with.
		 */
		private String host = ConfigUtils.getDnsServerAddress();
		
		@Override public void getLeafContents(SettingsCallback observer, String requestId, SettingsTreeNode node, String[] fields) 
		{
			RequestBuilder pendingRequest = new RequestBuilder();
			pendingRequest.setObserver(observer);

			final PendingRequest newItem = new PendingRequest(pendingRequest, requestId);
			
			synchronized (pendingTrace)
			{
				pendingTrace.add(newItem);
				if (pendingTrace.size() == 1)
				{
					queueTest(new TraceRouteTest(host));
				}
			}
			
			return;
		}
		
		@Override
		public void setLeafContents(String setId, SettingsCallback observer, String requestId, SettingsTreeNode node, SettingsFieldValue[] fieldValues)
		{
			logVerbose(">> setLeadContents, Node: " + node.getNodeId());
			
			// Becomes true once any non-null host value has been taken.
			boolean setValue = false;

			for(SettingsFieldValue fieldValue : fieldValues)
			{
				String fieldId = fieldValue.fieldId;
				String value = fieldValue.value;
				
				if("host".equals(fieldId))
				{
					if(value != null)
					{
						// Only a non-null "host" value is taken, and the last one wins. Any other
						// field is ignored. A write with no usable host is answered false.
						host = value;
						setValue = true;
					}
				}
			}
			
			if(setValue)
			{
				// The write is answered at once. The new host applies to the next trace test
				// created.
				observer.returnSetStatus(requestId, true);
			}
			else
			{
				logError("setLeafContents, Only trace route host can be set");
				observer.returnSetStatus(requestId, false);
			}
			
			logVerbose("<< setLeafContents");
		}
		
		private class TraceRouteTest implements SpeedTest, TraceListener
		{
			private final TraceRoute traceroute;
			private final String host;

			TraceRouteTest(String host)
			{
				// Each trace test gets its own TraceRoute from the factory.
				this.traceroute = TraceRouteFactory.create();
				this.host = host;
			}

			@Override
			public void start()
			{
				// The started trace's callbacks come back to this object, and each end path calls
				// complete() exactly once.
				traceroute.start(host, NetworkCapabilities.TRANSPORT_WIFI, this);
			}

			@Override
			public String getName()
			{
				return "TraceRouteTest";
			}

			@Override
			public void onTraceStarted(String hostAddress)
			{
				logDebug("onTraceRouteStarted, hostAddress: " + hostAddress);
			}

			@Override
			public void onTraceComplete(String hostAddress, List<Hop> hops)
			{
				logDebug("onTraceRouteComplete: Hops to " + hostAddress + ": " + hops.size());
				try
				{
					// On success the error field is empty. If the hop JSON cannot be built, the
					// address is kept, hops is empty and the error carries the message.
					String jsonHops = hopsToJson(hops);
					complete(hostAddress, jsonHops, "");
				}
				catch (JSONException e)
				{
					logErrorWithThrowable("TraceRouteConnector, unable to make route json", e);
					String message = "Route serialisation failed: " + e.getMessage();
					complete(hostAddress, "", message);
				}
			}

			@Override
			public void onHop(int ttl, Hop hop)
			{
				// Hops are only logged as they arrive. The reply is built from the full list in
				// onTraceComplete.
				logDebug("onTraceRouteHop: " + formatHop(ttl, hop));
			}

			@Override
			public void onTraceError(String message)
			{
				logError("onTraceRouteError: " + message);
				// On error, address and hops are null and the message is non-empty, so the caller
				// sees the failure only through the "error" field.
				complete(null, null, message);
			}

			private String formatHop(int index, Hop hop)
			{
				// An RTT of -1 is shown as " *". For example, ttl 3, host "h" and RTTs {12, -1,
				// 15} give "#3 h 12ms * 15ms".
				StringBuilder hopLine = new StringBuilder("#" + index + " " + hop.getHost());
				for (long irtt : hop.getRtts())
				{
					String suffix;
					if (irtt == -1)
					{
						suffix = " *";
					}
					else
					{
						// A measured RTT gets a space before the number and "ms" after it.
						hopLine.append(" ");
						hopLine.append(irtt);
						suffix = "ms";
					}
					hopLine.append(suffix);
				}
				return hopLine.toString();
			}

			private String hopsToJson(List<Hop> hops) throws JSONException
			{
				JSONArray hopJsonArray = new JSONArray();

				for (int index = 0; index < hops.size(); index++)
				{
					Hop hop = hops.get(index);
					// The RTTs are copied as-is into "intervals", so -1 entries stay in the JSON.
					JSONArray intervalJson = new JSONArray(hop.getRtts());
					JSONObject hopJson = new JSONObject();
					// Each hop becomes an object with "ip", "domain" and "intervals", and "domain"
					// holds whatever resolved name the hop reports.
					hopJson.put("ip", hop.getHost());
					hopJson.put("domain", hop.getResolvedName());
					hopJson.put("intervals", intervalJson);
					hopJsonArray.put(hopJson);
				}

				return hopJsonArray.toString();
			}

			private void complete(String hostAddress, String jsonHops, String message)
			{
				final List<PendingRequest> pendingLocal;
				synchronized (pendingTrace)
				{
					// The pending list is snapshotted and cleared under its lock, as in
					// completeLanSpeed, so late callers queue a fresh trace.
					pendingLocal = new ArrayList<>(pendingTrace);
					pendingTrace.clear();
				}

				logDebug("onTraceRouteComplete, Success: " + message.equals("") + ", Requests: " + pendingLocal.size());

				SettingsFieldValue[] fieldValues = {
					new SettingsFieldValue("address", hostAddress),
					new SettingsFieldValue("host", host),
					new SettingsFieldValue("hops", jsonHops),
					new SettingsFieldValue("error", message)
				};

				for (PendingRequest request : pendingLocal)
				{
					RequestBuilder builder = request.request;
					String requestId = request.requestId;
					// Trace callers always get succeed(). An empty "error" means the route was
					// obtained.
					builder.succeed(requestId, fieldValues);
				}

				onTestComplete();
			}
		}
	}
	
	private class WalkNode extends SettingsListener implements
		RequestRelay.ResponseListener,
		WalkEventHub.WalkEventObserver,
		WalkTestHubClient.WalkTestListener
	{
		/**
		 * Created and opened in the constructor and closed by close(). It also serves as the lock
		 * around isClosed() checks and the close sequence.
		 */
		private WalkTestHubClient hub;
		
		/**
		 * Non-null while an OpenWalkTest is queued or running. It is read and written only while
		 * pendingMeasurements is locked.
		 */
		private OpenWalkTest openRequest = null;
		/**
		 * Open-walk requests waiting on the single queued OpenWalkTest. All are answered together
		 * by the relay response.
		 */
		private ArrayList<RequestInfo> pendingMeasurements = new ArrayList<>(0);
		
		WalkNode()
		{
			// This handler gets the connect callback. Walk events are subscribed to only after the
			// hub reports it has connected.
			hub = new WalkTestHubClient(this);
			hub.open();
		}
		
		private void addWaitingRequest(RequestInfo requestInfo)
		{
			synchronized(walkWaitList)
			{
				walkWaitList.add(requestInfo);
				logVerbose("+++ processWalkMeasurementRequest, Caller added to wait list. Waiting: " + walkWaitList.size());
			}
		}
		
		private void completeWaitingRequests()
		{
			logVerbose("+++ completeRequestsWithMeasurement");
			// A stop event answers every waiting measurement request with false and empties the
			// list.
			synchronized(walkWaitList)
			{
				for(RequestInfo requestInfo : walkWaitList)
				{
					SettingsCallback observer = requestInfo.observer;					
					// Measurement requests arrive as writes, so release by a stop is a false set
					// status.
					observer.returnSetStatus(requestInfo.requestId, false);
				}
				
				walkWaitList.clear();
			}
		}

		/**
		 * Complete any outstanding measurement request
		 */
		private void completeRequestsWithMeasurement(WalkEvent walkEvent)
		{
			// Observers are called while walkWaitList is locked. A callback that re-enters this
			// node on another thread waits until all replies are sent.
			synchronized(walkWaitList)
			{
				int count = walkWaitList.size();
				logVerbose("+++ completeRequestsWithMeasurement, Speed: " + walkEvent.code + ", Waiting: " + count);
				for(RequestInfo requestInfo : walkWaitList)
				{
					sendWalkMeasurementResponse(requestInfo, walkEvent);
				}

				walkWaitList.clear();
			}
		}
		
		/**
		 * The response handler for the open-walk relay request.
		 */
		@Override
		public void onRelayResponse(RequestInfo request, JSONObject response)
		{
			logVerbose("+++ WalkAccessor::onRelayResponse");
			
			// The relay's answer ends the walk test. Every pending open request gets true whatever
			// the response contains.
			hub.stopWalkTest();
			
			synchronized (pendingMeasurements)
			{
				// Complete every open request that was waiting on the relay.
				for (RequestInfo requestInfo : pendingMeasurements)
				{
	                SettingsCallback observer = requestInfo.observer;
	                String requestId = requestInfo.requestId;
                    logVerbose("WalkAccessor::onRelayResponse, Completing: " + requestId);
                    observer.returnSetStatus(requestId, true);
                }
			
				pendingMeasurements.clear();
				// Cleared so the next open request queues a new OpenWalkTest instead of joining
				// this finished one.
				openRequest = null;
			}

			// The OpenWalkTest stays at the head of testQueue until this runs.
			onTestComplete();
		}
		
		/**
		 * Callback to provide a walk event when one occurs.
		 */
		@Override
		public void onWalkEvent(WalkEventType eventType, WalkEvent walkEvent)
		{
			logVerbose("+++ onWalkEventReceived, Type: " + eventType);
			
			// A start event needs no action here.
			if (eventType == WalkEventType.walkEventStart)
			{
			}
			else if (eventType == WalkEventType.walkEventStop)
			{
				logVerbose("=== onWalkEventReceived - Stop");
				completeWaitingRequests();
			}
			else if (eventType == WalkEventType.walkEventMeasurement)
			{
				if(walkEvent == null)
				{
					logWarning("=== onWalkEventReceived - Measurement, No event passed");
					return;
				}
				completeRequestsWithMeasurement(walkEvent);
			}
			else if(eventType == WalkEventType.walkEventBssidChange)
			{
				if(walkEvent == null)
				{
					logWarning("=== onWalkEventReceived - BSSID Change, No event passed");
					return;
				}
				// A BSSID change releases waiting requests the same way a measurement does.
				completeRequestsWithMeasurement(walkEvent);
			}
			else
			{
				logWarning("=== onWalkEventReceived, Unknown Event Type: " + eventType);
			}
		}
		
		/**
		 * Registers for walk events once the hub client has connected.
		 */
		@Override
		public void onConnectionChanged(boolean success)
		{
			logVerbose("+++ onWalkEventHubClientConnected, Success: " + success);
			// Registers whatever the success flag says.
			hub.addObserver(this);
		}
		
		/**
		 * Dispatches a walk request by its node id.
		 */
		@Override
		public void setLeafContents(String setId, SettingsCallback observer, String requestId, SettingsTreeNode node, SettingsFieldValue[] fieldValues)
		{
			logVerbose("+++ setLeafContents, Node: " + node.getNodeId());
			
			String nodeName = node.getNodeId();
			// Each process method reads its arguments from requestInfo.map.
			RequestInfo requestInfo = new RequestInfo(observer, requestId, nodeName, fieldValues);
			
			if(nodeName.equals("walk-open"))
			{
				processOpenWalkRequest(requestInfo);
			}
			else if(nodeName.equals("walk-start"))
			{
				processStartWalkRequest(requestInfo);
			}
			else if(nodeName.equals("walk-stop"))
			{
				processStopWalkRequest(requestInfo);
			}
			else if(nodeName.equals("walk-measurement"))
			{
				processWalkMeasurementRequest(requestInfo);
			}
			else
			{
				logError("WalkAccessor::setLeafContents, Unexpected node/action: " + nodeName);
				// An unknown walk node is refused at once and nothing is queued.
				observer.returnSetStatus(requestId, false);
				logVerbose("<< WalkAccessor::setLeafContents");
			}
		}
		
		public void close()
		{
			logVerbose("+++ close, Did Start Walker: " + walkStarted);
			
			// Uses the same lock that the start and measurement requests hold while they check
			// isClosed().
			synchronized (hub)
			{
				logVerbose("=== close. De-Registering from walk event hub");
				hub.removeObserver(this);
				
				// walkStarted is set by any start request and never reset here, so close stops the
				// walk test if a start was ever accepted.
				if (walkStarted)
				{
					hub.stopWalkTest();
				}
				
				hub.close();
			}
		}
		
		/** 
		 * Process walk open request
		 */
		void processOpenWalkRequest(RequestInfo requestInfo)
		{
			logVerbose("+++ processOpenWalkRequest");
			
			Map<String,String> argMap = requestInfo.map;

			// -1 from the parser is treated as "not supplied". All three values must be present
			// before the request is queued.
			int activeDuration = Utils.parseIntOrDefault(argMap.get("walk-active-duration"));
			int idleInterval = Utils.parseIntOrDefault(argMap.get("walk-idle-interval"));
			int stopTimeout = Utils.parseIntOrDefault(argMap.get("walk-stop-timeout"));
			
			if((activeDuration == -1) || (idleInterval == -1) || (stopTimeout == -1))
			{
				logError("processOpenWalkRequest, Request parameters not supplied");
				// A rejected open is answered here and never enters the pending list or the test
				// queue.
				requestInfo.observer.returnSetStatus(requestInfo.requestId, false);
				return;
			}
			
			logVerbose("=== processOpenWalkRequest, Active: " + activeDuration + ", Idle: " + idleInterval + ", Timeout: " + stopTimeout);

			synchronized (pendingMeasurements)
			{
				// Added before the check below, so a request that only joins an existing open is
				// still answered by the relay response.
				pendingMeasurements.add(requestInfo);

				if (openRequest == null)
				{
					// The test keeps the first request's parameters. Parameters from requests that
					// join later are not used.
					OpenWalkTest request = new OpenWalkTest(requestInfo);
					openRequest = request;
					queueTest(request);
				}
			}
		}
		
		private class OpenWalkTest implements SpeedTest
		{
			String requestId = null;
			String nodeId = null;
			String activeDuration = null;
			String idleInterval = null;
			String stopTimeout = null;
			
			OpenWalkTest(RequestInfo requestInfo)
			{
				Map<String, String> argMap = requestInfo.map;
								
				// The raw strings are kept, not the parsed numbers, and are written unchanged to
				// the session store when the test starts.
				requestId = requestInfo.requestId;
				nodeId = requestInfo.nodeId;
				activeDuration = argMap.get("walk-active-duration");
				idleInterval = argMap.get("walk-idle-interval");
				stopTimeout = argMap.get("walk-stop-timeout");
			}

			@Override
			public String getName()
			{
				return "OpenWalkConnector";
			}

			@Override
			public void start()
			{
				logVerbose("OpenWalkConnector::start, Node: " + nodeId + ", Request: " + requestId);
				
				// The three values are written to the session store before the relay request is
				// queued.
				SessionStore.getInstance().putValue("walk-active-duration", activeDuration);
				SessionStore.getInstance().putValue("walk-idle-interval", idleInterval);
				SessionStore.getInstance().putValue("walk-stop-timeout", stopTimeout);
				
				String[] fieldIds = {};
				// Sent with no observer and no fields. The reply goes to walkNode, the listener of
				// walkRelay, and not to the caller.
				RequestInfo relayReq = new RequestInfo(requestId, nodeId, fieldIds);
				// The test stays at the head of the queue until walkNode.onRelayResponse calls
				// onTestComplete.
				walkRelay.queueRelayRequest(relayReq);
			}
		}
		
		/**
		 * Process walk start request
		 */
		void processStartWalkRequest(RequestInfo requestInfo)
		{
			logVerbose("=== processStartWalkRequest");
					
			// isClosed() is read under the hub lock that close() takes, so this check is ordered
			// against a close in progress.
			synchronized(hub)
			{
				if(hub.isClosed())
				{
					logError("=== processStartWalkRequest, Walk hub not connected");
					requestInfo.observer.returnSetStatus(requestInfo.requestId, false);
					return;
				}
			}
			
			Map<String,String> argMap = requestInfo.map;

			int activeDuration = Utils.parseIntOrDefault(argMap.get("walk-active-duration"));
			int idleInterval = Utils.parseIntOrDefault(argMap.get("walk-idle-interval"));
			int stopTimeout = Utils.parseIntOrDefault(argMap.get("walk-stop-timeout"));

			// Same "-1 means missing" rule as the open request. Nothing is started unless all
			// three are present.
			if((activeDuration == -1) || (idleInterval == -1) || (stopTimeout == -1))
			{
				logError("processStartWalkRequest, Request parameters not supplied");
				requestInfo.observer.returnSetStatus(requestInfo.requestId, false);
				return;
			}
			
			logError("+++ processStartWalkRequest, Starting walk test");
			
			// Set before the hub is asked to start. close() reads it to decide whether to stop the
			// walk.
			walkStarted = true;
			hub.startWalkTest(activeDuration, idleInterval, stopTimeout);
			// Answered true as soon as startWalkTest returns. Walk events arrive later through
			// onWalkEvent.
			requestInfo.observer.returnSetStatus(requestInfo.requestId, true);
		}
		
		/**
		 * Process walk stop request
		 */
		void processStopWalkRequest(RequestInfo requestInfo)
		{
			logVerbose("=== processStopWalkRequest, Did Start Walker: " + walkStarted);

			// Stopped even if no start was accepted. Waiting measurement requests are answered
			// false here, also when no walk was running to send a stop event.
			hub.stopWalkTest();
			
			completeWaitingRequests();
			
			// The stop request itself is always answered true.
			requestInfo.observer.returnSetStatus(requestInfo.requestId, true);
		}
		
		/**
		 * Process walk measurement request
		 */
		void processWalkMeasurementRequest(RequestInfo requestInfo)
		{
			logVerbose("+++ processWalkMeasurementRequest");
					
			synchronized(hub)
			{
				if(hub.isClosed())
				{
					logError("+++ processWalkMeasurementRequest, Walk hub not connected");
					requestInfo.observer.returnSetStatus(requestInfo.requestId, false);
					return;
				}
			}
			
			Map<String, String> argMap = requestInfo.map;
			
			// A request with no map is refused rather than left waiting.
			if(argMap == null)
			{
				logVerbose("processWalkMeasurementRequest, Request has no field values");
				requestInfo.observer.returnSetStatus(requestInfo.requestId, false);
				return;
			}
			
			/**
			 * If required then hold the caller back until a walk measurement
			 * has occurred.
			 */
			WalkEvent lastEvent = hub.getLastEvent();
			// With no timestamp the request time is 0, and with no event yet the last time is 0.
			long reqTimestamp = 0;
			long lastTimestamp = 0;
			
			String timeStamp = argMap.get("walk-measurement-timestamp");
			
			if(timeStamp != null)
			{
				logVerbose("processWalkMeasurementRequest, Request timestamp: " + timeStamp);
				reqTimestamp = Utils.parseLongOrDefault(timeStamp);
			}
			
			if(lastEvent != null)
			{
				lastTimestamp = lastEvent.timestamp;
			}
			
			logVerbose("+++ processWalkMeasurementRequest, Timestamps - Request: " + reqTimestamp + ", Last: " + lastTimestamp);
			
			// A strictly newer cached event is sent at once, otherwise the caller waits for the
			// next event. For example, request 1000 and last 1500 is sent from cache, but request
			// 1500 and last 1500 waits. A request with no timestamp gets the cached event whenever
			// one exists, and with no event yet every request waits.
			if((lastEvent != null) && (reqTimestamp < lastTimestamp))
			{
				logVerbose("+++ processWalkMeasurementRequest, Sending cached measurement");
				sendWalkMeasurementResponse(requestInfo, lastEvent);
			}
			else
			{
				// Held until the next measurement, BSSID change or stop event, or until a stop
				// request.
				addWaitingRequest(requestInfo);
			}
		}

		/**
		 * Send a walk measurement to the requester.
		 */
		public void sendWalkMeasurementResponse(RequestInfo requestInfo, WalkEvent walkEvent)
		{
			logVerbose("=== sendWalkMeasurementResponse");
			
			String timeString = Long.toString(walkEvent.timestamp);
			// The event's code is reported as the speed.
			String speedString = Integer.toString(walkEvent.code);
			String bssidOld = walkEvent.bssid;
			// The "new-bssid" field carries the event's ssid value, and "old-bssid" carries its
			// bssid.
			String bssidNew = walkEvent.ssid;
			
			SettingsFieldValue[] values = {
				new SettingsFieldValue("walk-measurement-timestamp", timeString),
				new SettingsFieldValue("walk-measurement-speed", speedString),
				new SettingsFieldValue("walk-measurement-old-bssid", bssidOld),
				new SettingsFieldValue("walk-measurement-new-bssid", bssidNew)
			};
			
			StatusUpdate statusUpdate = new StatusUpdate();
			// Sent as a leaf update under the requesting node's id through returnSetResponse, not as a
			// bool result.
			statusUpdate.addLeafUpdate(requestInfo.nodeId, values);
					
			SettingsCallback observer = requestInfo.observer;
			// Measurement callers always receive returnSetResponse with this leaf update, whether
			// it comes from the cache or from a new event.
			observer.returnSetResponse(requestInfo.requestId, statusUpdate);
		}
	}
	
	private class WanSpeedNode extends SettingsListener
	{
		/**
		 * Each WAN node has its own list, so a download and an upload request each get a test, and
		 * the queue runs them one after the other.
		 */
		private final List<PendingRequest> wanPending = new ArrayList<>();
		/**
		 * Used only as the relay test's name. The direction comes from the node id passed to each
		 * test.
		 */
		private final String nodeName;

		WanSpeedNode(String nodeName)
		{
			this.nodeName = nodeName;
		}

		private class WanSpeedTest implements SpeedTest, SpeedTester.ResultListener
		{
			private final SpeedTester speedTester;
			private final String direction;

			WanSpeedTest(SpeedTester speedTester, String nodeName)
			{
				this.speedTester = speedTester;
				// Only node id "wan-down" runs a download. Any other id runs an upload.
				this.direction = "wan-down".equals(nodeName) ? "wan-down" : "wan-up";
			}

			@Override
			public void start()
			{
				if (speedTester == null)
				{
					// A missing tester still completes through onError, so waiting callers are
					// failed and the queue moves on.
					onError("Invalid configuration");
				}
				else
				{
					speedTester.start(this, direction);
				}
			}

			@Override
			public String getName()
			{
				return "WanSpeed";
			}

			@Override public void onResult(double speedBitsPerSecond, long downloadedBytes)
			{
				// The listener gives speed first. completeWanSpeed takes bytes first.
				completeWanSpeed(true, downloadedBytes, speedBitsPerSecond);
			}

			@Override public void onError(String message)
			{
				logWarning("onWanSpeedError, Error: " + message);
				// -1 bytes and -1.0 speed fill the fields, but on failure they are never sent.
				completeWanSpeed(false, -1, -1L);
			}

			public void completeWanSpeed(boolean success, long downloadedBytes, double speedBitsPerSecond)
			{
				SettingsFieldValue[] responseFields = {
					new SettingsFieldValue("wan-speed", String.format(Locale.UK, "%.1f", speedBitsPerSecond)),
					new SettingsFieldValue("wan-bytes", Long.toString(downloadedBytes)),
					new SettingsFieldValue("error", "")
				};

				final List<PendingRequest> pendingLocal;
				synchronized (wanPending)
				{
					pendingLocal = new ArrayList<>(wanPending);
					wanPending.clear();
				}

				logDebug("onWanSpeedComplete, Success: " + success + ", Requests: " + pendingLocal.size());

				for (PendingRequest request : pendingLocal)
				{
					if (success)
					{
						request.request.succeed(request.requestId, responseFields);
					}
					else
					{
						request.request.fail(request.requestId, false);
					}
				}

				onTestComplete();
			}
		}

		private class WanRelayTest implements RelayCallback
		{
			private final String nodeId;

			WanRelayTest(String nodeId)
			{
				this.nodeId = nodeId;
			}

			@Override
			public void start()
			{
				String[] fieldIds = {
					"wan-speed",
					"wan-bytes",
					"error"
				};

				// Sent with a null observer and a fixed request id. The reply reaches this object
				// only through RelayRequest.relayCallback, via the handler's onRelayResponse.
				RelayRequest relayReq = new RelayRequest(null, "wan-request", nodeId, fieldIds, this);
				speedRelay.queueRelayRequest(relayReq);
			}

			@Override
			public String getName()
			{
				return nodeName;
			}

			@Override
			public void onRelayResponse(RequestInfo request, JSONObject response)
			{
				logVerbose("=== onRelayResponse, Node: " + request.nodeId + ", Request Id: " + request.requestId);
				if (response == null)
				{
					// A null response fails every caller waiting on this node.
					onError("No response data received from relay");
					return;
				}

				// Null when the relay's JSON does not supply the requested fields. That case is
				// treated as a failed test.
				SettingsFieldValue[] fields = RequestRelay.makeResponseFieldValues(request.fields, response);
				if (fields == null)
				{
					onError("Incorrect fields returned by relay");
					return;
				}

				// Success is decided only by the error field. wan-speed and wan-bytes are passed
				// on exactly as the relay gave them.
				complete(!hasError(fields), fields);
			}

			public void onError(String message)
			{
				logError("onWanSpeedError: " + message);
				complete(false, null);
			}

			private boolean hasError(SettingsFieldValue[] fields)
			{
				for (SettingsFieldValue field : fields)
				{
					String fieldId = field.fieldId;
					String fieldValue = field.value;

					// Any non-empty "error" field marks the whole relay result as failed.
					if ("error".equals(fieldId) && (!fieldValue.isEmpty()))
					{
						return true;
					}
				}
				return false;
			}

			private void complete(boolean success, SettingsFieldValue[] fields)
			{
				final List<PendingRequest> pendingLocal;
				synchronized (wanPending)
				{
					pendingLocal = new ArrayList<>(wanPending);
					wanPending.clear();
				}

				logDebug("onWanSpeedComplete, Success: " + success + ", Requests: " + pendingLocal.size());
				for (PendingRequest request : pendingLocal)
				{
					if (success)
					{
						// On success, callers get the relay's field array. On failure the array
						// may be null and is not used.
						request.request.succeed(request.requestId, fields);
					}
					else
					{
						request.request.fail(request.requestId, false);
					}
				}

				onTestComplete();
			}
		}

		@Override public void getLeafContents(SettingsCallback observer, String requestId, SettingsTreeNode node, String[] fields)
		{
			RequestBuilder pendingRequest = new RequestBuilder();
			pendingRequest.setObserver(observer);

			final PendingRequest newItem = new PendingRequest(pendingRequest, requestId);

			synchronized (wanPending)
			{
				wanPending.add(newItem);
				if (wanPending.size() == 1)
				{
					// In "demo" launch mode the factory gets "demo". Otherwise it gets the
					// configured method, which may be null.
					String launchMode = SessionStore.getInstance().getValue("launch-mode");
					if (!"demo".equals(launchMode))
					{
						launchMode = SpeedRequestHandler.this.method;
					}
					// Built when the first caller arrives, using the URL lists set at that moment.
					SpeedTester speedTester = SpeedTesterFactory.create(launchMode, downloadUrls, uploadUrls);
					// When no local tester can be built, the measurement is done through the speed
					// relay instead.
					if (speedTester == null)
					{
						queueTest(new WanRelayTest(node.nodeId));
					}
					else
					{
						queueTest(new WanSpeedTest(speedTester, node.nodeId));
					}
				}
			}
		}

		/**
		 * Parses a JSON array of strings; null if the value is not one.
		 */
		private String[] parseUrlArray(String string)
		{
			String[] stringArray = null;
            
            try
            {
            	// Any parse exception is logged and the result stays null. For example, ["a","b"]
            	// gives {a, b}, while a bare a gives null.
            	JSONArray jsonArray = new JSONArray(string);
                List<String> list = new ArrayList<>();
                
                for (int i = 0; i < jsonArray.length(); ++i)
                {
                    list.add(jsonArray.getString(i));
                }
                
                stringArray = list.toArray(new String[jsonArray.length()]);
            }
            catch (Exception e)
            {
                logVerbose("fieldValueToStringArray, Exception: " + e.toString());
            }
			return stringArray;
		}
		
		@Override
		public void setLeafContents(String setId, SettingsCallback observer, String requestId, SettingsTreeNode node, SettingsFieldValue[] fieldValues)
		{
			logVerbose(">> setLeafContents, Node: " + node.getNodeId());
			
			// method and both URL lists are shared by both WAN nodes. They are reset first, so a
			// field left out of this write becomes null.
			method = null;
			downloadUrls = null;
			uploadUrls = null;

			for(SettingsFieldValue fieldValue : fieldValues)
			{
				String fieldId = fieldValue.fieldId;
				String value = fieldValue.value;
				
				if("speed-method".equals(fieldId))
				{
					if(value != null)
					{
						method = value;
						logVerbose(">> setLeafContents, speed-method: " + method);
					}
				}
				else if("download-urls".equals(fieldId))
				{
					if(value != null)
					{
						downloadUrls = parseUrlArray(value);
						logVerbose(">> setLeafContents, download-urls: " + downloadUrls);
					}
				}
				else if("upload-urls".equals(fieldId))
				{
					if(value != null)
					{
						uploadUrls = parseUrlArray(value);
						logVerbose(">> setLeafContents, upload-urls: " + uploadUrls);
					}
				}
			}
			
			// Rejected only when neither URL list parsed. One direction alone is enough.
			if((downloadUrls == null) && (uploadUrls == null))
			{
				logError("setLeafContents, Mandatory fields not set: downloadUrls or uploadUrls");
				// The settings stay as parsed even when the write is refused, so a refused write
				// still clears method and both lists.
				observer.returnSetStatus(requestId, false);
			}
			else
			{
				observer.returnSetStatus(requestId, true);
			}
			
			logVerbose("<< setLeafContents");
		}
	}

	/**
	 * @see app.request.RequestRelay.ResponseListener#onRelayResponse(RequestInfo, JSONObject)
	 */
	@Override
	public void onRelayResponse(RequestInfo requestInfo, JSONObject responseObject)
	{
		// Only RelayRequest carries a callback. Other relay responses are ignored here.
		if (requestInfo instanceof RelayRequest)
		{
			RelayRequest relayRequest = (RelayRequest) requestInfo;
			relayRequest.relayCallback.onRelayResponse(requestInfo, responseObject);
		}
	}
	
	/**
	 * @see app.request.RequestHandler#close()
	 */
	@Override
	public void close()
	{
		logVerbose("=== close");
		// Only the walk node is closed here. Queued tests are not cancelled.
		if (walkNode != null)
		{
			walkNode.close();
		}
	}
	
	/**
	 * @see app.request.RequestHandler#getNodes()
	 */
	@Override
	public SettingsTreeNode[] getNodes()
	{
		// Null until initialise() has built the tree.
		return nodes;
	}
	
	/**
	 * @see app.request.RequestHandler#initialise()
	 */
	@Override
	public void initialise()
	{
		logVerbose("=== initialise");
		
		// The relays must exist before the nodes below, since appendRelayNode extends each node
		// list.
		speedRelay = new RequestRelay(this);
		// walkRelay answers go to walkNode, whose onRelayResponse completes the open-walk test.
		walkRelay = new RequestRelay(walkNode);
		
		JSONObject jsonSpeedTest = SessionStore.getInstance().getJson("wanSpeedTest");
		if(jsonSpeedTest != null)
		{
			// optString gives "" for a missing method, which is turned into null below.
			method = jsonSpeedTest.optString("method");
			// An empty method is stored as null, so the WAN factory sees the same value as when no
			// method was configured.
			if(method.isEmpty())
			{
				method = null;
			}
			// A missing or non-array list becomes null through optJSONArray and toStringArray.
			downloadUrls = JsonUtils.toStringArray(jsonSpeedTest.optJSONArray("downloadUrls"));
			uploadUrls = JsonUtils.toStringArray(jsonSpeedTest.optJSONArray("uploadUrls"));
		}
		
		SettingsField[] lanSpeedFields = {
			createField("lan-speed", "WiFi Speed")
		};
		
		SettingsField[] wanSpeedFields = {
			createField("wan-speed", "Internet Speed"),
			createField("wan-bytes", "Internet Bytes"),
			createField("error", "Error")
		};

		SettingsField[] traceRouteFields = {
			createField("host", "Host"),
			createField("address", "Host Address"),
			createField("hops", "Route"),
			createField("error", "Error")
		};
		
		// The walk nodes declare no fields. Their inputs come only from written values.
		SettingsField[] walkOpenFields = {};
		
		SettingsField[] walkStartFields = {};

		SettingsField[] walkStopFields = {};
		
		SettingsField[] walkMeasurementFields = {};

		// Each WAN node gets its own WanSpeedNode, so download and upload keep separate pending
		// lists, but both share the fields array and the handler's WAN settings.
		SettingsTreeNode[] speedNodes = {
			createNode("lan", "Wifi", lanSpeedFields, AccessMode.READ_ONLY, lanNode),
			createNode("wan-down", "Internet Download", wanSpeedFields, AccessMode.READ_ONLY, new WanSpeedNode("WanDownloadSpeedTest")),
			createNode("wan-up", "Internet Upload", wanSpeedFields, AccessMode.READ_ONLY, new WanSpeedNode("WanUploadSpeedTest"))
		};

		SettingsTreeNode[] traceRouteNodes = {
			createNode("trace", "Trace Route", traceRouteFields, AccessMode.READ_ONLY, traceNode)
		};

		SettingsTreeNode[] walkNodes = {
			createNode("walk-open", "Walk Open", walkOpenFields, AccessMode.READ_WRITE, walkNode),
			createNode("walk-start", "Walk Start", walkStartFields, AccessMode.READ_WRITE, walkNode),
			createNode("walk-stop", "Walk Stop", walkStopFields, AccessMode.READ_WRITE, walkNode),
			createNode("walk-measurement", "Walk Measurement", walkMeasurementFields, AccessMode.READ_WRITE, walkNode)
		};

		SettingsTreeNode[] relayWalkNodes = walkRelay.appendRelayNode(walkNodes);
		SettingsTreeNode[] relaySpeedNodes = speedRelay.appendRelayNode(speedNodes);

		nodes = new SettingsTreeNode[] {
			createGroup("speed", "Speed Check", relaySpeedNodes),
			createGroup("networkroute", "Network Route", traceRouteNodes),
			createGroup("walk", "Walk", relayWalkNodes)
		};
	}

	private void onTestComplete()
	{
		synchronized (testQueue)
		{
			// An extra completion with nothing queued is logged and ignored, so it cannot remove a
			// test that never ran.
			if (testQueue.size() == 0)
			{
				logError("onTestComplete, test queue is empty");
				return;
			}
			// The finished test is always the head, so remove() drops it before the next one
			// starts.
			testQueue.remove();
			startNextTest();
		}
	}

	private void queueTest(SpeedTest test)
	{
		synchronized (testQueue)
		{
			testQueue.add(test);
			// More than one entry means the head is still running. The new test waits until
			// onTestComplete() reaches it.
			if (testQueue.size() > 1)
			{
				SpeedTest currentTest = testQueue.element();
				logDebug("queueTest, " + currentTest.getName() + " test already running, queueing " + test.getName());
			}
			else
			{
				startNextTest();
			}
		}
	}
	
	private void startNextTest()
	{
		synchronized (testQueue)
		{
			// With an empty queue there is nothing to start.
			if (testQueue.size() == 0)
			{
				return;
			}
			logDebug("queueTest, no tests running, starting " + testQueue.element().getName());
			// start() may finish at once and call onTestComplete() on this thread. That re-enters
			// this lock, which Java monitors allow, and starts the next test before this call
			// returns.
			testQueue.element().start();
		}
	}
}
