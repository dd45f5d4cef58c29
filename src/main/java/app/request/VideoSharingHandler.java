package app.request;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.obrinor.fixgenius.activities.ActivityWebPage;

import org.json.JSONObject;

import video.VideoStreamFactory;
import video.VideoStreamFragment;
import activity.PermissionUtils;
import activity.RepeatingTimer;
import app.context.ActivityProvider;
import app.node.SettingsField;
import app.node.SettingsFieldValue;
import app.node.SettingsListener;
import app.node.SettingsTreeNode;
import app.node.SettingsTreeNode.AccessMode;

/**
 * Exposes a "Video" settings group of video and relay nodes and drives a video stream fragment on
 * the web page. An open request stays pending until a close request, another open request or the
 * timer completes it.
 */
public class VideoSharingHandler extends RequestHandler implements VideoStreamFragment.VideoStreamListener, RepeatingTimer.TickListener {
    /**
     * Id passed to the timer and checked in onTick to recognise this handler's timeout tick.
     */
    private static final int TIMER_VIDEO_WINDOW_TIMEOUT = 1001;

    private final RelayAccessor relayAccessor = new RelayAccessor();
    private final PermissionAccessor permissionAccessor = new PermissionAccessor();
    private final StatusAccessor statusAccessor = new StatusAccessor();
    private final WindowAccessor windowAccessor = new WindowAccessor();

    private RequestRelay relay = null;
    private ActivityWebPage webPage = null;
    private VideoStreamFragment videoStream = null;
    /**
     * The single open request that is still waiting for its answer; it is cleared once answered,
     * so it is never answered twice.
     */
    RequestInfo pendingRequest = null;
    private RepeatingTimer timer = null;

    /**
     * Reported by StatusAccessor: set to disconnected when a window is opened, then to each state
     * the stream reports, and back to closed when it is removed.
     */
    private VideoStreamFragment.VideoStreamState windowState =
            VideoStreamFragment.VideoStreamState.closed;

    /**
     * Null until initialise has built the node tree.
     */
    private SettingsTreeNode[] services;

    private static void logError(String message) {
        Log.e("RequestHandlerVideoSharing", message);
    }

    private static void logVerbose(String message) {
        Log.v("RequestHandlerVideoSharing", message);
    }

    private static void logWarning(String message) {
        Log.w("RequestHandlerVideoSharing", message);
    }

    /**
     * Needs initialise to have set webPage. A window already open is removed first. The listener is
     * attached before the fragment is loaded.
     */
    private void createVideoWindow(String videoRoom, String videoToken) {
        logVerbose("+++ createVideoWindow");
        // Also unloads the task fragment and resets windowState to closed, which is why the caller
        // sets windowState only after this returns.
        removeVideoWindow();
        videoStream = VideoStreamFactory.newInstance(videoRoom, videoToken);
        videoStream.setListener(this);
        webPage.loadTaskFragment(videoStream, "video");
    }

    /**
     * Does nothing when no open request is pending, so close requests and ticks can call it
     * freely.
     */
    private synchronized void completeVideoWindowOpenRequest(boolean success) {
        logVerbose("completeVideoWindowOpenRequest, Success: " + success);
        if (pendingRequest != null) {
            completeRequest(pendingRequest, success);
            pendingRequest = null;
        }
    }

    /**
     * Reports the result through returnSetStatus. With no observer the outcome is only logged
     * and the caller gets no answer.
     */
    public void completeRequest(RequestInfo request, boolean success) {
        String requestId = request.requestId;
        SettingsListener.SettingsCallback observer = request.observer;
        logVerbose("+++ completeRequest, Request: " + requestId + ", Success: " + success);
        if (observer == null) {
            logError("+++ completeRequest, No Observer for Request: " + requestId);
            return;
        }
        // returnSetStatus is used because every request that reaches here is a write.
        observer.returnSetStatus(requestId, success);
    }

    @Override
    public void close() {
        logVerbose("+++ close");
    }

    @Override
    public SettingsTreeNode[] getNodes() {
        return services;
    }

    @Override
    public void initialise() {
        logVerbose("=== initialise");

        webPage = (ActivityWebPage)ActivityProvider.getInstance().getActivity();
        relay = new RequestRelay(relayAccessor);
        // The period works out to 300000 (5 × 60 × 1000); its tick ends the open window and
        // answers the pending open request.
        timer = new RepeatingTimer(this, TIMER_VIDEO_WINDOW_TIMEOUT, 5*60*1000L);

        // The same room field object is used by both the open and the close node.
        SettingsField room = createField("videoRoom", "Video Room");
        SettingsTreeNode[] nodes = {
                createNode("video-open", "Video Open", new SettingsField[]{ room, createField("videoToken", "Video Token") }, AccessMode.READ_WRITE, windowAccessor),
                createNode("video-close", "Video Close", new SettingsField[]{ room }, AccessMode.READ_WRITE, windowAccessor),
                createNode("video-status", "Video Status", new SettingsField[]{ createField("videoResponse", "Video Response") }, AccessMode.READ_ONLY, statusAccessor),
                createNode("video-permission", "Video Permission", new SettingsField[]{ createField("has-permission", "Has Permission") }, AccessMode.READ_ONLY, permissionAccessor)
        };
        // RequestRelay adds its own node or nodes here; their writes reach relayAccessor, which
        // was handed to the relay above.
        nodes = relay.appendRelayNode(nodes);

        SettingsTreeNode videoSharingGroup = createGroup("videoSharing", "Video", nodes);
        services = new SettingsTreeNode[]{ videoSharingGroup };
    }

    private void processVideoWindowCloseRequest(RequestInfo request) {
        logVerbose("+++ processVideoWindowCloseRequest");

        String videoRoom = null;

        SettingsFieldValue[] values = request.values;
        // If several videoRoom entries are sent, the last non-null one wins.
        for (SettingsFieldValue value : values) {
            String name = value.fieldId;
            String text = value.value;

            if ("videoRoom".equals(name) && text != null) {
                videoRoom = text;
                logVerbose("+++ processVideoWindowCloseRequest, Video Room: " + text);
            }
        }

        // Without a room, the close is refused and the current window is left open.
        if (videoRoom == null) {
            logError("+++ processVideoWindowCloseRequest, Mandatory fields not set: videoRoom");
            completeRequest(request, false);
            // dont close window
            return;
        }

        // The room value is only checked for presence and is not compared with the open window's
        // room, so any room closes the current window.
        removeVideoWindow();
        completeRequest(request, true);
    }

    private void processVideoWindowOpenRequest(RequestInfo request) {
        logVerbose("+++ processVideoWindowOpenRequest");

        String videoRoom = null;
        String videoToken = null;

        SettingsFieldValue[] values = request.values;
        for (SettingsFieldValue value : values) {
            String name = value.fieldId;
            String text = value.value;

            if ("videoRoom".equals(name) && text != null) {
                videoRoom = text;
                logVerbose("+++ processVideoWindowOpenRequest, Video Room: " + text);
            } else if ("videoToken".equals(name) && text != null) {
                videoToken = text;
                logVerbose("+++ processVideoWindowOpenRequest, Video Token received");
            }
        }

        // The failure goes through completeVideoWindowOpenRequest because setLeafContents has
        // already stored this request as pendingRequest, so this answers it false and clears it.
        if (videoRoom == null || videoToken == null) {
            logError("+++ processVideoWindowOpenRequest, Mandatory fields not set: videoRoom / videoToken");
            completeVideoWindowOpenRequest(false);
            return;
        }

        createVideoWindow(videoRoom, videoToken);

        // Set after createVideoWindow, because its removeVideoWindow call resets the state to
        // closed. Until the stream reports a change, the status node shows "OPEN".
        windowState = VideoStreamFragment.VideoStreamState.disconnected;
        timer.start();
    }

    /**
     * Needs webPage set by initialise; the task fragment is unloaded even when no stream is
     * present.
     */
    public void removeVideoWindow() {
        logVerbose("+++ >>>> removeVideoWindow");

        if (videoStream != null) {
            logVerbose("+++ removeVideoWindow, Clearing Video Stream Fragment");
            // The listener is cleared before release, so any state the fragment reports while
            // being released no longer changes windowState.
            videoStream.setListener(null);
            videoStream.release();
            videoStream = null;
        }

        webPage.unloadTaskFragment();
        windowState = VideoStreamFragment.VideoStreamState.closed;
        logVerbose("+++ <<<< removeVideoWindow");
    }

    @Override
    public void onVideoStreamStateChanged(VideoStreamFragment.VideoStreamState state) {
        logVerbose("+++ onVideoStreamStateChanged, State: " + state);
        // Stored as reported; StatusAccessor turns it into text only when the status is read.
        windowState = state;
    }

    @Override
    public void onTick(int timerId) {
        switch(timerId) {
            case TIMER_VIDEO_WINDOW_TIMEOUT:
                logVerbose("+++ onATimerTick");
                // The timer is stopped first, so each open gets one timeout. The pending open is
                // then answered true, and only after that is the window removed.
                timer.stop();
                completeVideoWindowOpenRequest(true);
                removeVideoWindow();
                break;

            default:
                // Ids other than the window timeout are only logged.
                logWarning("onATimerTick, Unexpected Timer Id: " + timerId);
                break;
        }
    }

    /**
     * Requests camera permission and answers the read with returnGetStatus: true only when granted.
     */
    private class PermissionAccessor extends SettingsListener implements PermissionUtils.PermissionCallback {
        /**
         * Only one permission is requested, so the result is read from index 0 alone.
         */
        private final String[] cameraPermissions = {
                Manifest.permission.CAMERA
        };

        @Override
        public void onPermissionsResult(String[] permissions, int[] grantedResults, Object requestData) {
            logVerbose("onPermissionResult");

            // requestData is the RequestInfo passed to requestPermissions in getLeafContents;
            // without it there is no observer to answer.
            if (requestData == null) {
                logWarning("onPermissionResult, Request Info is NULL");
                return;
            }

            RequestInfo request = (RequestInfo)requestData;
            SettingsListener.SettingsCallback observer = request.observer;
            String requestId = request.requestId;

            // Missing grant results are answered the same as a refusal.
            if (grantedResults == null || grantedResults.length == 0) {
                logWarning("onPermissionResult, No Permission Grant Info returned");
                observer.returnGetStatus(requestId, false);
                return;
            }

            int result = grantedResults[0];
            if (result != PackageManager.PERMISSION_GRANTED) {
                // permission refused
                logWarning("onPermissionResult, User denied permission");
                observer.returnGetStatus(requestId, false);
                return;
            }

            logVerbose("onPermissionResult, User granted camera permission");
            observer.returnGetStatus(requestId, true);
        }

        @Override
        public void getLeafContents(SettingsListener.SettingsCallback observer, String requestId, SettingsTreeNode node, String[] fields) {
            logVerbose("VideoPermissionAccessor::getLeafContents, Node: " + node.getNodeId());

            // The requested fields are kept but not used; the answer is only a true or false
            // status.
            RequestInfo request = new RequestInfo(
                    observer, requestId, node.nodeId, fields);

            Context context = ActivityProvider.getInstance().getContext();
            // The answer arrives later through onPermissionsResult, with the request passed back
            // as requestData.
            PermissionUtils.requestPermissions(
                    ActivityProvider.getInstance().getActivity(),
                    context,
                    cameraPermissions,
                    this,
                    request);
        }
    }

    private class StatusAccessor extends SettingsListener {
        @Override
        public void getLeafContents(SettingsListener.SettingsCallback observer, String requestId, SettingsTreeNode node, String[] fields) {
            logVerbose("VideoStatusAccessor::getLeafContents, Node: " + node.getNodeId());

            // Any state not listed below keeps "UNKNOWN"; disconnected reads "OPEN" because an
            // opened window starts in that state.
            String status = "UNKNOWN";
            switch (windowState) {
                case connected:
                    status = "CONNECTED";
                    break;
                case permissionRefused:
                    status = "NO-PERMISSION";
                    break;
                case disconnected:
                    status = "OPEN";
                    break;
                case closed:
                    status = "CLOSED";
                    break;
            }
            logVerbose("VideoStatusAccessor::getLeafContents, Status: " + status);

            // Always exactly one field, whatever fields the caller asked for.
            SettingsFieldValue[] values = new SettingsFieldValue[] {
                    new SettingsFieldValue("videoResponse", status)
            };

            observer.returnGetResponse(requestId, values);
        }
    }

    private class WindowAccessor extends SettingsListener {
        @Override
        public void setLeafContents(String setId, SettingsCallback callback, String requestId, SettingsTreeNode node, SettingsFieldValue[] values) {
            String nodeId = node.getNodeId();
            logVerbose("+++ VideoWindowAccessor::setLeafContents, Node: " + nodeId);

            // The full path goes into the request's node id, while the short node id chooses the
            // branch below.
            String path = node.getNodeIdPath();
            RequestInfo request = new RequestInfo(
                    callback, requestId, path, values);

            // A still-pending open is answered false first, then the new request is stored before
            // processing, so that process's own failure path can answer it.
            if (nodeId.equals("video-open")) {
                completeVideoWindowOpenRequest(false);
                pendingRequest = request;
                processVideoWindowOpenRequest(request);
                return;
            }

            if (nodeId.equals("video-close")) {
                // The pending open is answered true after the close, whether or not the close
                // itself succeeded.
                processVideoWindowCloseRequest(request);
                completeVideoWindowOpenRequest(true);
                return;
            }

            // Writes to any other node are refused.
            logWarning("VideoWindowAccessor::setLeafContents, Unexpected Node Id: " + path);
            completeRequest(request, false);
        }

        @Override
        public void getLeafContents(SettingsListener.SettingsCallback observer, String requestId, SettingsTreeNode node, String[] fields) {
            // The window nodes take writes only, so reads are answered false.
            logWarning("getLeafContents, Not Implemented - Node: " + node.getNodeId());
            observer.returnGetStatus(requestId, false);
        }

    }

    private class RelayAccessor extends SettingsListener implements RequestRelay.ResponseListener {

        @Override
        public void setLeafContents(String setId, SettingsListener.SettingsCallback observer, String requestId, SettingsTreeNode node, SettingsFieldValue[] values) {
            logVerbose("+++ VideoQueueRequestAccessor::setLeafContents, Node: " + node.getNodeId());

            String path = node.getNodeIdPath();
            // The request is queued on the relay and answered later in onRelayResponse.
            RequestInfo request = new RequestInfo(observer, requestId, path, values);
            relay.queueRelayRequest(request);
        }

        @Override
        public void onRelayResponse(RequestInfo request, JSONObject response) {
            SettingsCallback observer = request.observer;
            String requestId = request.requestId;
            // These are the names of the submitted fields, taken from the values by RequestInfo,
            // and the relay's response is matched against them.
            String[] fields = request.fields;

            logVerbose("onRelayResponse, Node: " + request.nodeId + ", Request Id: " + request.requestId);
            // A missing response, or one whose fields cannot be matched, is answered with a false
            // status; otherwise the matched field values are returned.
            if (response == null) {
                logWarning("onRelayResponse, No response data received from relay");
                observer.returnGetStatus(requestId, false);
                return;
            }

            SettingsFieldValue[] responseFieldValues = RequestRelay.makeResponseFieldValues(fields, response);
            if (responseFieldValues == null) {
                logWarning("onRelayResponse, Incorrect fields returned by relay");
                observer.returnGetStatus(requestId, false);
                return;
            }

            logVerbose("onRelayResponse, Returning relay response to requestor");
            observer.returnGetResponse(requestId, responseFieldValues);
        }
    }

}
