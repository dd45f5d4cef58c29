/*
 * Exposes a "permissions" group of six read-only settings nodes that check or request the camera,
 * fine location and local network permissions. Every node answers with a single "has-permission"
 * field. Check nodes answer at once from the package permission state with "true" or "false". The
 * camera and location request nodes hand the request to PermissionUtils, passing this handler as
 * the callback and a RequestInfo that wraps the caller's callback in a RequestBuilder;
 * onPermissionsResult later unpacks that RequestInfo and responds "granted", "rejected" or
 * "unknown". The local network nodes never consult the system and answer "true" or "granted" at
 * once.
 */
package app.request;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import activity.PermissionUtils;
import app.builder.RequestBuilder;
import app.context.ActivityProvider;
import app.context.SessionStore;
import app.node.SettingsField;
import app.node.SettingsFieldValue;
import app.node.SettingsListener;
import app.node.SettingsTreeNode;
import app.system.PermissionChecker;

/* Handles the nodes used to check and request runtime permissions. */

public class PermissionRequestHandler extends RequestHandler
                                      implements PermissionUtils.PermissionCallback {
   /**
    * The static log helpers use this tag, so every entry from this handler and its nested
    * accessors carries the same tag.
    */
   private static String logTag = "RequestHandlerPermissions";

   /**
    * There is one accessor per node. The camera and location pairs differ only in the Manifest
    * permission string they hold, which is passed straight to the system check or request.
    */
   private final SettingsListener cameraCheckAccessor = new PermissionCheckAccessor(Manifest.permission.CAMERA);
   private final SettingsListener cameraRequestAccessor = new PermissionRequestAccessor(Manifest.permission.CAMERA);
   private final SettingsListener locationCheckAccessor = new PermissionCheckAccessor(Manifest.permission.ACCESS_FINE_LOCATION);
   private final SettingsListener locationRequestAccessor = new PermissionRequestAccessor(Manifest.permission.ACCESS_FINE_LOCATION);
   private final SettingsListener localNetworkCheckAccessor = new LocalNetworkCheckAccessor();
   private final SettingsListener localNetworkRequestAccessor = new LocalNetworkRequestAccessor();

   /**
    * All six nodes share this one-field array, so every node answers with the id "has-permission".
    * Only the set of values differs between check nodes and request nodes.
    */
   private final SettingsField hasPermissionOptions[] = {createField("has-permission", "Has Permission")};

   /**
    * The request nodes are READ_ONLY too, because asking for a permission is started by a get on
    * the node, not a set, and the get's answer is the outcome of that request.
    */
   private final SettingsTreeNode permissionNodes[] = {
      createNode("has-camera", "Check Camera Permission", hasPermissionOptions, SettingsTreeNode.AccessMode.READ_ONLY, cameraCheckAccessor),
      createNode("request-camera", "Request Camera Permission", hasPermissionOptions, SettingsTreeNode.AccessMode.READ_ONLY, cameraRequestAccessor),
      createNode("has-location", "Check Location Permission", hasPermissionOptions, SettingsTreeNode.AccessMode.READ_ONLY, locationCheckAccessor),
      createNode("request-location", "Request Location Permission", hasPermissionOptions, SettingsTreeNode.AccessMode.READ_ONLY, locationRequestAccessor),
      createNode("has-local-network", "Check Local Network Permission", hasPermissionOptions, SettingsTreeNode.AccessMode.READ_ONLY, localNetworkCheckAccessor),
      createNode("request-local-network", "Request Local Network Permission", hasPermissionOptions, SettingsTreeNode.AccessMode.READ_ONLY, localNetworkRequestAccessor),
   };

   /**
    * This is the single top-level group, and getNodes returns this same array on every call.
    */
   private final SettingsTreeNode hierarchy[] = {
      createGroup("permissions", "Permissions", permissionNodes),
   };


   private static void logVerbose(String infoMessage) {Log.v(logTag, infoMessage);}
   private static void logWarning(String warningMessage) {Log.w(logTag, warningMessage);}

   public SettingsTreeNode[] getNodes() {
      return hierarchy;
   } // PermissionRequestHandler::getNodes


   /**
    * Nothing is needed here because all nodes and accessors are built as field initialisers, and
    * the accessors look up the context and activity on each call.
    */
   public void initialise() {

      // Nothing to do
   } // PermissionRequestHandler::initialise


   /**
    * PermissionUtils calls this for requests started in PermissionRequestAccessor. requestInfo is
    * the RequestInfo passed there, and the answer goes through its RequestBuilder rather than
    * straight to a SettingsCallback.
    */
   public void onPermissionsResult(String permissions[], int grantResults[], Object requestInfo) { 
      logVerbose("onPermissionResult");

      // Without the RequestInfo there is no builder or request id to answer, so the pending get
      // gets no response and only a warning is logged.
      if (requestInfo == null) {
         logWarning("onPermissionResult, Request Info is NULL");
         return;
      } // if 

      // The cast expects a RequestInfo, which is the type PermissionRequestAccessor passes; any
      // other type would throw ClassCastException here.
      RequestInfo info = (RequestInfo) requestInfo;
      RequestBuilder builder = info.observerWrapper;
      String requestId = info.requestId;
      String returnValue;
      String response;

      // A missing or empty grant array still completes the request with "unknown", so the caller
      // is not left waiting.
      if ((grantResults == null) || (grantResults.length == 0)) {
         logWarning("onPermissionResult, No Permission Grant Info returned");
         returnValue = "unknown";
         SettingsFieldValue fieldData[] = {new SettingsFieldValue("has-permission", returnValue)};

         builder.respond(requestId, fieldData);
         return;
      } // if 

      // Only index 0 is read because each request asks for exactly one permission. For example, a
      // denied camera request gives PERMISSION_DENIED at index 0 and the answer "rejected".
      if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
         response = "granted";
      } else {
         response = "rejected";
      } // if

      logWarning("onPermissionResult, Permission Response: "+ response);

      SettingsFieldValue fieldData[] = {new SettingsFieldValue("has-permission", response)};

      builder.respond(requestId, fieldData);
   } // PermissionRequestHandler::onPermissionsResult


   // Handler class to check whether a permission has been granted

   private static class PermissionCheckAccessor extends SettingsListener {
      private final String permission;

      PermissionCheckAccessor(String value) {
         permission = value;
      } // PermissionCheckAccessor constructor


      /**
       * This answers synchronously. It fetches the context on each call, compares the package
       * permission state with PERMISSION_GRANTED and returns "true" or "false" through
       * returnGetResponse. The node and fields arguments are not used.
       */
      public void getLeafContents(SettingsCallback callback,
                                      String requestId,
                                      SettingsTreeNode node,
                                      String fields[]) {
         logVerbose("PermissionCheckAccessor("+ permission +")::getLeafContents");

         Context context = ActivityProvider.getInstance().getContext();

         // Any result other than PERMISSION_GRANTED, such as PERMISSION_DENIED, is reported as
         // "false".
         boolean hasPermission = (PermissionChecker.checkPackagePermission(context, permission) == PackageManager.PERMISSION_GRANTED);
         String message;

         if (hasPermission) {
            message = "true";
         } else {
            message = "false";
         } // if

         logVerbose("PermissionCheckAccessor("+ permission +")::getLeafContents, Status: "+ message);

         SettingsFieldValue fieldData[] = {new SettingsFieldValue("has-permission", message)};

         callback.returnGetResponse(requestId, fieldData);
      } // PermissionCheckAccessor::getLeafContents
   } // PermissionCheckAccessor


   // Handler class to request permission from the user

   private class PermissionRequestAccessor extends SettingsListener {
      private final String permission;

      PermissionRequestAccessor(String value) {
         permission = value;
      } // PermissionRequestAccessor constructor


      /**
       * This only starts the request; the answer arrives later through the enclosing handler's
       * onPermissionsResult. That is why this class is an inner class, which can pass
       * PermissionRequestHandler.this, rather than a static one.
       */
      public void getLeafContents(SettingsCallback callback,
                                      String requestId,
                                      SettingsTreeNode node,
                                      String fields[]) {
         logVerbose("PermissionRequestAccessor("+ permission +")::getLeafContents");

         // A fresh builder for each request ties the later answer to this caller's callback. It
         // travels inside the RequestInfo below and is read back as observerWrapper.
         RequestBuilder builder = new RequestBuilder();

         builder.setCallback(callback);

         RequestInfo info = new RequestInfo(builder, requestId, node.nodeId, null);
         Context context = ActivityProvider.getInstance().getContext();
         Activity activity = ActivityProvider.getInstance().getActivity();
         String permissions[] = {permission};
         SessionStore store = SessionStore.getInstance();
         // For the camera node this key is "skip_android.permission.CAMERA". Any value stored
         // under it is cleared before the request is made.
         String sessionKey = "skip_"+ permission;

         if (store.getValue(sessionKey) != null) {
            store.putValue(sessionKey, null);
         } // if

         // The permissions array holds exactly one entry, which matches the single index that
         // onPermissionsResult reads.
         PermissionUtils.requestPermissions(activity, context, permissions, PermissionRequestHandler.this, info);
      } // PermissionRequestAccessor:getLeafContents
   } // PermissionRequestAccessor


   // Handler class to check whether the Local Network permission has been granted.
   // Always reports the permission as granted.

   private static class LocalNetworkCheckAccessor extends SettingsListener {


      /**
       * This reports "true" without checking any system state, using the same string as the other
       * check nodes.
       */
      public void getLeafContents(SettingsCallback callback,
                                      String requestId,
                                      SettingsTreeNode node,
                                      String fields[]) {
         logVerbose("LocalNetworkPermissionCheckAccessor::getLeafContents");

         SettingsFieldValue fieldData[] = {new SettingsFieldValue("has-permission", "true")};

         callback.returnGetResponse(requestId, fieldData);
      } // LocalNetworkCheckAccessor::getLeafContents
   } // LocalNetworkCheckAccessor


   // Handler class to request the Local Network permission from the user.
   // Always reports the permission as granted.

   private static class LocalNetworkRequestAccessor extends SettingsListener {


      /**
       * This answers at once with "granted", the same string a granted camera or location request
       * produces, and shows the user no request.
       */
      public void getLeafContents(SettingsCallback callback,
                                      String requestId,
                                      SettingsTreeNode node,
                                      String fields[]) {
         logVerbose("LocalNetworkPermissionRequestAccessor::getLeafContents");

         SettingsFieldValue fieldData[] = {new SettingsFieldValue("has-permission", "granted")};

         callback.returnGetResponse(requestId, fieldData);
      } // LocalNetworkRequestAccessor::getLeafContents
   } // LocalNetworkRequestAccessor
} // PermissionRequestHandler
