/*
 * Serves a settings tree of connection and sub-channel requests, relaying disconnects and
 * sub-channel opens and closes to a local side through two RequestRelay instances, and holding
 * remote watch requests open until a matching close, disconnect or focus change completes them.
 * Pending requests live in fields shared by the inner accessor classes, and each one is cleared
 * once answered so it completes only once. App foreground and background changes come from a bound
 * ServiceMonitor, and a move to background is tagged with the app events seen in the second before
 * it. initialise must run before getNodes or any request that needs a relay, and the monitor is
 * bound lazily by the first app run state watch that has to wait.
 */
package app.request;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.text.TextUtils;
import android.util.Log;

import com.obrinor.fixgenius.services.ServiceMonitor;
import com.obrinor.fixgenius.services.ServiceMonitorAppEventClient;

import app.context.ActivityProvider;
import app.node.SettingsField;
import app.node.SettingsFieldValue;
import app.node.SettingsListener;
import app.node.SettingsTreeNode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

public class ConnectionRequestHandler extends RequestHandler
    implements ServiceConnection, ServiceMonitor.FocusObserver,
    ServiceMonitor.AppEventObserver {

  /**
   * The constant names become the reported appRunState text through toString, so renaming one
   * changes what callers receive; unknown holds until the monitor reports focus.
   */
  private static enum FocusState {
    unknown,
    foreground,
    background
  }

  private static String TAG = "RequestHandlerConnection";

  /*
   * Service Monitor
   */
  private ServiceMonitor serviceMonitor;
  /**
   * Only one app run state watch is held at a time; the watch accessor clears this before handling
   * a new request, so an earlier waiting request is dropped without an answer.
   */
  private SettingsListener.SettingsCallback focusCallback = null;
  private String focusRequestId = null;
  /**
   * A watch request is answered at once when currentState differs from lastReportedState,
   * otherwise it waits for onFocusChanged.
   */
  private FocusState lastReportedState;
  private FocusState currentState;
  private String focusReason;
  /**
   * Wall-clock milliseconds of the latest matching app events; zero until an event arrives, so the
   * one-second window check in onFocusChanged fails for them.
   */
  private long lastCameraEventTime = 0;
  private long lastConfirmEventTime = 0;

  private Context context;


  /**
   * The open disconnect watch, answered only by sendDisconnectToRemote; a new watch replaces it.
   */
  private SettingsListener.SettingsCallback disconnectCallback = null;
  private String disconnectRequestId = null;
  private StartDisconnectAccessor startDisconnectAccessor = new StartDisconnectAccessor();
  private DisconnectWatchAccessor disconnectWatchAccessor = new DisconnectWatchAccessor();
  private FocusWatchAccessor focusWatchAccessor = new FocusWatchAccessor();

  /**
   * Both relays are created in initialise and stay null before it.
   */
  private RequestRelay disconnectRelay = null;
  private RequestRelay subChannelRelay = null;
  /**
   * Maps a sub-channel id to the watch RequestInfo to complete when that channel closes; a second
   * watch on the same id replaces the first entry.
   */
  private Map subChannelWatchers;
  private SubChannelAccessor subChannelAccessor = new SubChannelAccessor();
  /**
   * Ids the local side reported as opened; emptied by every local disconnect.
   */
  private Set openSubChannels;

  private SettingsField[] disconnectFields = {createField("reason", "Reason")};

  private SettingsField[] subChannelFields = {createField("subChannelId", "Sub-Channel ID")};

  private SettingsField[] appRunFields = {createField("appRunState", "App Run State"),
      createField("appRunReason", "App Run Reason")};

  /**
   * All three sub-channel nodes below share one accessor, which switches on the node id, while
   * each connection node has its own accessor.
   */
  private SettingsTreeNode connectionNodes[] = {
      createNode("startdisconnect", "startdisconnect", disconnectFields,
          SettingsTreeNode.AccessMode.READ_ONLY, startDisconnectAccessor),
      createNode("watchdisconnect", "watchdisconnect", disconnectFields,
          SettingsTreeNode.AccessMode.READ_ONLY, disconnectWatchAccessor),
      createNode("watchapprunstate", "watchapprunstate", appRunFields,
          SettingsTreeNode.AccessMode.READ_ONLY, focusWatchAccessor)};

  private SettingsTreeNode channelNodes[] = {
      createNode("open", "Open Sub-Channel", subChannelFields, SettingsTreeNode.AccessMode.READ_ONLY,
          subChannelAccessor),
      createNode("watch", "Watch Sub-Channel", subChannelFields,
          SettingsTreeNode.AccessMode.READ_ONLY, subChannelAccessor),
      createNode("close", "Close Sub-Channel", subChannelFields,
          SettingsTreeNode.AccessMode.READ_ONLY, subChannelAccessor)};

  public ConnectionRequestHandler() {
    subChannelWatchers = new HashMap();
    openSubChannels = new HashSet();

    focusReason = "";

    /*
     * Application Monitoring
     */
    serviceMonitor = null;
    context = null;

    currentState = lastReportedState = FocusState.unknown;
  }

  private static void logDebug(String msg) {
    Log.d(TAG, msg);
  }

  private static void logError(String msg) {
    Log.e(TAG, msg);
  }

  private static void logVerbose(String msg) {
    Log.v(TAG, msg);
  }

  private static void logWarning(String msg) {
    Log.w(TAG, msg);
  }

  /**
   * The close goes out with no callback and an empty request id, so its relay response reaches
   * SubChannelAccessor.onRelayResponse under node "close" and is only logged; nothing is queued
   * before initialise.
   */
  private void sendSubChannelCloseToLocal(String subChannelId) {
    logVerbose("sendSubChannelCloseToLocal, Sub Channel: " + subChannelId);
    if (subChannelRelay != null) {
      SettingsFieldValue fieldValue = new SettingsFieldValue("subChannelId", subChannelId);
      SettingsFieldValue[] fieldValues = {fieldValue};

      RequestInfo requestInfo = new RequestInfo(null, "", "close", fieldValues);
      logVerbose("sendSubChannelCloseToLocal, Queuing Close For Channel: " + subChannelId);
      subChannelRelay.queueRelayRequest(requestInfo);
    }
  }

  /**
   * Leaves the map entry in place for the caller to remove. Once observer and requestId are
   * cleared, a second call on the same entry fails the guard and does nothing.
   */
  private void sendSubChannelCloseToRemote(String subChannelId) {
    RequestInfo requestInfo = (RequestInfo) subChannelWatchers.get(subChannelId);
    if (requestInfo == null) {
      logVerbose("sendSubChannelCloseToRemote, No watch request for sub-channel: " + subChannelId);
      return;
    }

    SettingsListener.SettingsCallback callback = requestInfo.observer;
    String requestId = requestInfo.requestId;

    logVerbose("sendSubChannelCloseToRemote, Completing Watcher on sub-channel: " + subChannelId
        + ", Request: " + requestId);
    if (callback != null && (!requestId.equals(""))) {
      callback.returnSetStatus(requestId, true);
      // Prevent double-complete
      requestInfo.observer = null;
      requestInfo.requestId = "";
    }
  }

  /*
   * ServiceMonitor.AppEventObserver
   */

  @Override
  public void onAppEvent(String event) {
    // Only timestamps are kept; onFocusChanged compares them with its own clock to find events no
    // more than 1000 ms old.
    long time = System.currentTimeMillis();
    logVerbose("=== onAppEventReceived, Event: " + event);

    if (event == null) {
      return;
    }

    // Events are matched exactly, and any other event string is ignored.
    if (event.equals("android.permission.CAMERA")) {
      lastCameraEventTime = time;
    } else if (event.equals("--app-event-confirm-disconnect--")) {
      lastConfirmEventTime = time;
    }
  }

  /**
   * The remote watcher is completed before the entries are removed, since
   * sendSubChannelCloseToRemote finds the watcher through subChannelWatchers.
   */
  public void closeSubChannel(String subChannelId) {
    logVerbose("RequestHandlerConnection::closeSubChannel: " + subChannelId);
    sendSubChannelCloseToRemote(subChannelId);
    sendSubChannelCloseToLocal(subChannelId);
    subChannelWatchers.remove(subChannelId);
    openSubChannels.remove(subChannelId);
  }

  /**
   * Binding is asynchronous, so serviceMonitor stays null until onServiceConnected; the context is
   * kept so close can unbind.
   */
  protected void connectMonitorService() {
    logDebug("=== connectMonitorService, Binding to service");
    Intent serviceIntent;
    context = ActivityProvider.getInstance().getContext();
    serviceIntent = new Intent(context, ServiceMonitor.class);
    context.bindService(serviceIntent, this, Context.BIND_AUTO_CREATE);
  }

  public void sendDisconnectToLocal() {
    logVerbose("sendDisconnectToLocal");
    // The open set is emptied even when no relay exists yet.
    openSubChannels.clear();

    if (disconnectRelay == null) {
      return;
    }

    // The empty RequestInfo is the disconnect message; its relay response arrives at
    // StartDisconnectAccessor.onRelayResponse.
    RequestInfo requestInfo = new RequestInfo();
    disconnectRelay.queueRelayRequest(requestInfo);
  }

  public void sendDisconnectToRemote() {
    logVerbose("sendDisconnectToRemote");

    Set keys = subChannelWatchers.keySet();
    Iterator iter = keys.iterator();

    // sendSubChannelCloseToRemote does not change the map, so iterating here is fine; entries are
    // dropped together afterwards.
    while (iter.hasNext()) {
      String subChannelId = (String) iter.next();
      logVerbose("sendDisconnectToRemote, Sending Disconnect to sub-channel watcher: "
          + subChannelId);

      sendSubChannelCloseToRemote(subChannelId);
    }
    subChannelWatchers.clear();

    if (disconnectCallback != null) {
      logVerbose("close, Completing Disconnect Watcher Request");
      disconnectCallback.returnGetStatus(disconnectRequestId, true);
      disconnectCallback = null;
      disconnectRequestId = null;
    }
  }

  /*
   * ServiceMonitor.FocusObserver
   */

  @Override
  public void onFocusChanged(boolean hasFocus) {
    // Example: a camera event at 5000 ms and focus lost at 5800 ms gives delta 800, so the reason
    // is "android.permission.camera"; a confirm event at 5500 ms as well gives
    // "android.permission.camera,android.confirm.disconnect". At 6100 ms the camera delta of 1100
    // is excluded.
    long time = System.currentTimeMillis();
    currentState = hasFocus ? FocusState.foreground : FocusState.background;

    if (!hasFocus) {
      // The reason is reset only on losing focus, so a later foreground report still carries the
      // reason from the last move to background.
      focusReason = "";
      ArrayList activeEvents = new ArrayList();

      long delta = time - lastCameraEventTime;
      if (delta <= 1000) {
        activeEvents.add("android.permission.camera");
      }

      long confirmDelta = time - lastConfirmEventTime;
      if (confirmDelta <= 1000) {
        activeEvents.add("android.confirm.disconnect");
      }

      if (activeEvents.size() > 0) {
        focusReason =
            TextUtils.join(",", (String[]) activeEvents.toArray(new String[activeEvents.size()]));
      }
    }

    logVerbose("=== onAppFocusChanged, Has Focus: " + hasFocus + ", Reason: " + focusReason);

    // With no waiting request the change still sits in currentState, and the next watch request
    // sees it differ from lastReportedState and returns at once.
    if (focusCallback == null) {
      logVerbose("=== onAppFocusChanged, No waiting request");
      return;
    }

    String focusState = currentState.toString();
    SettingsFieldValue runStateValue = new SettingsFieldValue("appRunState", focusState);
    SettingsFieldValue runReasonValue = new SettingsFieldValue("appRunReason", focusReason);
    SettingsFieldValue[] values = {runStateValue, runReasonValue};
    focusCallback.returnGetResponse(focusRequestId, values);
    // Marking the state as reported and clearing the request makes this answer happen once.
    lastReportedState = currentState;
    focusCallback = null;
    focusRequestId = null;
  }

  /*
   * Connection
   */
  @Override
  public void close() {
    logVerbose("=== close");

    // Watchers are answered before the local disconnect is queued.
    sendDisconnectToRemote();
    sendDisconnectToLocal();

    if (serviceMonitor != null) {
      serviceMonitor.setFocusObserver(null);
      serviceMonitor = null;
    }

    // context is set only by connectMonitorService, so unbinding happens only when a bind was
    // made.
    if (context != null) {
      context.unbindService(this);
      context = null;
    }
  }

  @Override
  public void finalize() {
    logVerbose("=== finalize");
  }

  @Override
  public SettingsTreeNode[] getNodes() {
    // The relays come from initialise, so this must run after it.
    SettingsTreeNode rootNodes[] = new SettingsTreeNode[2];

    SettingsTreeNode[] connectionRelayNodes = disconnectRelay.appendRelayNode(connectionNodes);
    SettingsTreeNode[] channelRelayNodes = subChannelRelay.appendRelayNode(channelNodes);

    rootNodes[0] = createGroup("connection", "Connection", connectionRelayNodes);
    rootNodes[1] = createGroup("channel", "Sub-Channel", channelRelayNodes);
    return rootNodes;
  }

  @Override
  public void initialise() {
    logVerbose("=== initialise");

    disconnectRelay = new RequestRelay(startDisconnectAccessor);
    subChannelRelay = new RequestRelay(subChannelAccessor);
  }

  /*
   * ServiceConnection
   */

  @Override
  public void onServiceConnected(ComponentName name, IBinder binder) {
    logVerbose("=== onServiceConnected");

    // The binder is cast to the monitor's own binder type; the handler then registers for both
    // focus and app events.
    ServiceMonitor.FocusHubBinder focusBinder = (ServiceMonitor.FocusHubBinder) binder;
    serviceMonitor = focusBinder.getService();
    if (serviceMonitor != null) {
      serviceMonitor.setFocusObserver(this);
      serviceMonitor.addAppEventObserver(this);
    }
  }

  @Override
  public void onServiceDisconnected(ComponentName name) {
    logVerbose("=== onServiceDisconnected");
    // With serviceMonitor null, the next waiting app run state watch binds again.
    serviceMonitor = null;
  }

  /*
   * StartDisconnectAccessor
   */
  private class StartDisconnectAccessor extends SettingsListener
      implements RequestRelay.ResponseListener {

    /*
     * RequestRelay.ResponseListener
     */

    @Override
    public void onRelayResponse(RequestInfo requestInfo, JSONObject response) {
      SettingsListener.SettingsCallback callback = requestInfo.observer;

      logVerbose("StartDisconnectAccessor::onRelayResponse, Node: " + requestInfo.nodeId
          + ", Request Id: " + requestInfo.requestId);
      // The page has answered the disconnect, so the remote page is asked to close.
      ServiceMonitorAppEventClient.distributeAppEvent(ActivityProvider.getInstance().getContext(), new String[]{"--app-event-close-requested--"});
    }

    @Override
    public void getLeafContents(SettingsListener.SettingsCallback callback, String requestId,
        SettingsTreeNode node, String[] fieldIds) {
      logVerbose("StartDisconnectAccessor:: getLeafContents");

      // Any earlier disconnect watch is forgotten here and will not be completed by a later
      // sendDisconnectToRemote.
      disconnectCallback = null;
      disconnectRequestId = null;

      sendDisconnectToLocal();
      ServiceMonitorAppEventClient.distributeAppEvent(ActivityProvider.getInstance().getContext(), new String[]{"--app-event-disconnect-started--"});
      // The caller is answered at once, without waiting for the local side; its reply later
      // triggers the close-requested event in onRelayResponse.
      callback.returnGetStatus(requestId, true);
    }

  };

  /*
   * DisconnectWatchAccessor
   */
  private class DisconnectWatchAccessor extends SettingsListener {
    @Override
    public void getLeafContents(SettingsListener.SettingsCallback callback, String requestId,
        SettingsTreeNode node, String[] fieldIds) {
      logVerbose("DisconnectWatcherAccessor::getLeafContents");
      // The request is held open and completed only in sendDisconnectToRemote; a later watch
      // replaces it unanswered.
      disconnectCallback = callback;
      disconnectRequestId = requestId;
    }
  };


  /*
   * SubChannelAccessor
   */

  private class SubChannelAccessor extends SettingsListener
      implements RequestRelay.ResponseListener {

    /*
     * RequestRelay.ResponseListener
     */

    @Override
    public void onRelayResponse(RequestInfo requestInfo, JSONObject response) {
      SettingsListener.SettingsCallback callback = requestInfo.observer;
      String requestId = requestInfo.requestId;
      String nodeId = requestInfo.nodeId;
      String[] fieldIds = requestInfo.fields;

      logVerbose("SubChannelAccessor::onRelayResponse, Node: " + requestInfo.nodeId
          + ", Request Id: " + requestInfo.requestId);

      // Built for every node but returned only for an open.
      SettingsFieldValue[] fieldValues = RequestRelay.makeResponseFieldValues(fieldIds, response);

      if (nodeId.equals("open")) {
        // optString gives "" for a missing key, so the empty check covers both absence and an
        // empty id; the open is still answered either way.
        String subChannelId = response.optString("subChannelId");
        if (subChannelId == null || subChannelId.equals("")) {
          logVerbose("SubChannelAccessor::onRelayResponse - open, No Sub Channel ID provided");
        } else {
          logVerbose("SubChannelAccessor::onRelayResponse - open, Sub Channel: " + subChannelId);
          openSubChannels.add(subChannelId);
        }

        // Closes queued by sendSubChannelCloseToLocal carry no callback, while opens carry the
        // caller's.
        if (callback != null) {
          callback.returnGetResponse(requestId, fieldValues);
        }
      } else if (nodeId.equals("close")) {
        logVerbose("SubChannelAccessor::onRelayResponse - close. Confirmation sub channel has been close");
      } else {
        logWarning("SubChannelAccessor::onRelayResponse, Unexpected Action Node: " + nodeId);
      }
    }

    @Override
    public void setLeafContents(String setId, SettingsListener.SettingsCallback callback,
        String requestId, SettingsTreeNode node, SettingsFieldValue[] fields) {
      String subChannelId = null;

      // If the id field appears more than once, the last value is used.
      for (SettingsFieldValue value : fields) {
        String fieldId = value.fieldId;
        String fieldValue = value.value;
        if (fieldId.equals("subChannelId")) {
          subChannelId = fieldValue;
        }
      }

      if (subChannelId == null) {
        logError("setLeafContents, Incomplete request - No Sub-Channel ID field");
        // Failures are reported through returnSetStatus with false; success through
        // returnGetStatus with true.
        callback.returnSetStatus(requestId, false);
        return;
      }

      String nodeId = node.getNodeId();

      if (nodeId.equals("open")) {
        logVerbose("SubChannelAccessor::setLeafContents, Opening Sub-Channel: " + subChannelId);
        // The caller gets its answer later, when the relay response comes back to onRelayResponse.
        RequestInfo requestInfo = new RequestInfo(callback, requestId, nodeId, fields);
        subChannelRelay.queueRelayRequest(requestInfo);
      } else if (nodeId.equals("watch")) {
        logVerbose("SubChannelAccessor::setLeafContents, Watching Sub-Channel: " + subChannelId);
        RequestInfo requestInfo = new RequestInfo(callback, requestId, nodeId, fields);
        // Nothing is answered now; closeSubChannel or sendDisconnectToRemote completes this
        // request.
        subChannelWatchers.put(subChannelId, requestInfo);
      } else if (nodeId.equals("close")) {
        logVerbose("SubChannelAccessor::setLeafContents, Closing Sub-Channel: " + subChannelId);
        // The watcher is removed without being completed, the caller is answered, and then the
        // local side is asked to close; openSubChannels is left as it is here.
        subChannelWatchers.remove(subChannelId);
        callback.returnGetStatus(requestId, true);
        sendSubChannelCloseToLocal(subChannelId);
      } else {
        logWarning("setLeafContents, Unknown request action: " + nodeId);
        callback.returnSetStatus(requestId, false);
      }
    }
  }


  /*
   * FocusWatchAccessor
   */
  private class FocusWatchAccessor extends SettingsListener {

    @Override
    public void getLeafContents(SettingsListener.SettingsCallback callback, String requestId,
        SettingsTreeNode node, String[] fieldIds) {
      logVerbose("FocusWatcherAccessor::getLeafContents");

      // Cleared first so that an immediate answer leaves no stale waiting request.
      focusCallback = null;
      focusRequestId = null;

      // Example: foreground was last reported and the app is now background, so the caller gets
      // background and the current reason at once; with equal states the request waits.
      if (currentState != lastReportedState) {
        String focus = currentState.toString();

        SettingsFieldValue runState = new SettingsFieldValue("appRunState", focus);
        SettingsFieldValue runReason = new SettingsFieldValue("appRunReason", focusReason);

        SettingsFieldValue[] fields = {runState, runReason};
        callback.returnGetResponse(requestId, fields);
        lastReportedState = currentState;
        return;
      }

      focusCallback = callback;
      focusRequestId = requestId;

      // The first waiting watch binds the monitor; focus changes before the bind completes are not
      // seen, so the state stays unknown until the monitor reports.
      if (serviceMonitor == null) {
        logVerbose("FocusWatcherAccessor::getLeafContents, Connecting to service monitor");
        connectMonitorService();
      }
    }
  };

}
