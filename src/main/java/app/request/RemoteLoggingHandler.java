package app.request;

import android.content.Context;
import android.util.Log;

import java.util.Iterator;

import org.json.JSONObject;

import app.analytics.AnalyticsEvent;
import app.analytics.AnalyticsHubConnection;
import app.context.ActivityProvider;
import app.node.SettingsField;
import app.node.SettingsFieldValue;
import app.node.SettingsListener;
import app.node.SettingsTreeNode;

// Defines the implementation of a handler that supports the local remote logging subtree.
//
// The Remote Logging subtree supports the following nodes:
//
//    o  logger-send: Writestring
//          Queues a JSON string for storage by the analytics hub.

public class RemoteLoggingHandler extends RequestHandler {
   private final RemoteLoggerAccessor loggerAccessor = new RemoteLoggerAccessor();

   /**
    * Null until initialise builds the tree, so getNodes returns null before that.
    */
   private SettingsTreeNode nodes[];

   /**
    * Created in initialise. close and queueLoggerEvent need it to be set.
    */
   private AnalyticsHubConnection loggerQueue = null;


   private static void logVerbose(String infoMessage) {Log.v("RequestHandlerRemoteLogging", infoMessage);}
   private static void logWarning(String warningMessage) {Log.w("RequestHandlerRemoteLogging", warningMessage);}
   private static void logError(String errorMessage) {Log.e("RequestHandlerRemoteLogging", errorMessage);}


   private SettingsTreeNode[] createLoggerNodes() {

      // The Logger node allows logging of additional event types. A single option
      // is defined, which is used to pass the event payload.

      SettingsField storeOptions[] = {
         createField("eventPayload", "Logger Event Payload")
      };


      SettingsTreeNode nodes[] =  {
         createNode("logger-send", "Logger Send", storeOptions, SettingsTreeNode.AccessMode.READ_WRITE, loggerAccessor)
      };

      return nodes;
   } // RemoteLoggingHandler::createLoggerNodes


   /**
    * Values are copied with getString, so a number 3 arrives as "3". An exception stops the merge
    * part way, and keys already copied stay in mainObject.
    */
   private void mergeJsonObjects(JSONObject mainObject, JSONObject additionalObject) {

      // Merges two JSON objects into one. The fields of the additionalObject are
      // copied as strings into the mainObject.

      try {
         Iterator<String> keys = additionalObject.keys();

         while(keys.hasNext()) {
            String key = keys.next();

            mainObject.put(key, additionalObject.getString(key));
         }
      } catch (Exception error) {
         logError("mergeJsonObjects, Exception: "+ error);
      } // try
   } // RemoteLoggingHandler::mergeJsonObjects


   private void processLoggerSendRequest(RequestInfo requestInfo) {

      logVerbose("+++ processLoggerSendRequest");

      // requestInfo.values must not be null.
      SettingsFieldValue fieldData[] = requestInfo.values;
      String eventPayload = null;

      // Null payload values are ignored. When several "eventPayload" items are present, the last
      // non-null one wins.
      for (SettingsFieldValue item : fieldData) {
         String fieldId = item.fieldId;
         String fieldValue = item.value;

         if ("eventPayload".equals(fieldId)) {
            if (fieldValue != null) {
               logVerbose("+++ processLoggerSendRequest, Payload: "+ fieldValue);

               eventPayload = fieldValue;
            } // if
         } // if
      } // for

      if (eventPayload == null) {
         logError("+++ processLoggerSendRequest, No event payload passed");
         completeRequest(requestInfo, false);
         return;
      } // if

      // queueLoggerEvent catches its own errors, and the request completes as failed when the
      // payload is not valid JSON or the event was not recorded.
      completeRequest(requestInfo, queueLoggerEvent(eventPayload));
   } // RemoteLoggingHandler::processLoggerSendRequest


   /**
    * eventJson must be a JSON object text. Otherwise the JSONException is caught and logged, no
    * event is recorded and false is returned.
    */
   private boolean queueLoggerEvent(String eventJson) {
      logVerbose("queueLoggerEvent");

      try {
         AnalyticsEvent event = new AnalyticsEvent();
         JSONObject eventObject = new JSONObject(eventJson);

         // The event is built as a JSONObject subclass, so the payload keys are merged straight
         // into it.
         mergeJsonObjects(event, eventObject);

         loggerQueue.recordEvent(event);
         return true;
      } catch (Exception error) {
         logError("queueLoggerEvent, Exception: "+ error);
         return false;
      } // try
   } // RemoteLoggingHandler::queueLoggerEvent


   private class RemoteLoggerAccessor extends SettingsListener {


      /**
       * Reading the node is not supported, so every read gets a failure.
       */
      public void getLeafContents(SettingsCallback callback,
                                      String requestId,
                                      SettingsTreeNode node,
                                      String fields[]) {

         logWarning("getLeafContents, Not Implemented - Node: "+ node.getNodeId());
         callback.returnGetStatus(requestId, false);
      } // RemoteLoggerAccessor::getLeafContents


      /**
       * Only "logger-send" is handled. Any other node completes with failure.
       */
      public void setLeafContents(String setId,
                                       SettingsCallback callback,
                                       String requestId,
                                       SettingsTreeNode node,
                                       SettingsFieldValue fieldData[]) {

         String nodeId = node.getNodeId();
         logVerbose("+++ RemoteLoggerAccessor::setLeafContents, Node: "+ nodeId);

         String nodePath = node.getNodeIdPath();
         // The RequestInfo holds the full id path, while the dispatch below compares only the
         // short id.
         RequestInfo requestInfo = new RequestInfo(callback, requestId, nodePath, fieldData);

         if (nodeId.equals("logger-send")) {
            processLoggerSendRequest(requestInfo);
            return;
         } // if

         logWarning("RemoteLoggerAccessor::setLeafContents, Unexpected Node Id: "+ nodePath);
         completeRequest(requestInfo, false);
      } // RemoteLoggerAccessor::setLeafContents
   } // RemoteLoggerAccessor

   // *******************************************************************************************
   // Re-implement the methods from RequestHandler required to support command processing
   // *******************************************************************************************

   public void close() {
      logVerbose("+++ close");

      // loggerQueue is only set by initialise, so close must not run before it.
      loggerQueue.disconnect();
   } // RemoteLoggingHandler::close


   public SettingsTreeNode[] getNodes() { 
      return nodes;
   } // RemoteLoggingHandler::getNodes


   public void initialise() {
      logVerbose("=== initialise");

      Context context = ActivityProvider.getInstance().getContext();

      // Initialise the logger queue.

      loggerQueue = new AnalyticsHubConnection(context);

      SettingsTreeNode loggerNodes[] =  createLoggerNodes();

      SettingsTreeNode hierarchy[] = {
         createGroup("remoteLogger", "Remote Logger", loggerNodes),
      };

      // The tree is built here, so getNodes gives null until initialise has run.
      nodes = hierarchy;
   } // RemoteLoggingHandler::initialise


   /**
    * A null observer only gets logged, and the result is dropped.
    */
   public void completeRequest(RequestInfo info, boolean result) {
      String requestId = info.requestId;
      SettingsListener.SettingsCallback observer = info.observer;

      logVerbose("+++ completeRequest, Request: "+ requestId +", Success: "+ result);

      if (observer == null) {
         logError("+++ completeRequest, No Observer for Request: "+ requestId);
      } else {
         observer.returnSetStatus(requestId, result);
      } // if
   } // RemoteLoggingHandler::completeRequest
} // RemoteLoggingHandler
