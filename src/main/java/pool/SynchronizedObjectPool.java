/*
 * Runs each add and remove of the bounded pool under one private lock, so the duplicate check and
 * insertion happen atomically across threads.
 */
package pool;

public class SynchronizedObjectPool
        extends BoundedObjectPool {

    private final Object lock = new Object();

    public SynchronizedObjectPool(int maxSize) {
        super(maxSize);
    }

    @Override
    public boolean add(Object o) {
        synchronized (lock) {
            return super.add(o);
        }
    }

    @Override
    public Object remove() {
        synchronized (lock) {
            return super.remove();
        }
    }
}
