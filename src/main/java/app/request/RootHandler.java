package app.request;

import android.util.Log;

import java.util.Stack;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import app.node.SettingsTree;
import app.node.SettingsTreeNode;

/* Responsible for routing get and set commands for lookup of the hierarchical
 * settings tree. Paths are made of dot-separated node identifiers.
 *
 * The root handler provides processSetCommand and processGetCommand functions
 * that are responsible for passing the commands on to the matching nodes and
 * collecting the response. The root handler is also responsible for initialising
 * all the provided handlers, and collecting the tree nodes for navigation and
 * processing of commands.
 *
 * Responses are returned asynchronously through the ResponseCallback interface. */

public class RootHandler extends RequestHandler {
   private static String logTag = "RequestHandlerRoot";

   /**
    * Null until registerHandlers runs. close checks for that.
    */
   private RequestHandler handlers[];
   private SettingsTree settingsTree;
   /**
    * Kept apart from the array so closeSubChannel and closeConnection can reach it directly.
    */
   private ConnectionRequestHandler connectionHandler;


   private static void logError(String errorMessage) {Log.e(logTag, errorMessage);}
   private static void logVerbose(String infoMessage) {Log.v(logTag, infoMessage);}


   // *******************************************************************************************
   // Request handler setup and initialisation
   // *******************************************************************************************

   // Creates all the request handlers, and builds the settings tree from the
   // root nodes they provide.

   private void registerHandlers() {
      connectionHandler = new ConnectionRequestHandler();

      // The order sets the order of initialisation and of node addition. Each handler is
      // initialised before its nodes are read, because several handlers, e.g.
      // PictureDisplayHandler and RemoteLoggingHandler, only create what getNodes needs inside
      // initialise.
      RequestHandler knownHandlers[] = {
         new AppRequestHandler(),
         new CameraRequestHandler(),
         connectionHandler,
         new DeviceInfoRequestHandler(),
         new InstalledAppsRequestHandler(),
         new MobileNetworkInfo(),
         new PairRequestHandler(),
         new PictureDisplayHandler(),
         new SystemSettingsHandler(),
         new SettingsScreenHandler(),
         new WifiHandler(),
         new RelayTestHandler(),
         new NetworkRequestHandler(),
         new SpeedRequestHandler(),
         new IgdRequestHandler(),
         new ProxyRequestHandler(),
         new PermissionRequestHandler(),
         new UdpEchoHandler(),
         new RequestHandlerDeviceScan(),
         new VideoSharingHandler(),
         new CommonRequestHandler(),
         new RemoteLoggingHandler()
      };

      handlers = knownHandlers;
      settingsTree = initialiseHandlers(handlers);
   } // RootHandler::registerHandlers


   private SettingsTree initialiseHandlers(RequestHandler handlers[]) {

      // Iterate through all the handlers, initialising them, as well as gathering any
      // root nodes they are providing.

      SettingsTree settingsTree = new SettingsTree();

      for (int index = 0; index < handlers.length; index++) {
         RequestHandler handler = handlers[index];
         // initialise must come before getNodes. See registerHandlers.
         handler.initialise();

         SettingsTreeNode rootNodes[] = handler.getNodes();

         // A handler without nodes is logged and skipped, and the other handlers still get
         // registered.
         if (rootNodes == null) {
            logError("initialiseHandlers, Handler "+ index +" did not provide any root nodes");
         } else {
            settingsTree.addNodes(rootNodes);
         } // if
      } // for

      // Build runs once, after every handler's nodes have been added.
      settingsTree.build();

      return settingsTree;
   } // RootHandler::initialiseHandlers


   // *******************************************************************************************
   // Node navigation support for multiple request handlers
   // *******************************************************************************************

   private Stack splitPath(String path) {
      // split takes a regular expression, so the dot is quoted. An unquoted "." would match every
      // character and leave no fields.
      String fields[] = path.split(Pattern.quote("."));
      Stack<String> stack = new Stack<String>();

      // Segments are pushed in reverse, so the first segment ends up on top. For "a.b.+", peek
      // gives "a" and get(0) gives "+".
      for (int index = fields.length - 1; index >= 0; index--) {
         stack.push(fields[index]);
      } // for

      return stack;
   } // RootHandler::splitPath


   public interface ResponseCallback {
      void onSetResponse(String requestId, boolean success, String data);
      void onGetResponse(String requestId, boolean success, String data);
   } // ResponseCallback


   private class ResponseObserver implements SettingsTreeNode.NodeObserver {
      ResponseCallback callback;
      int expectedCount;
      int receivedCount;
      boolean success;
      JSONArray responses = null;


      ResponseObserver(ResponseCallback observer) {
         callback = observer;
         // A plain get waits for one result, so the first onGetResponse sends the response as a
         // one-element array.
         expectedCount = 1;
         receivedCount = 0;
         success = true;
         responses = new JSONArray();
      } // ResponseObserver constructor


      ResponseObserver(ResponseCallback observer, int count) {
         callback = observer;
         expectedCount = count;
         receivedCount = 0;
         success = true;
         responses = new JSONArray();
      } // ResponseObserver constructor


      public void onGetStatus(String requestId, boolean status) {
         callback.onGetResponse(requestId, status, "");
      } // ResponseObserver::onGetStatus


      public void onSetStatus(String requestId, boolean status) { 
         callback.onSetResponse(requestId, status, "");
      } // ResponseObserver::onSetStatus


      public void onGetResponse(String requestId, boolean status, JSONObject data) {
         // This function can be called multiple times - once for each nested
         // tree node.

         receivedCount++;
         // A single failed child makes the combined result fail, but its data is still kept in the
         // array.
         success = success && status;
         responses.put(data);

         String result = "";

         // Each call after the count is reached sends another response.
         if (receivedCount < expectedCount) {
            // Wait until all the child message processors have returned their results
            // before responding.
            return;
         } // if

         try  {
            result = responses.toString();
         } catch (Exception error) {
            logError("returnGetResponse, Exception - Cannot convert JSON to a String: "+ error);
            success = false;
            result = null;
         } // try

         callback.onGetResponse(requestId, success, result);
      } // ResponseObserver::onGetResponse


      public void onGetBytesResponse(String requestId, boolean status, String data) { 
         callback.onGetResponse(requestId, status, data);
      } // ResponseObserver::onGetBytesResponse


      public void onSetResponse(String requestId, boolean status, JSONObject data) { 
         String result = "";

         // A null data value throws here. It is reported as a failure with a null result.
         try  {
            result = data.toString();
         } catch (Exception error) {
            logError("returnSetResponse, Exception - Cannot convert JSON to a string: "+ error);
            status = false;
            result = null;
         } // try

         callback.onSetResponse(requestId, status, result);
      } // ResponseObserver::onSetResponse
   } // ResponseObserver


   public String processGetCommand(ResponseCallback observer,
                                   String requestId,
                                   Stack path,
                                   String fields[]) {

      // processGetCommand is the main driver for the processing of get commands. It
      // follows the same flow as processSetCommand, but also passes on the collection
      // of fields the caller has asked to be returned. The node is expected to return
      // the requested fields and their contents, in what can be a potentially
      // asynchronous process.

      if (path.size() == 0) {
         // An empty path returns "" without calling the observer.
         logError("processGetCommand, Request Stack is Empty");
         return "";
      } // if

      String rootName = (String) path.get(0);

      // get(0) is the bottom of the stack, which for a splitPath stack is the last segment. So
      // "parent.+" asks for all children of "parent".
      if (rootName.equals("+")) {
         getFamilyContents(observer, requestId, path);
      } else { 
         SettingsTreeNode node = settingsTree.findNode(path);

         if (node == null) {
            logError("<< processGetCommand, Could not find node");
            observer.onGetResponse(requestId, false, "");
            // The observer has already been given the failure, and null is returned instead of
            // "ASYNC".
            return null;
         } // if

         node.getContents(new ResponseObserver(observer), requestId, fields);
      } // if

      return "ASYNC";
   } // RootHandler::processGetCommand


   public String processSetCommand(String correlationId,
                                   ResponseCallback observer,
                                   String requestId,
                                   String fullPath,
                                   String requestData) {

      // processSetCommand is the main driver for the processing of Set commands, that make 
      // changes. The observer is a callback that can be called when the setLeafContents
      // has completed its operations, providing a way for handling to occur in
      // an asynchronous way.

      Stack stack = splitPath(fullPath);
      SettingsTreeNode node = settingsTree.findNode(stack);

      if (node == null) {
         logError("<< processSetCommand, Could not find node");
         // On this path the observer is not called. The caller only sees the "404" return value.
         return "404";
      } // if

      node.setLeafContents(correlationId, new ResponseObserver(observer), requestId, requestData);

      return "ASYNC";
   } // RootHandler::processSetCommand


   private void getFamilyContents(ResponseCallback observer,
                                  String requestId,
                                  Stack path) {

      // Implements support for + commands, which allow an operation to be applied to
      // all children of the parent node specified in the get command.

      // Use clone to create a separate copy of path, so that changes don't affect the calling
      // routine. Clone does a shallow copy, so the elements of the stack will be preserved. As
      // we are implementing a String only stack, this is not a problem.

      Stack childPath = (Stack) path.clone();

      // Drops the "+" at index 0. The rest of the copy names the parent node.
      childPath.remove(0);

      SettingsTreeNode node = settingsTree.findNode(childPath);

      if (node == null) {
         logError("<< getFamilyContents, Could not find parent node");
         observer.onGetResponse(requestId, false, "");
         return;
      } // if

      SettingsTreeNode children[] = node.children;

      if (children == null || children.length == 0) {
         logError("<< getFamilyContents, Node has no children");
         observer.onGetResponse(requestId, false, "");
         return;
      } // if

      // The response is sent once all children have answered.
      ResponseObserver responseObserver = new ResponseObserver(observer, children.length);

      for (int index = 0; index < children.length; index++) {
         SettingsTreeNode child = children[index];

         // A null field list is passed to each child.
         child.getContents(responseObserver, requestId, null);
      } // for
   } // RootHandler::getFamilyContents


   // *******************************************************************************************
   // Handler start programmatic entry-point
   // *******************************************************************************************

   // Initiates all request handling operations by registering all handlers.

   public void initialise() {
      logVerbose(">> initialise");

      registerHandlers();

      logVerbose("<< initialise");
   } // RootHandler::initialise


   public void closeSubChannel(String subChannelId) {

      // Passes the sub-channel id on to the connection handler, if one has been created.

      if (connectionHandler != null) {
         connectionHandler.closeSubChannel(subChannelId);
      } // if
   } // RootHandler::closeSubChannel


   public void closeConnection() {

      // Closes the connection handler, if one has been created.

      if (connectionHandler != null) {
         connectionHandler.close();
      } // if
   } // RootHandler::closeConnection


   public void close() {

      // Signals to all the handlers that the application is closing down.

      if (handlers == null) {
         return;
      } // if

      // Every handler gets close, in registration order. RemoteLoggingHandler needs its initialise
      // to have run first.
      for (RequestHandler handler : handlers) {
         handler.close();
      } // for
   } // RootHandler::close


   public SettingsTreeNode[] getNodes() {
      // The root contributes no nodes of its own. The tree is made from the registered handlers'
      // nodes.
      return null;
   } // RootHandler::getNodes
} // RootHandler
