/*
 * Carries one settings request from the accessor that receives it to whoever answers it. It holds
 * the request and node ids, the requested field names and, for writes, the submitted values with a
 * name-to-value map. Each constructor sets at most one of observer and observerWrapper.
 */
package app.request;

import java.util.HashMap;
import java.util.Map;

import app.node.SettingsFieldValue;
import app.node.SettingsListener;
import app.builder.RequestBuilder;

public class RequestInfo {
    SettingsListener.SettingsCallback observer = null;
    RequestBuilder observerWrapper = null;
    String requestId = "";
    String nodeId = "";
    String[] fields = null;
    SettingsFieldValue[] values = null;
    Map map = null;

    RequestInfo() {
    }

    RequestInfo(String requestId, String nodeId, String[] fields) {
        this.observer = null;
        this.observerWrapper = null;
        this.requestId = requestId;
        this.nodeId = nodeId;
        this.fields = fields;
        this.values = null;
        this.map = null;
    }

    RequestInfo(SettingsListener.SettingsCallback callback, String requestId, String nodeId, String[] fields) {
        this.observer = callback;
        this.observerWrapper = null;
        this.requestId = requestId;
        this.nodeId = nodeId;
        this.fields = fields;
        this.values = null;
        this.map = null;
    }

    RequestInfo(RequestBuilder wrapper, String requestId, String nodeId, String[] fields) {
        this.observer = null;
        this.observerWrapper = wrapper;
        this.requestId = requestId;
        this.nodeId = nodeId;
        this.fields = fields;
        this.values = null;
        this.map = null;
    }

    /**
     * For writes, fields and map are derived from the values by setValues rather than passed in.
     */
    RequestInfo(SettingsListener.SettingsCallback callback, String requestId, String nodeId, SettingsFieldValue[] values) {
        this.observer = callback;
        this.observerWrapper = null;
        this.requestId = requestId;
        this.nodeId = nodeId;
        this.setValues(values);
    }

    /**
     * A null array leaves values null and gives an empty fields array and an empty map. Example:
     * [(videoRoom,"r1"), (videoToken,null)] gives fields ["videoRoom","videoToken"] and map
     * {videoRoom=r1}.
     */
    private void setValues(SettingsFieldValue[] values) {
        int count = values == null ? 0 : values.length;
        this.values = values;
        // fields runs parallel to values, index for index; an entry with a null name leaves a null
        // slot there.
        this.fields = new String[count];
        this.map = new HashMap();
        for (int i = 0; i < count; i++) {
            SettingsFieldValue fieldValue = values[i];
            String name = fieldValue.fieldId;
            String value = fieldValue.value;
            if (name != null) {
                this.fields[i] = name;
                // Null values are left out of the map, so a map lookup cannot tell an absent field
                // from one sent with no value.
                if (value != null) {
                    this.map.put(name, value);
                }
            }
        }
    }

}
