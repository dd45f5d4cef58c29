/*
 * Publishes a "common" group that holds a read-only "close-all" node followed by the relay's own
 * nodes. A read of close-all is not answered here. It is queued on a RequestRelay under the node's
 * full path, and the requestor gets its answer only when a reply comes back through the relay and
 * reaches onRelayResponse. That method then checks that the reply carries every field the original
 * read asked for. initialise must run before any read or getNodes call, because the relay and the
 * node array are created there.
 */
package app.request;

import android.util.Log;

import org.json.JSONObject;

import app.node.SettingsField;
import app.node.SettingsFieldValue;
import app.node.SettingsListener;
import app.node.SettingsTreeNode;
import app.node.SettingsTreeNode.AccessMode;

public class CommonRequestHandler extends RequestHandler
{
    private static void logVerbose( String s )
    {
        Log.v( "RequestHandlerCommon", s );
    }

    private static void logWarning( String s )
    {
        Log.w( "RequestHandlerCommon", s );
    }


    /**
     * The same object serves as the close-all node's listener and as the relay's response
     * listener, so requests and their replies meet in one class.
     */
    private final CloseAllAccessor accessor = new CloseAllAccessor();
    private RequestRelay relayHandler = null;
    private SettingsTreeNode[] nodes;


    @Override
    public void initialise()
    {
        logVerbose( "=== initialise" );

        // Until this runs, relayHandler is null and a close-all read would fail when it reaches
        // queueRelayRequest.
        relayHandler = new RequestRelay( accessor );

        SettingsTreeNode[] commonNodes =
        {
            createNode( "close-all", "Close All",
                        new SettingsField[] { createField( "close-all-response", "Close All Response" ) },
                        AccessMode.READ_ONLY, accessor )
        };

        // appendRelayNode returns a new array with the relay group added last, giving [close-all,
        // relay] under "common".
        SettingsTreeNode commonGroup = createGroup(
                "common", "Video", relayHandler.appendRelayNode( commonNodes ) );

        nodes = new SettingsTreeNode[] { commonGroup };
    }

    @Override
    public void close()
    {
        logVerbose( "+++ close" );
    }

    @Override
    public SettingsTreeNode[] getNodes()
    {
        return nodes;
    }


    /*
     * CloseAllAccessor passes close-all requests to the relay and returns the
     * relayed response to the requestor.
     */
    private class CloseAllAccessor extends SettingsListener implements RequestRelay.ResponseListener
    {
        @Override
        public void getLeafContents(
                SettingsCallback observer, String requestId, SettingsTreeNode node, String[] fields )
        {
            logVerbose( "+++ CloseAllRequestAccessor::getLeafContents, Node: " + node.getNodeId() );

            // Get full path of node
            String nodePath = node.getNodeIdPath();

            // Pass to relay framework to send to another instance
            RequestInfo requestInfo = new RequestInfo( observer, requestId, nodePath, fields );

            // Nothing is returned to the observer at this point. The relay keeps requestInfo under
            // requestId and answers later through onRelayResponse.
            relayHandler.queueRelayRequest( requestInfo );
        }

        // We received a response to our earlier relayed close-all request.
        public void onRelayResponse( RequestInfo originator, JSONObject payload )
        {
            // Local copies of the request details
            SettingsCallback observer = originator.observer;
            String requestId = originator.requestId;
            // The fields of the original read decide which keys the relayed payload must contain.
            String[] fields = originator.fields;

            logVerbose( "onRelayResponse, Node: " + originator.nodeId + ", Request Id: " + originator.requestId );

            if ( payload == null )
            {
                logWarning( "onRelayResponse, No response data received from relay" );
                observer.returnGetStatus( requestId, false );
                return;
            }

            // Convert to SettingsFieldValue format and perform validity check
            SettingsFieldValue[] responseValues = RequestRelay.makeResponseFieldValues( fields, payload );

            // Null response means not all payload fields were returned so discard
            if ( responseValues == null )
            {
                // Worked case: fields ["close-all-response"] with payload {} leaves that value
                // missing, so makeResponseFieldValues returns null and the read is answered false.
                logWarning( "onRelayResponse, Incorrect fields returned by relay" );
                observer.returnGetStatus( requestId, false );
                return;
            }

            logVerbose( "onRelayResponse, Returning relay response to requestor" );

            observer.returnGetResponse( requestId, responseValues );
        }
    }
}
