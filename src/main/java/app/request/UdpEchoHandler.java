/*
 * Offers one writable node, udp/echo, that runs UDP echo tests through UdpEchoTask and reports
 * each result back to the client that asked for it. A set request supplies a destination, port,
 * timeout in seconds, attempt count and Base64 payload. Complete requests go into a shared queue
 * whose head is the echo in progress. Only one echo runs at a time: setLeafContents starts one
 * when the queue grows from empty to a single entry, and onUdpEchoComplete removes the head and
 * starts the next if more are waiting. Reads of the node are refused.
 */
package app.request;

import android.util.Log;

import java.util.ArrayList;

import activity.Utils;
import app.node.SettingsField;
import app.node.SettingsFieldValue;
import app.node.SettingsListener;
import app.node.SettingsTreeNode;
import app.node.StatusUpdate;
import echo.UdpEchoTask;

public class UdpEchoHandler extends RequestHandler
{
private final UdpEchoAccessor accessor = new UdpEchoAccessor();
private SettingsTreeNode[] nodes;

private static void logError(String message)
{
    Log.e("RequestHandlerUdp", message);
}

private static void logVerbose(String message)
{
    Log.v("RequestHandlerUdp", message);
}

private static void logWarning(String message)
{
    Log.w("RequestHandlerUdp", message);
}

public void initialise()
{
    logVerbose("=== initialise");
    
    // The tree is built here rather than in a field initialiser, so getNodes returns null until
    // initialise has run.
    nodes = new SettingsTreeNode[]
    {
        createGroup("udp", "UDP", new SettingsTreeNode[]
        {
            createNode("echo", "echo", new SettingsField[]
            {
                createField("destination", "Destination Address"),
                createField("port", "Port"),
                createField("timeout", "Timeout"),
                createField("max-attempts", "Max Attempts"),
                createField("payload", "Test Payload"),
                createField("latency", "Latency"),
                createField("error", "Error")
            }, SettingsTreeNode.AccessMode.READ_WRITE, accessor)
        })
    };

}

public void close()
{
    logVerbose("=== close");
}

public SettingsTreeNode[] getNodes()
{
    return (nodes);
}

private class UdpEchoAccessor extends SettingsListener implements UdpEchoTask.Callback
{
/**
 * Shared between request threads and echo callbacks, so every access holds its lock. Index 0 is
 * the request whose echo was started and has not yet completed.
 */
private ArrayList queue = new ArrayList();
UdpEchoTask echo = null;



/**
 * One queued echo: its parameters plus the client and node to answer. A value of -1 or null marks
 * a parameter that was not supplied.
 */
private class EchoRequest
{
String requestId;
String destination = null;
int port = -1;
int maxAttempts = -1;
int timeout = -1;
byte[] payload = null;
UdpEchoTask echoTask = null;
SettingsCallback observer;
SettingsTreeNode node;

EchoRequest(SettingsCallback observer, String requestId, SettingsTreeNode node)
{
    this.observer = observer;
    this.requestId = requestId;
    this.node = node;
}
}


/**
 * Starts the next queued echo.
 */

private void startNextEcho()
{
    synchronized (queue)
    {
        logVerbose("UDP::startNextUdpEcho, Queue: " + queue.size());

        if (queue.isEmpty())
            logVerbose("startNextUdpEcho, No more requests queued");
        else
        {
            EchoRequest request = (EchoRequest) queue.get(0);
            request.echoTask = UdpEchoTask.create();
            request.echoTask.start(request.requestId, request.destination, request.port, request.maxAttempts,
                                   request.timeout, request.payload, this);
        }
    }
}


/// ########################################################////
///	Callback and SettingsListener Methods
/// ########################################################////


@Override
public void onUdpEchoComplete(String requestId, boolean success, byte[] payload, long latency)
{
    logVerbose("=== onUdpEchoComplete, Request Id: " + requestId + ", Success: " + success);

    // Cover case of a rogue call - if we don't find client info on the
    // queue then stop.

    EchoRequest request = null;
    boolean nextQueued;

    synchronized (queue)
    {

        if (queue.size() > 0)
            request = (EchoRequest) queue.remove(0);
        // Read under the same lock as the removal, so it agrees with the queue state that a
        // concurrent setLeafContents sees.
        nextQueued = queue.size() > 0;
    }

    if ((request == null) || (request.requestId == null))
        logError("onUdpEchoComplete, No Client Info for Request: " + requestId);
    else if (!request.requestId.equals(requestId))
        logError("onUdpEchoComplete, Complete Request: " + requestId + ", Does not match Q: " + request.requestId);
else
{
    SettingsCallback observer= request.observer;
    if (observer == null)
        logVerbose("onUdpEchoComplete, No Observer for Request: " + requestId);
    else if (!success || payload == null)
    {
        logVerbose("onUdpEchoComplete, Echo failed: " + requestId);
        observer.returnSetStatus(requestId, false);
    }
    else
    {
        String echoB64 = Utils.encodeBase64(payload);
        String latencyStr = Long.toString(latency);

        SettingsFieldValue[] status=new SettingsFieldValue[]
        {
            new SettingsFieldValue("destination", request.destination),
            new SettingsFieldValue("port", Integer.toString(request.port)),
            new SettingsFieldValue("timeout", Integer.toString(request.timeout / 1000)),
            new SettingsFieldValue("max-attempts", Integer.toString(request.maxAttempts)),
            new SettingsFieldValue("payload", echoB64),
            new SettingsFieldValue("latency", latencyStr)
        };

        String stem=request.node.getNodeIdPath();
        StatusUpdate statusUpdate=new StatusUpdate();
        statusUpdate.addLeafUpdate(stem, status);
        observer.returnSetResponse(request.requestId, statusUpdate);
    }
}

    // Now peel the next one off the queue and start it, if it was queued already; a request
    // queued later into the empty queue starts itself.

    if (nextQueued)
        startNextEcho();
}


@Override
public void getLeafContents(SettingsCallback observer, String requestId,
                                SettingsTreeNode node, String[] fieldIds)
{
    // Results are only delivered as responses to a set, so every get fails.
    logWarning("UDPEcho::getLeafContents, Not Implemented - Node: " + node.getNodeId());
    observer.returnGetStatus(requestId, false);
}

/**
 * Collects the fields into a new EchoRequest, ignoring unknown ids and null values. It queues the
 * request only if all five required values are present; otherwise the client gets a false status
 * and nothing is queued.
 */
@Override
public void setLeafContents(String setId, SettingsCallback observer, String requestId,
                                 SettingsTreeNode node, SettingsFieldValue[] valueItems)
{
    logVerbose("UDP::setLeafContents, Node: "+node.getNodeId());

    // Setting the values should cause startup of a UDP echo and then landing of
    // the echo results.
    //
    // The interaction between this code and the message handler/reply code is complex
    // beacuse callbacks get called asynchronously, as separate threads. So other clients
    // may be active at the same time.

    EchoRequest request = new EchoRequest(observer, requestId, node);

    for (SettingsFieldValue item: valueItems)
    {
        String field = item.fieldId;
        String value = item.value;

        if ("destination".equals(field) && value != null)
        {
            request.destination = value;
            logVerbose("setLeafContents, UDP Echo Destination: " + request.destination);
        }
        else if ("port".equals(field) && value != null)
        {
            // Any parsed result of -1 looks the same as a missing value and fails the checks
            // below; the same holds for timeout and max-attempts.
            request.port = Utils.parseIntOrDefault(value);
            logVerbose("setLeafContents, UDP Echo Port: " + request.port);
        }
        else if ("timeout".equals(field) && value != null)
        {
            request.timeout = Utils.parseIntOrDefault(value);
            logVerbose("setLeafContents, UDP Echo Timeout: " + request.timeout);
        }
        else if ("max-attempts".equals(field) && value != null)
        {
            request.maxAttempts = Utils.parseIntOrDefault(value);
            logVerbose("setLeafContents, UDP Echo Max Attempts: " + request.maxAttempts);
        }
        else if ("payload".equals(field) && value != null)
            request.payload = Utils.decodeBase64(value);
        else
            logVerbose("UDP::setLeafContents, Unexpected field: " + field);
    }

    // Check mandatory fields present.

    boolean gotAll = true;

    if (request.destination == null)
    {
        logError("UdpEchoAccessor, Missing destination");
        gotAll = false;
    }

    if (request.port == -1)
    {
        logError("UdpEchoAccessor, Missing port");
        gotAll = false;
    }

    if (request.timeout == -1)
    {
        logError("UdpEchoAccessor, Missing timeout");
        gotAll = false;
    }

    if (request.maxAttempts == -1)
    {
        logError("UdpEchoAccessor, Missing max-attempts");
        gotAll = false;
    }

    if (request.payload == null)
    {
        logError("UdpEchoAccessor, Missing or invalid payload");
        gotAll = false;
    }

    if (!gotAll)
    {
        logError("UdpEchoAccessor::setLeafContents, Mandatory fields not supplied");
        observer.returnSetStatus(requestId, false);
    }
    else
    {
        // We have a full echo message specified.  We add this to the queue on this node.
        // If it is the only one on the Q then we start it on its way; otherwise we
        // wait until it gets its turn.  The number of queued echoes is unlimited.

        // Send Echo now or queue it for later handling.

        request.timeout *= 1000;

        if (echo == null)
            echo = UdpEchoTask.create();

        // The add and the size check happen under one lock hold, so of two requests arriving
        // together exactly one sees a queue of one and starts the echo.
        synchronized (queue)
        {
            // Add the request to the queue.

            queue.add(request);
            logVerbose("UDP::setLeafContents, Queue: " + queue.size());

            // If this is the only thing queued, then the sender is idle and this is
            // the first query we have received since then so kick it off.

            if (queue.size() == 1)
                startNextEcho();
        }
    }
}
}

}
