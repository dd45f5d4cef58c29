/*
 * Keeps key/value nodes in a doubly linked list in insertion order and finds a key by scanning
 * from head with findNode, which a subclass can override for faster lookup. put adds a node only
 * when the key is absent, and remove unlinks it and keeps count in step. Each iterator that
 * iterator, descendingIterator or safeIterator hands out is registered in a weak map. Before
 * remove unlinks a node it passes that node to every registered iterator, so each one can move its
 * position off it first.
 */
package linkedmap;

import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

public class EntryList implements Iterable {
    /**
     * Package-visible so HeadIterator can read the current head on each call; head and tail are
     * both null exactly when the list is empty.
     */
    Node head;
    private Node tail;
    /**
     * Weak keys let iterators the caller has dropped be collected without being unregistered; only
     * the keys are used, never the stored false.
     */
    private WeakHashMap iterators = new WeakHashMap();
    private int count = 0;

    public Iterator descendingIterator() {
        // Starts at tail and stops at head, so a descending walk covers the nodes present when it
        // was created.
        DescendingIterator i = new DescendingIterator(tail, head);
        iterators.put(i, false);
        return i;
    }

    public Map.Entry first() {
        return head;
    }

    protected Node findNode(Object key) {
        Node n = head;
        // Calls equals on each stored key, so stored keys must not be null.
        while (n != null && !n.key.equals(key))
            n = n.next;
        return n;
    }

    public HeadIterator safeIterator() {
        HeadIterator i = new HeadIterator();
        iterators.put(i, false);
        return i;
    }

    public Map.Entry last() {
        return tail;
    }

    protected Node addNode(Object key, Object value) {
        Node n = new Node(key, value);
        count++;
        // A null tail means the list is empty, so the new node becomes both head and tail.
        if (tail == null) {
            head = n;
        } else {
            tail.next = n;
            n.prev = tail;
        }
        tail = n;
        return n;
    }

    /**
     * Never replaces a value: put("a", 1) then put("a", 2) returns 1 and "a" still maps to 1; null
     * means a node was added.
     */
    public Object put(Object key, Object value) {
        Node node = findNode(key);
        if (node != null) {
            return node.value;
        }
        addNode(key, value);
        return null;
    }

    public Object remove(Object key) {
        Node node = findNode(key);
        if (node == null) {
            return null;
        }
        count--;
        // let live iterators step over the node before it is unlinked
        if (!iterators.isEmpty()) {
            Iterator it = iterators.keySet().iterator();
            while (it.hasNext()) {
                RemovalListener removalListener = (RemovalListener) it.next();
                removalListener.onRemove(node);
            }
        }
        // Each neighbour link is patched, or head or tail is moved when the node was at that end;
        // removing b from a,b,c links a to c directly.
        Node prev = node.prev;
        Node next = node.next;
        if (prev != null) {
            prev.next = next;
        } else {
            head = next;
        }
        if (next != null) {
            next.prev = prev;
        } else {
            tail = prev;
        }
        // The detached node keeps no links back into the list.
        node.next = null;
        node.prev = null;
        return node.value;
    }

    /**
     * Compares entries pairwise in order, so two lists holding the same entries in a different
     * order are not equal.
     */
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof EntryList)) {
            return false;
        }
        EntryList entry = (EntryList) obj;
        if (size() != entry.size()) {
            return false;
        }
        Iterator thisIterator = iterator();
        Iterator iterator = entry.iterator();
        while (thisIterator.hasNext() && iterator.hasNext()) {
            Map.Entry thisNext = (Map.Entry) thisIterator.next();
            Object thatNext = iterator.next();
            // Node.equals matches only Node instances, so only another EntryList's nodes can
            // compare equal here.
            if ((thisNext == null && thatNext != null) || (thisNext != null && !thisNext.equals(thatNext))) {
                return false;
            }
        }
        if (thisIterator.hasNext() || iterator.hasNext()) {
            return false;
        }
        return true;
    }

    /**
     * A sum of entry hashes, so equal lists get equal hashes whatever their order; each key and
     * value must be non-null.
     */
    public int hashCode() {
        int answer = 0;
        Iterator it = iterator();
        while (it.hasNext()) {
            answer += it.next().hashCode();
        }
        return answer;
    }

    /**
     * Walks from head to the tail that exists at creation, so nodes appended later are not
     * visited.
     */
    public Iterator iterator() {
        Iterator i = new AscendingIterator(head, tail);
        iterators.put(i, false);
        return i;
    }

    public int size() {
        return count;
    }

    public String toString() {
        StringBuilder b = new StringBuilder();
        b.append("[");
        Iterator it = iterator();
        while (it.hasNext()) {
            b.append(it.next().toString());
            if (it.hasNext()) {
                b.append(", ");
            }
        }
        b.append("]");
        return b.toString();
    }

    /**
     * Called while the node is still linked, so its prev and next can still be followed.
     */
    interface RemovalListener {
        void onRemove(Node node);
    }

    /**
     * Key and value are fixed at construction; setValue always throws.
     */
    static class Node implements Map.Entry {
        final Object key;
        Node next;
        Node prev;
        final Object value;

        Node(Object key, Object value) {
            this.key = key;
            this.value = value;
        }

        public boolean equals(Object obj) {
            if (obj == this) {
                return true;
            }
            if (!(obj instanceof Node)) {
                return false;
            }
            Node entry = (Node) obj;
            // Both key and value must be non-null, or this throws NullPointerException.
            if (!this.key.equals(entry.key) || !this.value.equals(entry.value)) {
                return false;
            }
            return true;
        }

        public Object getKey() {
            return this.key;
        }

        public Object getValue() {
            return this.value;
        }

        /**
         * Uses the same key-hash XOR value-hash formula as Map.Entry, which needs a non-null key
         * and value.
         */
        public int hashCode() {
            return this.key.hashCode() ^ this.value.hashCode();
        }

        public Object setValue(Object value) {
            throw new UnsupportedOperationException("An entry modification is not supported");
        }

        public String toString() {
            return this.key + "=" + this.value;
        }
    }

    /**
     * cursor is the next node next() returns and end is the last node it will return; forward and
     * backward set the direction.
     */
    private static abstract class BaseIterator implements Iterator, RemovalListener {
        Node cursor;
        Node end;

        abstract Node backward(Node node);

        abstract Node forward(Node node);

        BaseIterator(Node start, Node end) {
            this.end = end;
            this.cursor = start;
        }

        /**
         * Returns null once the node just returned was end, so ascending over a,b,c gives a, b, c
         * and then hasNext is false.
         */
        private Node fetchNext() {
            Node node = this.cursor;
            Node last = this.end;
            if (node == last || last == null) {
                return null;
            }
            return forward(node);
        }

        /**
         * If the removed node is both cursor and end, both are cleared so nothing is left to
         * return. If it is only end, end steps back one node: removing c while cursor is a makes b
         * the last. If it is cursor, cursor moves past it: cursor b with end c becomes c.
         */
        public void onRemove(Node node) {
            if (this.end == node && node == this.cursor) {
                this.cursor = null;
                this.end = null;
            }
            if (this.end == node) {
                this.end = backward(this.end);
            }
            if (this.cursor == node) {
                this.cursor = fetchNext();
            }
        }

        public Map.Entry next() {
            Node answer = this.cursor;
            this.cursor = fetchNext();
            return answer;
        }

        public boolean hasNext() {
            return this.cursor != null;
        }
    }

    static class AscendingIterator extends BaseIterator {
        AscendingIterator(Node start, Node end) {
            super(start, end);
        }

        Node backward(Node node) {
            return node.prev;
        }

        Node forward(Node node) {
            return node.next;
        }
    }

    /**
     * Directions are swapped, so forward moves toward head and backward toward tail.
     */
    private static class DescendingIterator extends BaseIterator {
        DescendingIterator(Node start, Node end) {
            super(start, end);
        }

        Node backward(Node node) {
            return node.next;
        }

        Node forward(Node node) {
            return node.prev;
        }
    }

    /**
     * Follows live next links, so nodes added during iteration are visited. current is the node
     * last returned; beforeStart means the next call begins at head.
     */
    private class HeadIterator implements Iterator, RemovalListener {
        private Node current;
        private boolean beforeStart;

        private HeadIterator() {
            this.beforeStart = true;
        }

        @Override
        public void onRemove(Node node) {
            // Stepping back to the predecessor makes the next call return the removed node's
            // successor. With no predecessor it restarts at head, which is the successor once the
            // node is unlinked.
            if (node == this.current) {
                Node node2 = this.current.prev;
                this.current = node2;
                this.beforeStart = node2 == null;
            }
        }

        @Override
        public Map.Entry next() {
            Node next;
            if (this.beforeStart) {
                this.beforeStart = false;
                next = EntryList.this.head;
            } else {
                Node node = this.current;
                // current is null here only after next() has already run past the last node.
                next = node != null ? node.next : null;
            }
            this.current = next;
            return this.current;
        }

        @Override
        public boolean hasNext() {
            if (this.beforeStart) {
                return EntryList.this.head != null;
            }
            Node node = this.current;
            // False at the current tail, but it turns true again if a node is appended later.
            return (node == null || node.next == null) ? false : true;
        }
    }
}
