/*
 * Contract for handing reusable objects out and taking them back.
 */
package pool;

/**
 * A pool of reusable objects: add puts one back, remove takes one out (null when empty).
 */
public interface ObjectPool {

    boolean add(Object o);

    Object remove();
}
