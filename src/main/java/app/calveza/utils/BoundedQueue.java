/*
 * A LinkedList whose add(E) trims the oldest elements so that at most maxSize remain.
 */
package app.calveza.utils;

import java.util.LinkedList;

public final class BoundedQueue<E> extends LinkedList<E> {
    public long maxSize;

    @Override
    public final boolean add(E element) {
        super.add(element);
        // Removes from the head, so with maxSize left at 0 each add ends with an empty list.
        while (size() > this.maxSize) {
            remove();
        }
        return true;
    }
}
