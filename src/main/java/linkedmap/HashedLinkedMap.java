/*
 * Adds a HashMap from key to node beside the inherited list. Because put and remove in both
 * classes go through findNode, lookups become hash lookups while order still follows the list.
 */
package linkedmap;

import java.util.HashMap;
import java.util.Map;

public class HashedLinkedMap extends EntryList {
    private HashMap index = new HashMap();

    protected Node findNode(Object key) {
        return (Node) this.index.get(key);
    }

    public boolean contains(Object key) {
        return this.index.containsKey(key);
    }

    public Object put(Object key, Object value) {
        Node node = findNode(key);
        if (node != null) {
            return node.value;
        }
        this.index.put(key, addNode(key, value));
        return null;
    }

    public Object remove(Object key) {
        // The overridden findNode lets super.remove find the node through the index, so the index
        // entry is removed only afterwards.
        Object result = super.remove(key);
        this.index.remove(key);
        return result;
    }

    // Returns the entry that precedes the one stored for the key
    public Map.Entry entryBefore(Object key) {
        if (contains(key)) {
            // Null also when the key's entry is first in the list.
            return ((Node) this.index.get(key)).prev;
        }
        return null;
    }
}
