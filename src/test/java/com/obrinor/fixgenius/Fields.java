/*
 * Test helpers for the update body of a set command and for reading one field's value out of an
 * answer call's text.
 */
package com.obrinor.fixgenius;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** A page's set command for a node's fields, and a field's value read back from an answer. */
final class Fields {

    /** The set command's JSON, {"action":"update","fields":[{"field":..,"value":..}]}, from id and value pairs. */
    static String update(String... idsAndValues) throws Exception {
        JSONArray fields = new JSONArray();
        // Reads the arguments as id and value pairs; an odd count throws at the missing value.
        for (int i = 0; i < idsAndValues.length; i += 2) {
            fields.put(new JSONObject().put("field", idsAndValues[i]).put("value", idsAndValues[i + 1]));
        }
        return new JSONObject().put("action", "update").put("fields", fields).toString();
    }

    /** The value of a field in a get or set answer (a BRIDGE call), or null. */
    static String value(String call, String fieldId) {
        // Matches the quoted fieldid, then lazily, without leaving its object, the next fieldvalue
        // or value key, and captures its string with escaped quotes allowed; the captured text
        // stays JSON-escaped.
        Matcher matcher = Pattern.compile("\"fieldid\":\"" + Pattern.quote(fieldId)
                + "\"[^}]*?\"(?:fieldvalue|value)\":\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(call);
        return matcher.find() ? matcher.group(1) : null;
    }
}
