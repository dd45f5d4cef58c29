/*
 * Holds the value reported for one field, optionally with integer bounds, and serializes it to a
 * JSONObject with fieldid and value keys; an exception yields null.
 */
package app.node;

import android.util.Log;

import org.json.JSONObject;

public class SettingsFieldValue {

    private static String tag = "SettingsTreeFieldValue";
    private static void logError(String msg) {
        Log.e(tag,msg);
    }

    public String fieldId;
    public String value;

    /**
     * Null means absent: the two-argument constructor leaves both null, and toJson then writes no
     * bound keys.
     */
    public Integer minValue = null;
    public Integer maxValue = null;

    public SettingsFieldValue(String fieldId, String value) {
        this.fieldId = fieldId;
        this.value = value;
    }

    /**
     * Example: ("level", "3", 0, 10) serializes with minvalue 0 and maxvalue 10.
     */
    public SettingsFieldValue(String fieldId, String value, int minValue, int maxValue) {
        this.fieldId = fieldId;
        this.value = value;
        this.minValue = minValue;
        this.maxValue = maxValue;
    }

    public JSONObject toJson() {

        JSONObject object = null;
        try {
            object = new JSONObject();
            object.put("fieldid",fieldId);
            object.put("value",value);
            if( minValue != null) {
                object.put("minvalue", this.minValue);
            }
            if( maxValue != null) {
                object.put("maxvalue",this.maxValue);
            }
        } catch(Exception e ) {
            logError("toJson, Exception: " + e);
            object = null;
        }
        return object;
    }
}
