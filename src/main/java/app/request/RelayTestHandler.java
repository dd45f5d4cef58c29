/*
 * Exposes a "relaytest" group whose read-only "speed" node offers "speed" and "bytes" fields; the
 * node array is passed through the relay's appendRelayNode before grouping. A get on the speed
 * node does no work locally. It packs the callback, request id, node id and requested fields into
 * a RequestInfo and queues it on the RequestRelay. The relay's JSON reply comes back through
 * onRelayResponse, which maps it onto those same requested fields and answers the caller.
 */
package app.request;

import android.util.Log;

import org.json.JSONObject;

import app.node.SettingsField;
import app.node.SettingsFieldValue;
import app.node.SettingsListener;
import app.node.SettingsTreeNode;

/* Provides a relay test node that reports speed information through the
 * request relay. */

public class RelayTestHandler extends RequestHandler
                              implements RequestRelay.ResponseListener {
   private static String logTag = "RequestHandlerRelayTest";

   private RelayTestAccessor relayTestAccessor = new RelayTestAccessor();

   /**
    * This stays null until initialise. getNodes and the accessor both dereference it, so
    * initialise must be called before either.
    */
   RequestRelay relayClient = null;

   private final String relayTestName = "relaytest";
   /**
    * These keys are the field ids of the speed node.
    */
   private final String speedKey = "speed";
   private final String bytesKey = "bytes";

   private SettingsField options[] = {
      createField(speedKey, "Speed"),
      createField(bytesKey, "Bytes")
   };

   // *******************************************************************************************
   // Local Logging Functions
   // *******************************************************************************************

   private static void logVerbose(String infoMessage) {Log.v(logTag, infoMessage);}
   private static void logWarning(String infoMessage) {Log.w(logTag, infoMessage);}


   // *******************************************************************************************
   // Node tree and connector handler implementation
   // *******************************************************************************************

   private SettingsTreeNode nodes[] = {
      createNode("speed", "Speed Information", options, SettingsTreeNode.AccessMode.READ_ONLY, relayTestAccessor)
   };


   // Node Accessor Classes
   // ~~~~~~~~~~~~~~~~~~~~~


   // This class implements the speed node. When used, it queues a relay request
   // with the requested fields.

   private class RelayTestAccessor extends SettingsListener {

      public void getLeafContents(SettingsCallback callback,
                                      String requestId,
                                      SettingsTreeNode node,
                                      String fields[]) {

         // The requested fields are kept in the RequestInfo so that onRelayResponse can later
         // build the answer from just those fields.
         RequestInfo requestInfo = new RequestInfo(callback, requestId, node.nodeId, fields);

         // Nothing is returned here. The caller waits until the relay reply reaches
         // onRelayResponse.
         relayClient.queueRelayRequest(requestInfo);
      } // RelayTestAccessor::getLeafContents
   } // RelayTestAccessor


   // *******************************************************************************************
   // Re-implement the methods from RequestHandler required to support command processing
   // *******************************************************************************************

   public SettingsTreeNode[] getNodes() { 
      // The array is rebuilt on each call: the speed node array goes through appendRelayNode, and
      // the result becomes the children of one "relaytest" group.
      SettingsTreeNode browseNodes[] = relayClient.appendRelayNode(nodes);
      SettingsTreeNode hierarchy[] = {
         createGroup(relayTestName, "Request Relay Test", browseNodes)
      };

      return hierarchy;
   } // RelayTestHandler::getNodes


   public void initialise() {

      // Initialise the request relay.

      relayClient = new RequestRelay(this);
   } // RelayTestHandler::initialise



   // *******************************************************************************************
   // Implementation of RequestRelay.ResponseListener interface
   // *******************************************************************************************

   public void onRelayResponse(RequestInfo requestInfo, JSONObject response) {
      SettingsListener.SettingsCallback callback = requestInfo.observer;
      String requestId = requestInfo.requestId;
      // These are the fields the caller asked for in getLeafContents, and makeResponseFieldValues
      // uses them to build the answer from the JSON reply.
      String fields[] = requestInfo.fields;

      logVerbose("onRelayResponse, Node: "+ requestInfo.nodeId +", Request Id: "+ requestInfo.requestId);

      // If the relay produced no data, the caller still gets a failed status rather than waiting.
      if (response == null) {
         logWarning("onRelayResponse, No response data received from relay");
         callback.returnGetStatus(requestId, false);
         return;
      } // if

      SettingsFieldValue fieldData[] = RequestRelay.makeResponseFieldValues(fields, response);

      // A null result from makeResponseFieldValues is treated as a failed request.
      if (fieldData == null) {
         logWarning("onRelayResponse, Incorrect fields returned by relay");
         callback.returnGetStatus(requestId, false);
         return;
      } // if

      logVerbose("onRelayResponse, Returning relay response to requestor");
      callback.returnGetResponse(requestId, fieldData);   
   } // RelayTestHandler::onRelayResponse
} // RelayTestHandler
