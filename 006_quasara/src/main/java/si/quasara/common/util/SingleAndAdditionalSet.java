/*
 * Presents a value kept in a ValueHolder plus the elements of a backing Set as one Set, with the
 * holder as the first slot and null meaning that slot is empty. Reads join both sources: size adds
 * one for a filled holder, and iteration yields the holder value before the set's elements. add
 * fills an empty holder before it uses the set, and whenever a removal empties the holder,
 * formatProperly moves one set element up into it. The holder and set passed in are stored as
 * given, so changes made here show in them.
 */
package si.quasara.common.util;

import java.util.AbstractSet;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

import si.quasara.common.collection.UnionSet;

public class SingleAndAdditionalSet<E> extends AbstractSet<E> {
    private ValueHolder<E> field;
    private Set<E> set;

    public SingleAndAdditionalSet(ValueHolder<E> field, Set<E> set) {
        this.field = field;
        this.set = set;
    }

    public int size() {
        return set.size() + (fieldHasValue() ? 1 : 0);
    }

    public boolean isEmpty() {
        return !fieldHasValue() && set.isEmpty();
    }

    public boolean contains(Object o) {
        return o.equals(fieldValue()) || set.contains(o);
    }

    @NotNull
    public Iterator<E> iterator() {
        return new Iterator<E>() {
            // Counts next() calls since the last restart; 0 means the element last returned came
            // from the holder.
            private int i = -1;
            // Null until the holder value has been returned, which is how hasNext and next tell
            // the holder step from the set step.
            private Iterator<E> delegate;

            public boolean hasNext() {
                if (delegate == null) {
                    return fieldHasValue();
                } else {
                    return delegate.hasNext();
                }
            }

            public E next() {
                i++;
                if (delegate == null) {
                    delegate = set.iterator();
                    return fieldValue();
                } else {
                    return delegate.next();
                }
            }

            public void remove() {
                if (i < 0) {
                    throw new IllegalStateException("next() has not been called yet");
                }
                if (i == 0) {
                    // The holder is emptied and then refilled from the set by formatProperly, and
                    // that promoted element has not been returned yet.
                    field.setValue(null);
                    formatProperly();
                    // Restart so the promoted holder value is yielded and the backing set is read
                    // through a fresh iterator.
                    delegate = null;
                    i = -1;
                } else {
                    delegate.remove();
                }
            }
        };
    }

    @NotNull
    public Object[] toArray() {
        Object[] array = new Object[size()];
        if (fieldHasValue()) {
            array[0] = fieldValue();
            Object[] arrayFromSet = set.toArray();
            System.arraycopy(arrayFromSet, 0, array, 1, arrayFromSet.length);
        }
        return array;
    }

    @NotNull
    public <T> T[] toArray(T[] a) {
        return null;
    }

    public boolean add(E e) {
        if (fieldHasValue()) {
            // With a filled holder, an element equal to it is refused and the backing set decides
            // the rest.
            return !fieldValue().equals(e) && set.add(e);
        } else {
            field.setValue(e);
            return true;
        }
    }

    public boolean remove(Object o) {
        if (o == null) {
            return false;
        }
        // Example: with holder "a" and set {"b"}, remove("a") leaves holder "b" and an empty set.
        if (o.equals(fieldValue())) {
            clearFieldValue();
            formatProperly();
            return true;
        } else {
            return set.remove(o);
        }
    }

    /**
     * Keeps the holder filled while anything remains by taking the set's first element in
     * iteration order out of the set and into the holder; it does nothing if the holder is already
     * filled or the set is empty.
     */
    private void formatProperly() {
        if (!fieldHasValue() && !set.isEmpty()) {
            E firstElement = set.iterator().next();
            set.remove(firstElement);
            field.setValue(firstElement);
        }
    }

    public boolean containsAll(Collection<?> c) {
        // An empty collection is contained by any set; otherwise the check runs against a union
        // built from the current holder value and the set.
        return c.isEmpty() || fieldHasValue() && getUnion().containsAll(c);
    }

    private Set<E> getUnion() {
        return new UnionSet<E>(Collections.singleton(fieldValue()), set) {
            public boolean add(E e) {
                throw new UnsupportedOperationException();
            }
        };
    }

    public boolean addAll(Collection<? extends E> c) {
        boolean changed = false;
        for (E e : c) {
            if (add(e)) {
                changed = true;
            }
        }
        return changed;
    }

    public boolean retainAll(Collection<?> c) {
        boolean changed = false;
        // A holder value absent from c is dropped, the set is filtered on its own, and any change
        // ends with formatProperly refilling the holder.
        if (fieldHasValue() && !c.contains(fieldValue())) {
            clearFieldValue();
            changed = true;
        }
        if (set.retainAll(c)) {
            changed = true;
        }
        if (changed) {
            formatProperly();
        }
        return changed;
    }

    public boolean removeAll(Collection<?> c) {
        boolean changed = false;
        if (c.contains(fieldValue())) {
            clearFieldValue();
            changed = true;
        }
        if (set.removeAll(c)) {
            changed = true;
        }
        if (changed) {
            formatProperly();
        }
        return changed;
    }

    public void clear() {
        set.clear();
        clearFieldValue();
    }

    private void clearFieldValue() {
        field.setValue(null);
    }

    private boolean fieldHasValue() {
        return fieldValue() != null;
    }

    private E fieldValue() {
        return field.getValue();
    }

}
