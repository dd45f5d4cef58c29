/*
 * Exposes a "share" group whose writable "image" node accepts image data. The node keeps the data
 * in the session store under "shared-image" and queues a request through a RequestRelay. The relay
 * answers later through onRelayResponse, which turns the relay's JSON into field values for the
 * original caller's callback. The relay is created only in initialise, and both getNodes and the
 * accessor dereference it, so initialise must run first; RootHandler's initialiseHandlers calls
 * them in that order.
 */
package app.request;

import android.util.Log;

import org.json.JSONObject;

import app.context.SessionStore;
import app.node.SettingsField;
import app.node.SettingsFieldValue;
import app.node.SettingsListener;
import app.node.SettingsTreeNode;

/* Handles the processing of commands to share an image through the request relay. */

public class PictureDisplayHandler extends RequestHandler
                                   implements RequestRelay.ResponseListener {
   private static String logTag = "RequestHandlerPictureDisplay";

   /**
    * This stays null until initialise. The handler passes itself to the relay so that relay
    * replies reach onRelayResponse.
    */
   private RequestRelay relay = null;

   private ImageAccessor imageAccessor = new ImageAccessor();

   private SettingsField imageOptions[] = {
      createFieldWithType("data", "Image Data", SettingsField.FieldType.TEXT)
   };

   private SettingsTreeNode imageNodes[] = {
      createNode("image", "Share Image", imageOptions,
                 SettingsTreeNode.AccessMode.READ_WRITE, imageAccessor)
   };


   private static void logError(String errorMessage) {Log.e(logTag, errorMessage);}
   private static void logVerbose(String infoMessage) {Log.v(logTag, infoMessage);}
   private static void logWarning(String warningMessage) {Log.w(logTag, warningMessage);}


   public void initialise() {
      relay = new RequestRelay(this);
   } // PictureDisplayHandler::initialise


   // Node Accessor Classes
   // ~~~~~~~~~~~~~~~~~~~~~

   private class ImageAccessor extends SettingsListener {


      /**
       * The loop checks every field value for the id "data", and if several match, the last one
       * wins. If none matches, the set fails at once with returnSetStatus(false) and nothing is
       * stored or queued.
       */
      public void setLeafContents(String setId,
                                       SettingsCallback callback,
                                       String requestId,
                                       SettingsTreeNode node,
                                       SettingsFieldValue fieldData[]) {

         // Stores the shared image data in the session store, then queues a relay request.

         logVerbose("setLeafContents, Node: "+ node.getNodeId());

         String imageData = null;

         for (SettingsFieldValue item : fieldData) {
            if (item.fieldId.equals("data")) {
               imageData = item.value;
            } // if
         } // for

         if (imageData == null) {
            logError("setLeafContents, No image data received");
            callback.returnSetStatus(requestId, false);
            return;
         } // if

         SessionStore store = SessionStore.getInstance();

         store.putValue("shared-image", imageData);

         // The image is not placed in the relay request. The request carries an empty parameter
         // array, and the data stays in the session store.
         SettingsFieldValue parameters[] = new SettingsFieldValue[0];
         RequestInfo info = new RequestInfo(callback, requestId, node.nodeId, parameters);

         // No status is returned here. The caller's callback is kept inside the RequestInfo and is
         // answered from onRelayResponse.
         relay.queueRelayRequest(info);
      } // ImageAccessor::setLeafContents
   } // ImageAccessor


   // *******************************************************************************************
   // Re-implement the methods from RequestHandler required to support command processing
   // *******************************************************************************************

   public SettingsTreeNode[] getNodes() { 
      // The array is rebuilt on each call: imageNodes goes through appendRelayNode, and the
      // returned array becomes the children of a new single "share" group.
      SettingsTreeNode browseNodes[] = relay.appendRelayNode(imageNodes);
      SettingsTreeNode hierarchy[] = {
         createGroup("share", "Share", browseNodes)
      };

      return hierarchy;
   } // PictureDisplayHandler::getNodes


   // *******************************************************************************************
   // Implementation of RequestRelay.ResponseListener interface
   // *******************************************************************************************

   public void onRelayResponse(RequestInfo info, JSONObject response) {
      SettingsListener.SettingsCallback callback = info.observer;
      String requestId = info.requestId;
      String fields[] = info.fields;

      logVerbose("onRelayResponse, Node: "+ info.nodeId +", Request Id: "+ info.requestId);

      // If the response is missing, or cannot be mapped onto the requested fields below, the
      // request ends as failed through returnGetStatus.
      if (response == null) {
         logWarning("onRelayResponse, No response data received from relay");
         callback.returnGetStatus(requestId, false);
         return;
      } // if

      SettingsFieldValue fieldData[] = RequestRelay.makeResponseFieldValues(fields, response);

      if (fieldData == null) {
         logWarning("onRelayResponse, Incorrect fields returned by relay");
         callback.returnGetStatus(requestId, false);
         return;
      } // if

      logVerbose("onRelayResponse, Returning relay response to requestor");
      callback.returnGetResponse(requestId, fieldData);
   } // PictureDisplayHandler::onRelayResponse
} // PictureDisplayHandler
