/*
 * Base for handlers of delete, set and get requests on a settings tree node; each handler gets a
 * requestId and a SettingsCallback through which it reports its result.
 */
package app.node;

/**
 * Every request has an empty default, so subclasses override only the requests they handle.
 */
public abstract class SettingsListener {

    public void deleteLeaf(String setId, SettingsCallback callback,String requestId, SettingsTreeNode node) {

    }

    public void setLeafContents(String setId, SettingsCallback callback,String requestId, SettingsTreeNode node, SettingsFieldValue[] fieldValues) {

    }

    public void getLeafContents(SettingsCallback callback, String requestId, SettingsTreeNode node, String[] fieldNames) {

    }

    // Inner interface for callback
    public interface SettingsCallback {
        /**
         * Each reply method takes the requestId of the request it answers.
         */
        void returnGetResponse(String requestId, SettingsFieldValue[] values);
        void returnGetStatus(String requestId, boolean success);
        void returnSetStatus(String requestId, boolean success);
        void returnGetBytesResponse(String requestId, byte[] bytes);
        void returnSetResponse(String requestId, StatusUpdate statusUpdate);
    }


}
