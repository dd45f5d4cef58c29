package app.node;

/**
 * Every event has an empty default, so subclasses override only the events they handle.
 */
public abstract class SettingsListener {

    public void onNodeChanged(String clientId, SettingsCallback callback,String address, SettingsTreeNode updatedNode) {

    }

    public void onFieldValuesChanged(String clientId, SettingsCallback callback,String address, SettingsTreeNode updatedNode, SettingsFieldValue[] fieldValues) {

    }

    public void onMultiValueChanged(SettingsCallback callback, String address, SettingsTreeNode node, String[] path) {

    }

    // Inner interface for callback
    public interface SettingsCallback {
        void onValuesChanged(String name, SettingsFieldValue[] values);
        void onBoolChanged(String name, boolean value);
        void onBoolOptionChanged(String name, boolean value);
        void onBytesChanged(String name, byte[] data);
        void onItemChanged(String name, StatusUpdate item);
    }


}
