/*
 * Describes one settings field as a type, id and title, with an optional integer range or list of
 * choices, and turns it into a JSONObject. toJson always writes the type, id and title. It adds
 * min and max keys whenever a range is set, and adds a choices array only for CHOICE or ACTION
 * fields. Any exception while building is logged, and toJson then returns null instead of a
 * partial object.
 */
package app.node;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import activity.IntPair;

public class SettingsField {

    private static String tag = "SettingsTreeField";
    private static void logError(String msg) {
        Log.e(tag,msg);
    }

    public enum FieldType {
        TEXT,
        CHOICE,
        RANGE,
        ACTION
    };
    public FieldType type = FieldType.TEXT;
    public String id;
    public String title;

    public SettingsField(String id,String title,FieldType type) {
        this.type = type;
        this.id = id;
        this.title = title;
    }

    /**
     * Leaves type at its TEXT default.
     */
    public SettingsField(String id,String title) {
        this.id = id;
        this.title = title;
    }

    public SettingsField(String id,String title,FieldType type, FieldChoice[] choices) {
        this.type = type;
        this.id = id;
        this.title = title;
        this.choices = choices;
    }

    public IntPair range;
    public FieldChoice[] choices ;


    /**
     * Always makes a RANGE field; toJson writes the range's first value as the minimum and its
     * second as the maximum.
     */
    public SettingsField(String id,String title,IntPair range) {
        this.type = FieldType.RANGE;
        this.id = id;
        this.title = title;
        this.range = range;
    }













    /**
     * Maps each enum constant to its lowercase JSON name; the default branch only logs and falls
     * through to null.
     */
    String typeToString(FieldType type) {
        switch (type) {
            case TEXT:
                return "text";
            case CHOICE:
                return "choice";
            case RANGE:
                return "range";
            case ACTION:
                return "action";
            default: {
                logError("getFieldTypeStr, Unexpected Type: " + type);
            }
        }
        return null;
    }
    protected JSONObject toJson() {

        JSONObject object = null;

        try {
            object = new JSONObject();

            object.put("fieldtype", typeToString(this.type));
            object.put("fieldid", this.id);
            object.put("fieldtitle", this.title);

            // Keyed on range rather than type, so a field of another type that has a range still
            // writes both bounds.
            if( this.range != null) {
                int minValue = this.range.getFirst();
                int maxValue = this.range.getSecond();
                object.put("fieldminvalue",minValue);
                object.put("fieldmaxvalue", maxValue);
            }
            // A null choices array just leaves out the key; a null element throws, and the catch
            // turns the whole result into null.
            if( ( this.type == FieldType.CHOICE || this.type == FieldType.ACTION) && choices != null) {
                JSONArray choicesArray = new JSONArray();
                for (int choiceIndex = 0; choiceIndex < choices.length; choiceIndex++) {
                    JSONObject choiceObject = new JSONObject();

                    FieldChoice choice = choices[choiceIndex];

                    choiceObject.put("valueid", choice.id);
                    choiceObject.put("value", choice.value);

                    choicesArray.put(choiceObject);
                }
                object.put("choices", choicesArray);
            }
        }
        catch (Exception e) {
            logError("getJSONObject, Exception: " + e);
            object = null;
        }

        return object;
    }
}
