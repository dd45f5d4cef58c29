/*
 * Test helpers that build a page's set command line and pull the field map out of an app's answer
 * call.
 */
package com.obrinor.fixgenius;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import java.util.HashMap;
import java.util.Map;

/** Builds a page's set command lines and reads the fields of the app's answers. */
final class Commands {

    /** ["sendSetCommand", id, path, {"action":"update","fields":[{"field":f,"value":v},...]}] */
    static String set(String id, String path, String... fieldsAndValues) throws Exception {
        // Fields.update returns text, so the update travels as a quoted JSON string inside the
        // command array.
        return new JSONArray().put("sendSetCommand").put(id).put(path).put(Fields.update(fieldsAndValues)).toString();
    }

    /** The fields of the first node in a BRIDGE.on...CommandResponse('id','1','value') call. */
    static Map<String, String> fields(String call) throws JSONException {
        // Skips past the second "','": in "BRIDGE.onSetCommandResponse('s1','1','{...}')" the
        // first follows s1 and the second follows 1, and +3 lands on the value.
        int value = call.indexOf("','", call.indexOf("','") + 3) + 3;
        // length() - 2 drops the closing "')".
        Object json = new JSONTokener(call.substring(value, call.length() - 2)).nextValue();
        // A get answers with a node array, and a set with an object whose changedNodes holds the
        // nodes; only the first node is read.
        JSONObject node = (json instanceof JSONArray) ? ((JSONArray) json).getJSONObject(0)
                : ((JSONObject) json).getJSONArray("changedNodes").getJSONObject(0);
        Map<String, String> fields = new HashMap<>();
        JSONArray list = node.getJSONArray("fields");
        for (int i = 0; i < list.length(); i++) {
            JSONObject field = list.getJSONObject(i);
            // Get answers carry fieldvalue and set answers carry value.
            fields.put(field.getString("fieldid"), field.has("fieldvalue") ? field.getString("fieldvalue") : field.getString("value"));
        }
        return fields;
    }
}
