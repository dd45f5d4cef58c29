/*
 * Copies an org.json array into a String array of the same length, keeping null when there is no
 * array.
 */
package activity;

import org.json.JSONArray;

/**
 * JSON helpers.
 */
public class JsonUtils {

    /**
     * Returns the array's items as strings, or null when there is no array.
     */
    public static String[] toStringArray(JSONArray array) {
        if (array == null) {
            return null;
        }

        String[] items = new String[array.length()];
        for (int i = 0; i < items.length; i++) {
            // optString gives the text form of each element, so numbers come back as strings.
            items[i] = array.optString(i);
        }
        return items;
    }
}
