/*
 * Covers get answers as JSON, text or status and set answers as JSON or status. Every method
 * receives the request id and a success flag.
 */
package app.node;

import org.json.JSONObject;

/**
 * A node observer that ignores every answer unless an implementation overrides it.
 */
public interface SettingsTreeObserver extends SettingsTreeNode.NodeObserver {
    default void onGetResponse(String requestId, boolean success, JSONObject obj) {}
    default void onGetBytesResponse(String requestId, boolean success, String text) {}
    default void onGetStatus(String requestId, boolean success) {}
    default void onSetResponse(String requestId, boolean success, JSONObject obj) {}
    default void onSetStatus(String requestId, boolean success) {}
}
