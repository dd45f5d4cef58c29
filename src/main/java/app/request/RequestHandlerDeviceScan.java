/*
 * Turns writes to two settings leaves into device scans, runs one scan at a time and answers every
 * waiting caller with the result. A write to the "upnp" or "ip-subnet" leaf becomes a ScanRequest,
 * which is stored in the requests map under its request id. Its id is also appended to the queue,
 * unless a request for the same node path is already queued. processNextScan starts the head of
 * the queue and picks the scanner from the last segment of the node path. The scanner reports back
 * through onScanComplete or onIpSubnetScanComplete, which answer every stored request for that
 * node path with one status update, drop the queue head and start the next entry.
 */
package app.request;

import android.util.Log;

import activity.Utils;
import app.solrelia.IpSubnetScanner;
import app.node.SettingsField;
import app.node.SettingsFieldValue;
import app.node.SettingsListener;
import app.node.SettingsTreeNode;
import app.node.StatusUpdate;
import upnp.UpnpClient;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Serves as a settings handler through its base class and as the listener for both scanners, so
 * scan results arrive on the callbacks below with the request id that was passed to scan.
 */
public class RequestHandlerDeviceScan extends RequestHandler implements UpnpClient.ScanObserver, IpSubnetScanner.IpSubnetScanListener {

    private static final String TAG = "RequestHandlerDeviceScan";

    private static void logVerbose( final String msg ) {
        Log.v( TAG, msg );
    }

    private static void logWarning( final String msg ) {
        Log.w( TAG, msg );
    }

    private static void logError( final String msg ) {
        Log.e( TAG, msg );
    }

    /**
     * Each handler is attached to its tree node in initialise. The two differ only in the response
     * field id they record, which later tells a finished scan where to put its JSON result.
     */
    private final UpnpLeafHandler upnpLeafHandler = new UpnpLeafHandler();
    private final IpSubnetLeafHandler ipSubnetLeafHandler = new IpSubnetLeafHandler();

    /**
     * Ids of requests waiting for a scan, oldest first. Index 0 is the scan that is running or
     * about to run, and it stays there until a completion callback removes it.
     */
    ArrayList queue = new ArrayList();
    /**
     * Every pending request by request id, including duplicates that never enter the queue. An
     * entry is removed only when a scan for its node path completes.
     */
    Map requests = new HashMap();

    /**
     * Both scanners are created on first use and reused for every later scan.
     */
    UpnpClient upnpScanner = null;
    IpSubnetScanner ipSubnetScanner = null;

    /**
     * Adds the id of the field under which the scan's JSON result is sent back, e.g.
     * "upnp-scan-response" for the UPNP leaf.
     */
    private class ScanRequest extends RequestInfo {

        String responseField;

        ScanRequest( final SettingsListener.SettingsCallback observer, final String requestId, final String nodeId,
                     final SettingsFieldValue[] values, final String responseField ) {
            super( observer, requestId, nodeId, values );
            this.responseField = responseField;
        }
    }

    /**
     * Reads are answered with a failed get status. A write records the full node path rather than
     * the bare node id, so later requests for the same leaf can be matched against it.
     */
    private class UpnpLeafHandler extends SettingsListener {

        @Override
        public void getLeafContents( final SettingsListener.SettingsCallback observer,
                                         final String requestId, final SettingsTreeNode node, final String[] fieldIds ) {
            logWarning( "UPNP::getLeafContents, Not Implemented - Node: " + node.getNodeId() );
            observer.returnGetStatus( requestId, false );
        }

        @Override
        public void setLeafContents( final String setId, final SettingsListener.SettingsCallback observer,
                                          final String requestId, final SettingsTreeNode node, final SettingsFieldValue[] values ) {
            logVerbose( "UPNP::setLeafContents, Node: " + node.getNodeId() );
            String interfaceNodeId = node.getNodeIdPath();
            ScanRequest request = new ScanRequest( observer, requestId, interfaceNodeId, values, "upnp-scan-response" );
            queueRequest( requestId, request );
        }
    }

    /**
     * Mirrors the UPNP handler but tags requests with the IP subnet response field. The kind of
     * scan is chosen later from the node path, not from which handler queued the request.
     */
    private class IpSubnetLeafHandler extends SettingsListener {

        @Override
        public void getLeafContents( final SettingsListener.SettingsCallback observer,
                                         final String requestId, final SettingsTreeNode node, final String[] fieldIds ) {
            logWarning( "IPSubnet::getLeafContents, Not Implemented - Node: " + node.getNodeId() );
            observer.returnGetStatus( requestId, false );
        }

        @Override
        public void setLeafContents( final String setId, final SettingsCallback observer,
                                          final String requestId, final SettingsTreeNode node, final SettingsFieldValue[] values ) {
            logVerbose( "IPSubnet::setLeafContents, Node: " + node.getNodeId() );
            String interfaceNodeId = node.getNodeIdPath();
            ScanRequest request = new ScanRequest( observer, requestId, interfaceNodeId, values, "ip-subnet-scan-response" );
            queueRequest( requestId, request );
        }
    }

    /**
     * This is the only place that nests the two locks, always requests first and then queue.
     * processNextScan and the completion callbacks take the two locks one at a time.
     */
    private void queueRequest( final String requestId, final ScanRequest request ) {
        synchronized (requests) {
            // The request is stored even when it turns out to be a duplicate, so
            // completeMatchingRequests can answer it when the queued scan for the same path
            // finishes. Example: A for path P is queued, then B for P arrives. B is stored but not
            // queued, and when A's scan ends, A and B both receive the same response.
            requests.put( requestId, request );
            String requestNodeId = request.nodeId;
            synchronized (queue) {
                boolean requestDuplicate = false;
                // Duplicates are found by node path, not by request id, by looking up each queued
                // id in the requests map.
                for (Object queueObj : queue) {
                    String queuedRequestId = (String) queueObj;
                    RequestInfo queuedRequest = (ScanRequest) requests.get(queuedRequestId);
                    if (queuedRequest == null) {
                        logError("queueScanRequest, Queued request has no associated info: " + queuedRequestId);
                    } else {
                        String queuedNodeId = queuedRequest.nodeId;
                        logVerbose("queueScanRequest, Comparing: " + requestNodeId + ", with Queued: " + queuedNodeId);
                        if (requestNodeId.equals(queuedNodeId)) {
                            logVerbose("queueScanRequest, Duplicate - New: " + requestId + ", Queued: " + queuedRequestId);
                            requestDuplicate = true;
                            break;
                        }
                    }
                }
                if (! requestDuplicate) {
                    logVerbose("queueScanRequest, Queuing: " + requestId + ", Node: " + requestNodeId);
                    queue.add(requestId);
                    // A size of 1 means the queue was empty, so no scan is running and nothing
                    // else would start this one. Otherwise the running scan's completion callback
                    // starts it in turn. The scan is started while both locks are still held.
                    if (queue.size() == 1) {
                        processNextScan();
                    }
                }
            } // synchronized (queue)
        } // synchronized (requests)
    }

    /**
     * Answers every stored request whose node path equals completedNodeId with the same result,
     * then removes them all from the map. This is how a duplicate held back by queueRequest gets
     * the running scan's answer.
     */
    private void completeMatchingRequests(final String completedNodeId, final boolean success, final StatusUpdate statusUpdate ) {
        synchronized( requests ) {
            // Removal waits for a second pass because calling requests.remove while iterating its
            // entry set would throw ConcurrentModificationException.
            ArrayList deleteList = new ArrayList();
            Set entrySet = requests.entrySet();
            for (Iterator entryIter = entrySet.iterator(); entryIter.hasNext(); ) {
                Map.Entry reqEntry = (Map.Entry) entryIter.next();
                String queuedRequestId = (String) reqEntry.getKey();
                ScanRequest queuedRequest = (ScanRequest) reqEntry.getValue();
                String queuedNodeId = queuedRequest.nodeId;
                logVerbose("completeMatchingScanRequests, Matching Node: " + completedNodeId + ", with: " + queuedNodeId);
                if (completedNodeId.equals(queuedNodeId)) {
                    logVerbose("completeMatchingScanRequests, Completing: " + queuedRequestId + ", Node: " + queuedNodeId);
                    deleteList.add( queuedRequestId );
                    // Observers are called while the requests lock is held. Java monitors are
                    // reentrant, so an observer that queues a new request on the same thread does
                    // not block here.
                    completeRequest(queuedRequest, success, statusUpdate);
                }
            }
            Iterator deletionIter = deleteList.iterator();
            while ( deletionIter.hasNext() ) {
                String queuedRequestId = (String) deletionIter.next();
                requests.remove( queuedRequestId );
            }
        } // synchronized (requests)
    }

    /**
     * Sends a set response carrying the update only when the scan succeeded and produced one.
     * Every other case, including success with a null update, is reported as a failed set status.
     */
    private void completeRequest( final RequestInfo queuedRequest,
                                  final boolean success, final StatusUpdate statusUpdate ) {
        String queuedRequestId = queuedRequest.requestId;
        SettingsListener.SettingsCallback observer = queuedRequest.observer;
        if ( observer == null ) {
            logError( "completeRequest, No Observer for Request: " + queuedRequestId );
        } else {
            if ( success && ( statusUpdate != null ) ) {
                observer.returnSetResponse( queuedRequestId, statusUpdate );
            } else {
                observer.returnSetStatus( queuedRequestId, false );
            }
        }
    }

    /**
     * Uses the finished request only to find its node path and response field. Every request for
     * that path is then answered through completeMatchingRequests. An unknown id is only logged,
     * and no caller is answered.
     */
    private void completeWaitingRequest( final String requestId, final boolean success,
                                         final JSONObject response ) {
        logVerbose( "completeWaitingScanRequests, Success: " + success );
        ScanRequest waitingRequest;
        // The lock is released before completeMatchingRequests takes it again.
        synchronized( requests ) {
            waitingRequest = (ScanRequest) requests.get( requestId );
        }
        if ( waitingRequest == null ) {
            logWarning( "completeWaitingScanRequests, No request with Id: " + requestId );
        } else {
            String waitingNodeId = waitingRequest.nodeId;
            String waitingResponseField = waitingRequest.responseField;
            if ( ( waitingNodeId == null ) || ( waitingResponseField == null ) ) {
                logError( "completeWaitingScanRequests, No node id / response field id for request: " + requestId );
            } else {
                completeMatchingRequests( waitingNodeId, success, buildResponse( response, waitingNodeId, waitingResponseField ) );
            }
        }
    }

    /**
     * Wraps the scanner's JSON, as one string value under responseFieldId, in an update for the
     * leaf nodeId. A null response yields null, which completeRequest reports as a failure.
     */
    private StatusUpdate buildResponse( final JSONObject response, final String nodeId, final String responseFieldId ) {
        StatusUpdate statusUpdate = null;
        if ( response != null ) {
            String responseText = response.toString();
            SettingsFieldValue[] responseValues = new SettingsFieldValue[] {
                    new SettingsFieldValue( responseFieldId, responseText )
            };
            statusUpdate = new StatusUpdate();
            statusUpdate.addLeafUpdate( nodeId, responseValues );
        }
        return statusUpdate;
    }

    /**
     * Returns the text after the last dot. For "a.b.upnp", lastIndexOf gives 3 and substring(4)
     * gives "upnp". With no dot the index is -1, so the whole path comes back, and null stays
     * null.
     */
    private String getLastPathSegment( final String path ) {
        String segment = null;
        if ( path != null ) {
            int pos = path.lastIndexOf( "." );
            segment = path.substring( pos + 1 );
        }
        return segment;
    }

    /**
     * Starts the request at the head of the queue without removing it; the entry leaves the queue
     * only in a completion callback. With an empty queue, nothing happens.
     */
    private void processNextScan() {
        RequestInfo requestInfo = null;
        String requestId = null;
        boolean requestQueued = false;
        // The queue lock is released before the requests lock is taken, so this method itself
        // never holds both.
        synchronized( queue ) {
            if ( queue.size() == 0 ) {
                logVerbose( "processNextScanRequest, No more requests queued" );
            } else {
                requestId = (String) queue.get( 0 );
                requestQueued = true;
            }
        }
        if ( requestQueued ) {
            synchronized( requests ) {
                requestInfo = (RequestInfo) requests.get( requestId );
            }
            if ( requestInfo == null ) {
                logError( "processNextScanRequest, No details for request: " + requestId );
            } else {
                // The strings compared here are the leaf ids created in initialise, so renaming a
                // node there changes which branch is taken.
                String nodeId = getLastPathSegment( requestInfo.nodeId );
                logVerbose( "processNextScanRequest, Node Id: " + nodeId );
                if ( "upnp".equals( nodeId ) ) {
                    startUpnpScan( requestInfo );
                } else if ( "ip-subnet".equals( nodeId ) ) {
                    startIpSubnetScan( requestInfo );
                } else {
                    // The caller is answered with a failed set status directly, without any
                    // scanner callback.
                    logWarning( "processNextScanRequest, Unsupported scan: " + nodeId );
                    completeRequest( requestInfo, false, null );
                }
            }
        }
    }

    /**
     * Both broadcast fields are mandatory. A missing or invalid value fails the request through
     * onScanComplete, which answers it and advances the queue exactly as a real scan result would.
     */
    private void startUpnpScan( final RequestInfo requestInfo ) {
        logVerbose( "processUpnpScanRequest" );
        String requestId = requestInfo.requestId;
        SettingsFieldValue[] fieldValues = requestInfo.values;
        String totalBroadcasts = null;
        String broadcastInterval = null;
        for( SettingsFieldValue currentField: fieldValues ) {
            String fieldId = currentField.fieldId;
            String fieldValue = currentField.value;
            if ( "upnp-broadcast-total".equals( fieldId ) && ( fieldValue != null ) ) {
                logVerbose( "processUpnpScanRequest, UPNP Total Broadcasts: " + fieldValue );
                totalBroadcasts = fieldValue;
            } else if ( "upnp-broadcast-interval".equals( fieldId ) && ( fieldValue != null ) ) {
                logVerbose( "processUpnpScanRequest, UPNP Broadcast Interval: " + fieldValue );
                broadcastInterval = fieldValue;
            }
        }
        if ( ( totalBroadcasts == null ) || ( broadcastInterval == null ) ) {
            logError( "processUpnpScanRequest, Mandatory fields not set: upnp-broadcast-total / upnp-broadcast-interval" );
            onScanComplete( requestId, false, null );
        } else {
            int numBroadcasts = Utils.parseIntOrDefault( totalBroadcasts );
            int broadcastDelay = Utils.parseIntOrDefault( broadcastInterval );
            // Values that parse to zero or less are rejected too, so a total of "3" with an
            // interval of "0" fails here.
            if ( ( numBroadcasts <= 0 ) || ( broadcastDelay <= 0 ) ) {
                logError( "processUpnpScanRequest, Bad broadcast total / interval: " + numBroadcasts + "/" + broadcastDelay );
                onScanComplete( requestId, false, null );
            } else {
                // Created on first use and then shared by all later UPNP scans.
                if (upnpScanner == null) {
                    upnpScanner = UpnpClient.create();
                }
                logVerbose("processUpnpScanRequest, Starting Scan: " + requestId + ", Node Path: " + requestInfo.nodeId);
                // Results come back through onScanComplete with this request id, which is how
                // completeWaitingRequest finds the request again.
                upnpScanner.scan(RequestHandlerDeviceScan.this, requestId, numBroadcasts, broadcastDelay);
            }
        }
    }

    /**
     * Collects thirteen optional fields by id, converts each with Utils.parseIntOrDefault and
     * starts the subnet scanner. A field that is absent or has a null value stays null until it is
     * parsed.
     */
    private void startIpSubnetScan( final RequestInfo request ) {
        logVerbose( "processIpSubnetScanRequest" );
        String requestId = request.requestId;
        SettingsFieldValue[] fieldValues = request.values;
        String numActiveSockets = null;
        String initialSocketDelay = null;
        String firstSocketAddress = null;
        String lastSocketAddress = null;
        String scanBurstSize = null;
        String burstInitialTimeout = null;
        String burstSublistDelay = null;
        String maxBursts = null;
        String connectInitialTimeout = null;
        String connectDelay = null;
        String maxConnects = null;
        String stopOnFirstIO = null;
        String loggingLevel = null;
        for( SettingsFieldValue currentField: fieldValues ) {
            String fieldId = currentField.fieldId;
            String fieldValue = currentField.value;
            if ( "ip-subnet-num-workers".equals( fieldId ) && ( fieldValue != null ) ) {
                logVerbose( "processIpSubnetScanRequest, IpSubnet Workers: " + fieldValue );
                numActiveSockets = fieldValue;
            } else if ( "ip-subnet-worker-delay".equals( fieldId ) && ( fieldValue != null ) ) {
                logVerbose( "processIpSubnetScanRequest, Worker Delay: " + fieldValue );
                initialSocketDelay = fieldValue;
            } else if ( "ip-subnet-last-address".equals( fieldId ) && ( fieldValue != null ) ) {
                logVerbose( "processIpSubnetScanRequest, Last Address " + fieldValue );
                lastSocketAddress = fieldValue;
            } else if ( "ip-subnet-first-address".equals( fieldId ) && ( fieldValue != null ) ) {
                logVerbose( "processIpSubnetScanRequest, First Address: " + fieldValue );
                firstSocketAddress = fieldValue;
            } else if ( "ip-subnet-burst-size".equals( fieldId ) && ( fieldValue != null ) ) {
                logVerbose( "processIpSubnetScanRequest, Burst Size: " + fieldValue );
                scanBurstSize = fieldValue;
            } else if ( "ip-subnet-burst-timeout".equals( fieldId ) && ( fieldValue != null ) ) {
                logVerbose( "processIpSubnetScanRequest, Burst Timeout: " + fieldValue );
                burstInitialTimeout = fieldValue;
            } else if ( "ip-subnet-burst-interval".equals( fieldId ) && ( fieldValue != null ) ) {
                logVerbose( "processIpSubnetScanRequest, Burst Interval: " + fieldValue );
                burstSublistDelay = fieldValue;
            } else if ( "ip-subnet-max-bursts".equals( fieldId ) && ( fieldValue != null ) ) {
                logVerbose( "processIpSubnetScanRequest, Max Bursts: " + fieldValue );
                maxBursts = fieldValue;
            } else if ( "ip-subnet-connect-timeout".equals( fieldId ) && ( fieldValue != null ) ) {
                logVerbose( "processIpSubnetScanRequest, Connect Timeout: " + fieldValue );
                connectInitialTimeout = fieldValue;
            } else if ( "ip-subnet-connect-interval".equals( fieldId ) && ( fieldValue != null ) ) {
                logVerbose( "processIpSubnetScanRequest, Connect Interval: " + fieldValue );
                connectDelay = fieldValue;
            } else if ( "ip-subnet-max-connects".equals( fieldId ) && ( fieldValue != null ) ) {
                logVerbose( "processIpSubnetScanRequest, Max Connects: " + fieldValue );
                maxConnects = fieldValue;
            } else if ( "ip-subnet-skip-on-error".equals( fieldId ) && ( fieldValue != null ) ) {
                logVerbose( "processIpSubnetScanRequest, Skip On Error: " + fieldValue );
                stopOnFirstIO = fieldValue;
            } else if ( "ip-subnet-log-level".equals( fieldId ) && ( fieldValue != null ) ) {
                logVerbose( "processIpSubnetScanRequest, Log Level: " + fieldValue );
                loggingLevel = fieldValue;
            }
        }
        // The settings names map to scanner arguments under different names: worker delay becomes
        // the initial worker delay, burst interval the linger time, and connect interval the
        // connect timeout argument.
        int numWorkers = Utils.parseIntOrDefault( numActiveSockets );
        int initialWorkerDelayMillis = Utils.parseIntOrDefault( initialSocketDelay );
        int firstSocketId = Utils.parseIntOrDefault( firstSocketAddress );
        int lastSocketId = Utils.parseIntOrDefault( lastSocketAddress );
        int burstSize = Utils.parseIntOrDefault( scanBurstSize );
        int initialListenerTimeout = Utils.parseIntOrDefault( burstInitialTimeout );
        int lingerMillis = Utils.parseIntOrDefault( burstSublistDelay );
        int burstCount = Utils.parseIntOrDefault( maxBursts );
        int initialConnectTimeout = Utils.parseIntOrDefault( connectInitialTimeout );
        int connectTimeout = Utils.parseIntOrDefault( connectDelay );
        int numConnects = Utils.parseIntOrDefault( maxConnects );
        int skipIoOnFirstError = Utils.parseIntOrDefault( stopOnFirstIO );
        // Only a parsed value of exactly 1 turns on stopping at the first I/O error; 0 or any
        // other number leaves it off.
        boolean stopOnFirstIOError = skipIoOnFirstError == 1;
        int logLevel = Utils.parseIntOrDefault( loggingLevel );
        // Any of these parsing to -1 fails the whole request. The log level is not part of this
        // check and is passed to the scanner as parsed.
        if ( ( numWorkers == -1 ) || ( initialWorkerDelayMillis == -1) || ( firstSocketId == -1 ) || ( lastSocketId == -1 ) ||
                ( burstSize == -1 ) || ( initialListenerTimeout == -1 ) || ( lingerMillis == -1 ) ||
                ( burstCount == -1 ) || ( initialConnectTimeout == -1 ) || ( connectTimeout == -1 ) ||
                ( numConnects == -1 ) ||( skipIoOnFirstError == -1 ) ) {
            logError( "processIpSubnetScanRequest, Bad config value(s) passed" );
            onIpSubnetScanComplete( requestId, false, null );
        } else {
            // Created on first use and then shared by all later subnet scans.
            if (ipSubnetScanner == null) {
                ipSubnetScanner = IpSubnetScanner.create();
            }
            logVerbose("processIpSubnetScanRequest, Starting Scan: " + requestId + ", Node Path: " + request.nodeId);
            // When scan returns false, the request is failed through the same callback a finished
            // scan uses, so the queue still advances.
            if ( !ipSubnetScanner.scan( this, requestId, numWorkers,
                                  initialWorkerDelayMillis, firstSocketId, lastSocketId, burstSize,
                                  initialListenerTimeout, lingerMillis, burstCount, initialConnectTimeout,
                                  connectTimeout, numConnects, stopOnFirstIOError, logLevel ) ) {
                logVerbose( "processIpSubnetScanRequest, Could not start Scan: " + requestId + ", Node Path: " + request.nodeId );
                onIpSubnetScanComplete( requestId, false, null );
            }
        }
    }

    /**
     * Called by the subnet scanner when a scan ends, and directly by startIpSubnetScan when a scan
     * cannot begin.
     */
    @Override
    public void onIpSubnetScanComplete( final String requestId, final boolean success, final JSONObject response ) {
        logVerbose( "onIpSubnetScanComplete, Request: " + requestId + ", Success: " + success );
        completeWaitingRequest( requestId, success, response );
        // The finished request sits at the head of the queue. The next one is started here only if
        // it was queued already; a request queued later into an empty queue starts itself.
        boolean nextQueued;
        synchronized( queue ) {
            queue.remove( 0 );
            nextQueued = queue.size() > 0;
        }
        if ( nextQueued ) {
            processNextScan();
        }
    }

    /**
     * The UPNP counterpart of onIpSubnetScanComplete. startUpnpScan also calls it directly when
     * the broadcast fields are missing or invalid.
     */
    @Override
    public void onScanComplete( final String requestId, final boolean success, final JSONObject response ) {
        logVerbose( "onUPNPScanComplete, Request: " + requestId + ", Success: " + success );
        completeWaitingRequest( requestId, success, response );
        // The finished request sits at the head of the queue. The next one is started here only if
        // it was queued already; a request queued later into an empty queue starts itself.
        boolean nextQueued;
        synchronized( queue ) {
            queue.remove( 0 );
            nextQueued = queue.size() > 0;
        }
        if ( nextQueued ) {
            processNextScan();
        }
    }

    /**
     * Only logs. Running scans and pending requests are left as they are.
     */
    @Override
    public void close() {
        logVerbose( "=== close" );
    }

    /**
     * Null until initialise has run.
     */
    @Override
    public SettingsTreeNode[] getNodes() {
        return nodes;
    }

    private SettingsTreeNode[] nodes;

    /**
     * Builds a "devicescan" group holding the two leaves. The field ids here must match the
     * strings read in startUpnpScan and startIpSubnetScan and the response field ids set by the
     * two handlers.
     */
    @Override
    public void initialise() {
        logVerbose( "=== initialise" );

        SettingsField upnpScanResults = createField( "upnp-scan-response", "UPNP Scan Response" );
        SettingsField upnpTotalBroadcasts = createField( "upnp-broadcast-total", "UPNP Broadcast Total" );
        SettingsField upnpBroadcastInterval = createField( "upnp-broadcast-interval", "UPNP Broadcast Interval" );

        SettingsField ipSubnetScanResults = createField( "ip-subnet-scan-response", "IP Subnet Scan Response" );
        SettingsField ipSubnetNumWorkers = createField( "ip-subnet-num-workers", "IP Subnet Workers" );
        SettingsField ipSubnetWorkerDelay = createField( "ip-subnet-worker-delay", "IP Initial Worker Delay" );
        SettingsField ipSubnetFirstAddress = createField( "ip-subnet-first-address", "IP Subnet First Address" );
        SettingsField ipSubnetLastAddress = createField( "ip-subnet-last-address", "IP Subnet Last Address" );
        SettingsField ipSubnetBurstSize = createField( "ip-subnet-burst-size", "IP Subnet Burst Size" );
        SettingsField ipSubnetBurstTimeout = createField( "ip-subnet-burst-timeout", "IP Subnet Burst Timeout" );
        SettingsField ipSubnetBurstInterval = createField( "ip-subnet-burst-interval", "IP Subnet Burst Interval" );
        SettingsField ipSubnetMaxBursts = createField( "ip-subnet-max-bursts", "IP Subnet Max Burst" );
        SettingsField ipSubnetConnectTimeout = createField( "ip-subnet-connect-timeout", "IP Subnet Connect Timeout" );
        SettingsField ipSubnetConnectInterval = createField( "ip-subnet-connect-interval", "IP Subnet Connect Interval" );
        SettingsField ipSubnetMaxConnects = createField( "ip-subnet-max-connects", "IP Subnet Max Connects" );
        SettingsField ipSubnetStopOnFirstIOError = createField( "ip-subnet-skip-on-error", "IP Subnet Skip On Error" );
        SettingsField ipSubnetLoggingLevel = createField( "ip-subnet-log-level", "IP Subnet Logging Level" );

        // Each leaf is READ_WRITE and routed to its own handler. The response field lives in the
        // same leaf as the inputs, so the update built by buildResponse targets this node.
        SettingsTreeNode upnpNode = createNode( "upnp", "UPNP", new SettingsField[] {
                upnpScanResults, upnpTotalBroadcasts, upnpBroadcastInterval
        }, SettingsTreeNode.AccessMode.READ_WRITE, upnpLeafHandler );
        SettingsTreeNode ipSubnetNode = createNode( "ip-subnet", "IP Subnet", new SettingsField[] {
                ipSubnetScanResults, ipSubnetNumWorkers, ipSubnetWorkerDelay, ipSubnetFirstAddress,
                ipSubnetLastAddress, ipSubnetBurstSize, ipSubnetBurstTimeout, ipSubnetBurstInterval,
                ipSubnetMaxBursts, ipSubnetConnectTimeout, ipSubnetConnectInterval,
                ipSubnetMaxConnects, ipSubnetStopOnFirstIOError, ipSubnetLoggingLevel
        }, SettingsTreeNode.AccessMode.READ_WRITE, ipSubnetLeafHandler );

        // The group holds only the two scan leaves and is the single root node returned by
        // getNodes.
        SettingsTreeNode deviceNode = createGroup( "devicescan", "Device Scan", new SettingsTreeNode[] {
                upnpNode, ipSubnetNode,
        } );
        nodes = new SettingsTreeNode[] {
                deviceNode
        };
    }
}
