package si.quasara.common.gui.table.model;

import java.util.AbstractList;
import java.util.Iterator;
import java.util.Set;

/**
 * A list view of a set, in the set's iteration order. Changes go through to the set; an element
 * the set already holds is not added again.
 */
public class MySetAsList<E> extends AbstractList<E> {

    private final Set<E> set;

    public MySetAsList(Set<E> set) {
        this.set = set;
    }

    @Override
    public E get(int index) {
        if (index < 0 || index >= set.size()) {
            throw new IndexOutOfBoundsException("Index: " + index + ", Size: " + set.size());
        }
        Iterator<E> iterator = set.iterator();
        for (int i = 0; i < index; i++) {
            iterator.next();
        }
        return iterator.next();
    }

    @Override
    public int size() {
        return set.size();
    }

    @Override
    public void add(int index, E element) {
        set.add(element);
    }

    @Override
    public E set(int index, E element) {
        E old = get(index);
        set.remove(old);
        set.add(element);
        return old;
    }

    @Override
    public E remove(int index) {
        E old = get(index);
        set.remove(old);
        return old;
    }
}
