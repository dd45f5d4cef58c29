package app.request;

import android.util.Log;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;

import org.json.JSONObject;

import app.node.SettingsField;
import app.node.SettingsFieldValue;
import app.node.SettingsListener;
import app.node.SettingsListener.SettingsCallback;
import app.node.SettingsTreeNode;
import app.node.SettingsTreeNode.AccessMode;

/**
 * RequestRelay hands requests to a relay client that reads the "listen" node. Each request goes to
 * the waiting listener, or is queued until one arrives. The client's later write to "reply" is
 * matched back to the originator by relayId.
 */
public class RequestRelay
{
    private static String logTag = "RequestRelay";

    /**
     * Requests waiting for a listener, oldest first. This queue is also the lock that guards
     * relayListener, requestsById and the queue itself.
     */
    private Queue pendingRequests = new LinkedList();
    /**
     * Keyed by client request id and kept until the reply arrives. A duplicate id replaces the
     * earlier entry, so only the latest originator with that id gets the reply.
     */
    private Map requestsById = new HashMap();
    /**
     * The listen read still waiting for a request, or null when no client is waiting. Only one is
     * held at a time.
     */
    private RequestInfo relayListener = null;
    private ResponseListener responseListener;

    // Defined fields
    private SettingsListener accessor = new RelayAccessor();
    /**
     * The "command", "relayId" and "payload" ids are also used as literals in getRelayResponse and
     * forwardToRelay. Renaming one here needs the same change there.
     */
    private SettingsField[] relayFields =
    {
        // Command = Node name
        createField( "command", "Relay Node" ),

        // RelayId = Request id of the originating request
        createField( "relayId", "Relay ID" ),

        // Payload = JSON object containing the original field name-value
        // pairs associated with the original request.
        createField( "payload", "Relay Payload" )
    };

    // Defined Relay Nodes
    private SettingsTreeNode[] relayNodes =
    {
        // listen (Read-Only)
        createNode( "listen", "Listener", relayFields, AccessMode.READ_ONLY, accessor ),
        // reply (Read-Write)
        createNode( "reply", "Responder", relayFields, AccessMode.READ_WRITE, accessor )
    };

    /**
     * Field initialisers run in declaration order, so accessor and relayFields must come before
     * relayNodes, and relayNodes before this group. The create methods are called from these
     * initialisers, so an override runs before any subclass field is set.
     */
    private SettingsTreeNode relayNode = createGroup( "relay", "Request Relay", relayNodes );

    protected SettingsField createField( String fieldId, String title )
    {
        return new SettingsField( fieldId, title );
    }

    protected SettingsTreeNode createNode(
            String nodeId, String title, SettingsField[] fields,
            AccessMode access, SettingsListener observer )
    {
        return new SettingsTreeNode( nodeId, title, fields, access, observer );
    }

    protected SettingsTreeNode createGroup( String nodeId, String title, SettingsTreeNode[] subNodes )
    {
        return new SettingsTreeNode( nodeId, title, subNodes );
    }

    public interface ResponseListener
    {
        void onRelayResponse( RequestInfo originator, JSONObject payload );
    }


    RequestRelay( ResponseListener listener )
    {
        responseListener = listener;
    }

    void queueRelayRequest( RequestInfo requestInfo )
    {
        String clientRequestId = requestInfo.requestId;
        logVerbose( "queueRelayRequest, Client Request id: " + clientRequestId  );

        // Registering, the listener check and queueing happen under one lock. A listener arriving
        // at the same moment therefore either takes this request from the queue or has already
        // been consumed.
        synchronized ( pendingRequests )
        {
            // Register the request so that when a reply is received it can be sent to the originator
            requestsById.put( clientRequestId, requestInfo );

            if ( relayListener != null )
            {
                logVerbose( "queueRelayRequest, Forwarding to Relay" );
                forwardToRelay( requestInfo );
            }
            else
            {
                logVerbose( "queueRelayRequest, No Relay listening - queueing request" );
                pendingRequests.add( requestInfo );
            }
        }
    }

    /**
     * Returns a new array one longer, with the relay group last. For example, 2 nodes give 3, with
     * the relay at index 2. The input array is not changed, and every call appends the same
     * relayNode instance.
     */
    public SettingsTreeNode[] appendRelayNode( SettingsTreeNode[] currentNodes )
    {
        SettingsTreeNode[] mergedNodes = new SettingsTreeNode[currentNodes.length+1];
        System.arraycopy( currentNodes, 0, mergedNodes, 0, currentNodes.length );
        mergedNodes[currentNodes.length] = relayNode;
        return mergedNodes;
    }

    /**
     * The Relay accessor handles the listen and reply nodes of the relay.
     * A read of the listen node registers the relay listener; a write to the reply node
     * returns the relay's response to the originating request.
     */
    private class RelayAccessor extends SettingsListener
    {
        /**
         * A listen read becomes the single listener and replaces any earlier one, which never gets
         * an answer. If requests are queued, only the oldest is forwarded now, which uses up this
         * listener. The rest wait for later reads.
         */
        @Override
        public void getLeafContents(
                SettingsCallback observer, String requestId, SettingsTreeNode node, String[] fields )
        {
            logVerbose( ">> getLeafContents, Node: " + node.nodeId );

            // Create the request wrapper including where it originated from
            RequestInfo relayRequest = new RequestInfo( observer, requestId, node.nodeId, fields );

            synchronized ( pendingRequests )
            {
                if ( relayListener != null )
                    logWarning( "getLeafContents, Already have a relay listener - previous one discarded" );

                // Register the Listener so that when a request is received it can be forwarded
                relayListener = relayRequest;

                if ( pendingRequests.size() > 0 )
                {
                    RequestInfo pendingRequest = (RequestInfo) pendingRequests.remove();
                    forwardToRelay( pendingRequest );
                }
            }

            logVerbose( "<< getLeafContents" );
        }

        /**
         * Reply path. If the reply cannot be parsed or its relayId is unknown, the writer gets
         * false. Otherwise the originator gets the payload and the writer gets true.
         */
        @Override
        public void setLeafContents(
                String setId,
                SettingsCallback observer, String requestId, SettingsTreeNode node, SettingsFieldValue[] items )
        {
            logVerbose( "setLeafContents, Node: " + node.getNodeId() );

            // Now process the relay response
            RelayResponse response = getRelayResponse( items );
            if ( response == null )
            {
                observer.returnSetStatus( requestId, false );
                return;
            }

            String relayId = response.relayId;
            // Removing the entry before delivery means a second reply with the same relayId is
            // answered false. The lookup and the removal are one step under the lock.
            RequestInfo originalRequest;
            synchronized ( pendingRequests )
            {
                originalRequest = (RequestInfo) requestsById.remove( relayId );
            }

            if ( originalRequest == null )
            {
                logWarning( "setLeafContents, Cannot find originating (portal) request: " + relayId );
                observer.returnSetStatus( requestId, false );
                return;
            }

            logVerbose( "setLeafContents, Sending relay response to originator" );

            responseListener.onRelayResponse( originalRequest, response.payload );

            observer.returnSetStatus( requestId, true );
        }

    }; // RelayAccessor

    /**
     * Serialises the request's values as a JSON object keyed by field id, for example
     * {"data":"x"}. A repeated field id keeps its last value. Returns "" when there are no values
     * or serialising throws.
     */
    private String makePayload( RequestInfo request )
    {
        String responseString = "";
        SettingsFieldValue[] fields = request.values;

        if ( fields == null )
            return responseString;

        try
        {
            JSONObject responseObject = new JSONObject();

            for ( SettingsFieldValue field: request.values )
                responseObject.put( field.fieldId, field.value );

            responseString = responseObject.toString();
        }
        catch ( Exception e )
        {
            logError( "makePayload, Exception: " + e );
        }

        return responseString;
    }


    /**
     * The result is index-aligned with fields. A single null value makes the whole result null,
     * never partial. An empty fields array gives an empty array.
     */
    public static SettingsFieldValue[] makeResponseFieldValues( String[] fields, JSONObject payload )
    {
        SettingsFieldValue[] responseValues = new SettingsFieldValue[fields.length];
        boolean valid = true;

        for ( int i = 0; i < fields.length; i++ )
        {
            String fieldId = fields[ i ];

            logVerbose( "makeResponseFieldValues, Field: " + fieldId );

            // Get next payload field value
            String value = payload.optString( fieldId, null );

            // Null value will cause discard of the payload
            if ( value == null )
            {
                logWarning( "makeResponseFieldValues, Relay did not return value for field: " + fieldId );
                valid = false;
            }
            else
                responseValues[i] = new SettingsFieldValue( fieldId, value );
        }

        return (valid) ? responseValues : null;
    }

    /**
     * The three known fields may come in any order, and a repeated id keeps its last value. Null
     * and unknown ids are logged and skipped. Returns null if any of the three is absent or the
     * payload is not a JSON object, so empty items give null.
     */
    RelayResponse getRelayResponse( SettingsFieldValue[] items )
    {
        String node = null;
        String relayId = null;
        String payloadString = null;

        for ( SettingsFieldValue item: items )
        {
            String fieldId = item.fieldId;
            String value = item.value;

            logVerbose( "getRelayResponse, Field: " + fieldId + ", Value: " + value);

            if ( fieldId == null )
            {
                logError( "getRelayResponse, Null field ID found" );
                continue;
            }

            if ( fieldId.equals( "command" ) )
                node = value;
            else if ( fieldId.equals( "relayId" ) )
                relayId = value;
            else if ( fieldId.equals( "payload" ) )
                payloadString = value;
            else
                logWarning( "getRelayResponse, Unknown Field Id: " + fieldId );
        }

        if ( node == null || relayId == null || payloadString == null )
        {
            logError( "getRelayResponse, Fields missing from relay response" );
            return null;
        }

        JSONObject payload = null;
        try
        {
            payload = new JSONObject( payloadString );
        }
        catch ( Exception e )
        {
            logError( "getRelayResponse, Response Payload - Exception: " + e );
        }

        if ( payload == null )
            return null;

        return new RelayResponse( node, relayId, payload );
    }

    /**
     * Parsed reply. The reply path only reads relayId and payload; command is carried along.
     */
    class RelayResponse
    {
        String command;
        String relayId;
        JSONObject payload;

        RelayResponse( String node, String id, JSONObject payload )
        {
            this.command = node;
            this.relayId = id;
            this.payload = payload;
        }
    }

    /**
     * Precondition: the caller holds the pendingRequests lock and relayListener is not null. The
     * listener's pending read is answered with the request, which is how the relay client receives
     * work.
     */
    private void forwardToRelay( RequestInfo requestInfo )
    {
        // Clearing the listener before answering means each listen read carries at most one
        // request.
        RequestInfo relay = relayListener;

        SettingsCallback listener = relay.observer;
        String requestId = relay.requestId;

        // The relay is performing a single request/response so now it is handling a request
        // it cannot handle another until it has responded so we set the listener to null
        // so that any other incoming requests are queued.
        relayListener = null;

        // An empty string when the request has no values.
        String payloadStr = makePayload( requestInfo );

        SettingsFieldValue[] responseItems =
        {
            // Command = Node name for downstream (eg Camera) node
            new SettingsFieldValue( "command", requestInfo.nodeId ),

            // relayId = Client request id, used to match the relay's reply
            new SettingsFieldValue( "relayId", requestInfo.requestId ),

            // Payload = Initiator (eg Portal) request fields and values
            new SettingsFieldValue( "payload", payloadStr )
        };

        listener.returnGetResponse( requestId, responseItems );
    }

    private static void logError( String msg )
    {
        Log.e( logTag, msg );
    }

    private static void logWarning( String msg )
    {
        Log.w( logTag, msg );
    }

    private static void logVerbose( String msg )
    {
        Log.v( logTag, msg );
    }
}
