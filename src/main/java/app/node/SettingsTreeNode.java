/*
 * Exposes one node of a settings tree, either a group holding child nodes or a leaf holding
 * fields, and answers read and write requests as JSON through a caller-supplied NodeObserver.
 * Group reads are answered at once from the children array; leaf reads and writes go to the
 * SettingsListener accessor, whose answers come back later through the shared leafObserver
 * callback. Each request's observer is stored in pendingRequests under its requestId, so every
 * callback is routed by that id. Parent links are set by the group constructor, and getNodeIdPath
 * depends on them to build dotted paths.
 */
package app.node;

import android.util.Log;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class SettingsTreeNode {
    private static String logTag = "SettingsTreeNode";

    public enum NodeType {
        GROUP,
        LEAF
    }

    public enum AccessMode {
        READ_ONLY,
        READ_WRITE,
        READ_WRITE_DELETE
    }

    public String nodeId;
    public String nodeTitle;
    /**
     * Defaults to LEAF, but each constructor sets the type explicitly.
     */
    public NodeType nodeType = NodeType.LEAF;
    public SettingsListener accessor;
    public AccessMode accessMode;
    public boolean hidden;
    public SettingsField[] fields;
    public SettingsTreeNode[] children;
    /**
     * Set only by a parent group's constructor through setParent; it stays null for the root node.
     */
    private SettingsTreeNode parent;

    public interface NodeObserver {
        public void onGetResponse(String requestId, boolean success, JSONObject obj);
        public void onGetBytesResponse(String requestId, boolean success, String text);
        public void onGetStatus(String requestId, boolean success);
        public void onSetResponse(String requestId, boolean success, JSONObject obj);
        public void onSetStatus(String requestId, boolean success);
    }

    private class NoOpNodeObserver implements SettingsTreeObserver {}

    SettingsTreeObserver nodeObserver = new NoOpNodeObserver();
    /**
     * Maps requestId to the observer that made the request. A second request with the same id
     * replaces the earlier observer, so only the later one gets the callback.
     */
    private HashMap<String, NodeObserver> pendingRequests = new HashMap<>();

    /**
     * Group constructor: parent links are set on every child before returning, so children know
     * their path as soon as the group exists. fields stays null here, so fieldsByName is not
     * built.
     */
    public SettingsTreeNode(String id, String title, SettingsTreeNode[] children) {
        this.nodeType = NodeType.GROUP;
        this.nodeId = id;
        this.nodeTitle = title;
        this.children = children;
        setChildrenParent(this.children);
        buildFieldMap();
    }

    /**
     * Leaf constructor: fields and accessMode are kept as given, and the accessor serves every
     * read and write for this node.
     */
    public SettingsTreeNode(String id, String title, SettingsField[] fields, AccessMode accessMode, SettingsListener accessor) {
        this.nodeType = NodeType.LEAF;
        this.nodeId = id;
        this.nodeTitle = title;
        this.fields = fields;
        this.accessMode = accessMode;
        this.accessor = accessor;
        buildFieldMap();
    }

    /**
     * Lookup from field id to field, used to match accessor results back to their definitions. It
     * stays null when the node has no fields.
     */
    private HashMap<String, SettingsField> fieldsByName;

    private void buildFieldMap() {
        if (this.fields == null) {
            return;
        }

        this.fieldsByName = new HashMap<String, SettingsField>();
        // If two fields share an id, the later one in the array wins.
        for (SettingsField field : this.fields) {
            String fieldName = field.id;
            fieldsByName.put(fieldName, field);
        }
    }

    private static void logError(String msg) {
        Log.e(logTag, msg);
    }

    /*
     * Public API
     */

    public String[] getFieldNames() {
        // Returns null rather than an empty array when the node has no fields. Names come back in
        // declaration order.
        String[] fieldNames = null;

        if (this.fields != null) {
            fieldNames = new String[this.fields.length];
            for (int i = 0; i < this.fields.length; i++) {
                fieldNames[i] = this.fields[i].id;
            }
        }
        return fieldNames;
    }

    /**
     * Groups answer synchronously through observer.onGetResponse; leaves answer later through the
     * accessor callbacks.
     */
    public void getContents(NodeObserver observer, String requestId, String[] fieldNames) {
        if (this.nodeType == NodeType.LEAF) {
            getLeafContents(observer, requestId, fieldNames);
        } else {
            sendGroupContents(observer, requestId);
        }
    }

    public String getNodeId() {
        return nodeId;
    }

    /**
     * The root's own id is never added, because the loop stops once parent is null. For root r,
     * child a and grandchild b: at b, idPath becomes "b"; at a, it becomes "a.b"; at r the loop
     * ends, giving "a.b". The root itself gets "".
     */
    public String getNodeIdPath() {
        SettingsTreeNode parent = this.getParent();
        String idPath = "";

        // Walk up towards the root, prepending the ID of every node that has a parent
        SettingsTreeNode node = this;
        while (parent != null) {
            if (idPath.length() > 0) {
                // Add a period separator
                idPath = "." + idPath;
            }
            // Add the ID token
            idPath = node.getNodeId() + idPath;
            node = parent;
            parent = parent.getParent();
        }
        return idPath;
    }

    public SettingsTreeNode getParent() {
        return parent;
    }

    /**
     * The JSON must carry an "action" of "update" (with a "fields" array) or "delete". Any other
     * action does nothing. Parse errors are only logged and send no callback.
     */
    public void setLeafContents(String setId, NodeObserver observer, String requestId, String json) {
        if (this.accessor == null) {
            logError("setLeafContents, No accessor set for Node: " + this.nodeId);
            return;
        }
        try {
            // Registered before parsing, so the accessor's reply can later be routed to this
            // observer by requestId.
            this.pendingRequests.put(requestId, observer);

            JSONObject jsonObj = new JSONObject(json);
            String action = jsonObj.getString("action");
            if (action.equals("update")) {
                updateLeafContents(setId, observer, requestId, jsonObj.getJSONArray("fields"));
            } else if (action.equals("delete")) {
                this.accessor.deleteLeaf(setId, leafObserver, requestId, this);
            }
        } catch (Exception e) {
            logError("setLeafContents, Exception: " + e + " Json: " + json + ", Node: " + this.nodeId);
        }
    }

    public void setParent(SettingsTreeNode node) {
        this.parent = node;
    }

    /**
     * Each array element must be an object with string "field" and "value" keys. The parsed pairs
     * are passed to the accessor in the same order. A missing key makes getString throw, and the
     * exception is only logged.
     */
    public void updateLeafContents(String setId, NodeObserver observer, String requestId, JSONArray dataArray) {
        try {
            int nElem = dataArray.length();
            SettingsFieldValue[] arr = new SettingsFieldValue[nElem];
            for (int i = 0; i < nElem; i++) {
                JSONObject obj = dataArray.getJSONObject(i);
                if (obj == null) {
                    logError("updateLeafContents, No Data Object at Index: " + i + ", Node: " + this.nodeId);
                    return;
                }
                String fieldName = obj.getString("field");
                String value = obj.getString("value");
                if (fieldName == null || value == null) {
                    logError("updateLeafContents, No Field/Value at Index: " + i + ", Node: " + this.nodeId);
                    break;
                }
                arr[i] = new SettingsFieldValue(fieldName, value);
            }
            this.accessor.setLeafContents(setId, leafObserver, requestId, this, arr);
        } catch (Exception e) {
            logError("updateLeafContents, Exception: " + e + ", Node: " + this.nodeId);
        }
    }

    /*
     * Private Implementation
     */

    private String accessModeToString(AccessMode mode) {
        String modeStr = null;
        switch (mode) {
            case READ_ONLY:
                modeStr = "r";
                break;
            case READ_WRITE:
                modeStr = "rw";
                break;
            case READ_WRITE_DELETE:
                modeStr = "rwd";
                break;
            default:
                logError("getAccessModeStr, Unexpected Mode: " + mode);
                break;
        }
        return modeStr;
    }

    /**
     * Only when children is non-null is the observer called. It gets success false if the JSON
     * could not be built.
     */
    private void sendGroupContents(NodeObserver observer, String requestId) {
        boolean success = false;
        JSONObject obj = null;

        if (this.children != null) {
            obj = buildGroupJson();
            if (obj != null) {
                success = true;
            }
            observer.onGetResponse(requestId, success, obj);
        } else {
            logError("getGroupContents, Node has no children and no accessor");
        }
    }

    /**
     * Lists only the type, id and title of each visible child; children flagged hidden are left
     * out. Any JSON error discards the partial object and returns null.
     */
    private JSONObject buildGroupJson() {
        JSONObject groupObj = null;
        if (this.nodeType != NodeType.GROUP) {
            logError("getGroupJSON, Node is not a group: " + this.nodeId);
            return groupObj;
        }

        try {
            groupObj = new JSONObject();
            String idPath = getNodeIdPath();
            String typeStr = nodeTypeToString(NodeType.GROUP);

            groupObj.put("nodetype", typeStr);
            groupObj.put("nodetitle", this.nodeTitle);
            groupObj.put("nodeid", this.nodeId);
            groupObj.put("nodeidpath", idPath);
            if (this.children != null) {
                JSONArray childObjArr = new JSONArray();

                for (int i = 0; i < this.children.length; i++) {
                    SettingsTreeNode node = this.children[i];
                    if (node.hidden) {
                        continue;
                    }
                    JSONObject childObj = new JSONObject();
                    typeStr = nodeTypeToString(node.nodeType);
                    childObj.put("nodetype", typeStr);
                    childObj.put("nodeid", node.nodeId);
                    childObj.put("nodetitle", node.nodeTitle);
                    childObjArr.put(childObj);
                }
                groupObj.put("children", childObjArr);
            }
        } catch (Exception e) {
            logError("getGroupJSON, Exception: " + e);
            groupObj = null;
        }
        return groupObj;
    }

    /**
     * An empty or null field list means all fields of the node. The observer is stored before the
     * accessor call so that a synchronous callback can still find it. With no accessor set, no
     * request is made.
     */
    private void getLeafContents(NodeObserver observer, String requestId, String[] fieldNames) {
        if (this.nodeType != NodeType.LEAF) {
            logError("getLeafContents, Node is not a leaf: " + this.nodeId);
            return;
        }

        this.pendingRequests.put(requestId, observer);
        if (this.accessor != null) {
            if (fieldNames == null || fieldNames.length == 0) {
                fieldNames = this.getFieldNames();
            }
            this.accessor.getLeafContents(this.leafObserver, requestId, this, fieldNames);
        }
    }

    private String nodeTypeToString(NodeType nodeType) {
        String typeStr = null;
        switch (nodeType) {
            case GROUP:
                typeStr = "group";
                break;
            case LEAF:
                typeStr = "leaf";
                break;
            default:
                logError("getNodeTypeStr, Unexpected Type: " + nodeType);
                break;
        }
        return typeStr;
    }

    private void setChildrenParent(SettingsTreeNode[] children) {
        if (children == null) {
            return;
        }
        // Every child is assumed to be non-null.
        for (SettingsTreeNode child : children) {
            child.setParent(this);
        }
    }

    /*
     * Accessor Observer API
     */

    private class LeafAccessorObserver implements SettingsListener.SettingsCallback {

        /**
         * Builds the leaf's JSON from the accessor's values. Null entries and ids not in
         * fieldsByName are skipped, and only non-null value, min and max are added. Any exception
         * turns the reply into onGetStatus(false) instead of a response.
         */
        @Override
        public void returnGetResponse(String requestId, SettingsFieldValue[] updateList) {
            JSONObject nodeObj = null;

            NodeObserver observer = pendingRequests.get(requestId);
            if (observer == null) {
                logError("LeafAccessorObserver::returnGetResponse, No request handler observer for: " + requestId);
                return;
            }

            try {
                String typeStr = nodeTypeToString(NodeType.LEAF);
                String idPath = SettingsTreeNode.this.getNodeIdPath();
                String modeStr = accessModeToString(SettingsTreeNode.this.accessMode);

                nodeObj = new JSONObject();
                nodeObj.put("nodetype", typeStr);
                nodeObj.put("nodetitle", SettingsTreeNode.this.nodeTitle);
                nodeObj.put("nodeid", SettingsTreeNode.this.nodeId);
                nodeObj.put("nodeidpath", idPath);
                nodeObj.put("mode", modeStr);

                if (updateList != null) {
                    JSONArray fieldArr = new JSONArray();
                    for (SettingsFieldValue fieldVal : updateList) {
                        if (fieldVal == null) {
                            continue;
                        }
                        String fieldName = fieldVal.fieldId;
                        // Each field's own JSON from toJson is the base, and the live value and
                        // bounds are added on top of it.
                        SettingsField field = fieldsByName.get(fieldName);
                        if (field != null && fieldName != null) {
                            JSONObject fieldObj = field.toJson();
                            String val = fieldVal.value;
                            if (val != null) {
                                fieldObj.put("fieldvalue", val);
                            }
                            Integer min = fieldVal.minValue;
                            if (min != null) {
                                fieldObj.put("fieldminvalue", (int) min);
                            }
                            Integer max = fieldVal.maxValue;
                            if (max != null) {
                                fieldObj.put("fieldmaxvalue", (int) max);
                            }
                            fieldArr.put(fieldObj);
                        } else {
                            logError("returnGetResponse, Plugin returned reponse for unknown field: " + fieldName);
                        }
                    }
                    // Present only when the accessor passed a non-null list; an empty list gives
                    // an empty array.
                    nodeObj.put("fields", fieldArr);
                }
            } catch (Exception e) {
                logError("LeafAccessorObserver::returnGetResponse, Exception: " + e);
                nodeObj = null;
            }

            if (nodeObj == null) {
                observer.onGetStatus(requestId, false);
            } else {
                observer.onGetResponse(requestId, true, nodeObj);
            }
        }

        @Override
        public void returnSetResponse(String requestId, StatusUpdate statusUpdate) {
            NodeObserver observer = pendingRequests.get(requestId);
            if (observer == null) {
                logError("returnSetResponse, No request handler observer for: " + requestId);
                return;
            }

            JSONObject statusUpdateJson = statusUpdate.toJson();
            if (statusUpdateJson == null) {
                observer.onSetStatus(requestId, false);
            } else {
                observer.onSetResponse(requestId, true, statusUpdateJson);
            }
        }

        @Override
        public void returnGetStatus(String requestId, boolean success) {
            NodeObserver observer = pendingRequests.get(requestId);
            if (observer == null) {
                logError("LeafAccessorObserver::returnGetResponse, No request handler observer for: " + requestId);
                return;
            }

            observer.onGetStatus(requestId, success);
        }

        @Override
        public void returnSetStatus(String requestId, boolean success) {
            NodeObserver observer = pendingRequests.get(requestId);
            if (observer == null) {
                logError("returnSetResponse, No request handler observer for: " + requestId);
                return;
            }

            observer.onSetStatus(requestId, success);
        }

        @Override
        public void returnGetBytesResponse(String requestId, byte[] bytes) {
            NodeObserver observer = pendingRequests.get(requestId);
            if (observer == null) {
                logError("LeafAccessorObserver::returnGetResponse, No request handler observer for: " + requestId);
                return;
            }

            String result = "";

            if (bytes != null) {
                result = new String(bytes, StandardCharsets.UTF_8);
            }

            observer.onGetBytesResponse(requestId, true, result);
        }
    }

    /*
     * Messaging instance to listen to accessor responses/updates
     */

    SettingsListener.SettingsCallback leafObserver = new LeafAccessorObserver();
}
