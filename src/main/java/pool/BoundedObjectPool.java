/*
 * Holds up to maxSize objects in an array used as a stack: add pushes, remove pops the most recent
 * one, or null when empty.
 */
package pool;

public class BoundedObjectPool implements ObjectPool {

    private final Object[] items;

    private int size;

    public BoundedObjectPool(int maxSize) {
        if (maxSize <= 0) throw new IllegalArgumentException("The max pool size must be > 0");
        this.items = new Object[maxSize];
    }

    /**
     * Compares by identity over the filled slots only.
     */
    private boolean contains(Object o) {
        for (int i = 0; i < size; i++) {
            if (items[i] == o) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean add(Object o) {
        // Duplicate instances throw; a full pool returns false.
        if (contains(o)) throw new IllegalStateException("Already in the pool!");
        if (size < items.length) {
            items[size++] = o;
            return true;
        }
        return false;
    }

    @Override
    public Object remove() {

        if (size > 0) {
            Object remove = items[size - 1];
            // Nulling the vacated slot releases the pool's reference.
            items[--size] = null;
            return remove;
        }
        return null;
    }
}
