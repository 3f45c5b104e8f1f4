/*
 * Presents a list backwards by mapping index i to size - 1 - i on the wrapped list. Reads and
 * writes go straight through to that list.
 */
package si.quasara.common.util;

import java.util.AbstractList;
import java.util.List;

/**
 * A view of a list in reverse order. It follows later changes of the list.
 */
public class ReverseList<E> extends AbstractList<E> {

    private final List<E> list;

    public ReverseList(List<E> list) {
        this.list = list;
    }

    @Override
    public E get(int index) {
        return list.get(list.size() - 1 - index);
    }

    @Override
    public int size() {
        return list.size();
    }

    @Override
    public E set(int index, E element) {
        return list.set(list.size() - 1 - index, element);
    }

    @Override
    public void add(int index, E element) {
        // An insert must land just after the element now at reverse index i - 1. With size 3,
        // index 0 maps to 3, which appends at the end.
        list.add(list.size() - index, element);
    }

    @Override
    public E remove(int index) {
        return list.remove(list.size() - 1 - index);
    }
}
