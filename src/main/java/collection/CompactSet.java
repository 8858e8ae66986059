package collection;

import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * A small set kept in an array, in insertion order; suited to a few listeners.
 */
public class CompactSet<E> extends AbstractSet<E> {
    private final ArrayList<E> items = new ArrayList<>(4);

    @Override
    public boolean add(E e) {
        if (items.contains(e)) return false;
        return items.add(e);
    }

    @Override
    public boolean remove(Object o) {
        return items.remove(o);
    }

    @Override
    public boolean contains(Object o) {
        return items.contains(o);
    }

    @Override
    public Iterator<E> iterator() {
        return items.iterator();
    }

    @Override
    public int size() {
        return items.size();
    }
}
