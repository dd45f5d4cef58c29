/*
 * Gathers the effects of a settings change for one response: ids of invalidated and deleted nodes,
 * and the new field values of changed leaves. toJson adds only the parts that have been set, so an
 * empty update gives an empty object.
 */
package app.node;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

public class StatusUpdate {
    private static String logTag = "SettingsTreeStatusUpdate";

    /**
     * Filled in directly by the caller, and sent as "invalidatedNodes" only when it is non-null.
     */
    public String[] invalidatedNodes = null;
    public String[] deletedNodes = null;
    /**
     * Created on the first addLeafUpdate. Each entry is an object with "nodeid" and a "fields"
     * array.
     */
    private JSONArray changedNodes = null;

    private static void logError(String msg) {
        Log.e(logTag, msg);
    }

    /**
     * Keeps the order of the ids, and duplicates are kept too.
     */
    private JSONArray toJsonArray(String[] nodeSet) {
        JSONArray arr = new JSONArray();
        for (int i = 0; i < nodeSet.length; i++) {
            arr.put(nodeSet[i]);
        }
        return arr;
    }

    /**
     * Appends a new entry on each call, so the same nodeId added twice appears twice. A null
     * fieldVals throws inside the try and is only logged, which leaves changedNodes created but
     * without this entry.
     */
    public void addLeafUpdate(String nodeId, SettingsFieldValue[] fieldVals) {
        if (this.changedNodes == null) {
            this.changedNodes = new JSONArray();
        }
        try {
            JSONObject leafUpdateObj = new JSONObject();
            leafUpdateObj.put("nodeid", nodeId);
            JSONArray fieldArr = new JSONArray();
            for (SettingsFieldValue fieldVal: fieldVals) {
                fieldArr.put(fieldVal.toJson());
            }
            leafUpdateObj.put("fields", fieldArr);
            this.changedNodes.put(leafUpdateObj);
        } catch (Exception e) {
            logError("addLeafUpdate, Exception: " + e);
        }
    }

    /**
     * A JSON error is only logged, and whatever keys were already added are still returned. The
     * result is never null.
     */
    public JSONObject toJson() {
        JSONObject obj = new JSONObject();
        try {
            if(this.invalidatedNodes != null) {
                obj.put("invalidatedNodes", toJsonArray(this.invalidatedNodes));
            }
            if(this.deletedNodes != null) {
                obj.put("deletedNodes", toJsonArray(this.deletedNodes));
            }
            if(this.changedNodes != null) {
                obj.put("changedNodes", this.changedNodes);
            }
        } catch (Exception e) {
            logError("getJson, Exception: " + e);
        }
        return obj;
    }
}
