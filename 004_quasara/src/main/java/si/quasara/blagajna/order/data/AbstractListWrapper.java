/*
 * Delegates lookups such as size, get, contains and indexOf to a wrapped list, and leaves add(E)
 * and remove(Object) to subclasses. Changes to the list go through those two methods: addAll calls
 * add for each element, and remove(int) finds the element and calls remove(Object). retainAll and
 * clear walk iterator() and call its remove, so they only work once a subclass overrides
 * iterator(). Positional inserts, set, sublists, list iterators, containsAll and removeAll throw
 * UnsupportedOperationException.
 */
package si.quasara.blagajna.order.data;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * The default abstract list wrapper. Subclasses have to implement add and remove.
 */
public abstract class AbstractListWrapper<E> implements List<E> {
  
  /**
   * Only the constructor assigns this list, so every call on the wrapper reads the same list it
   * was built with.
   */
  private List<E> srcList;
  
  protected AbstractListWrapper(List<E> srcList) {
    this.srcList = srcList;
  }

  /**
   * @return the wrapped list.
   */
  public List<E> getSrcList() {
    return srcList;
  }

  public int size() {
    return srcList.size();
  }

  public boolean isEmpty() {
    return srcList.isEmpty();
  }

  public boolean contains(Object o) {
    return srcList.contains(o);
  }

  public Object[] toArray() {
    return srcList.toArray();
  }

  public <T> T[] toArray(T[] tst) {
    return srcList.toArray(tst);
  }

  public boolean containsAll(Collection<?> objects) {
    throw new UnsupportedOperationException("Not implemented!");
  }

  public E get(int index) {
    return srcList.get(index);
  }

  public int indexOf(Object o) {
    return srcList.indexOf(o);
  }

  public int lastIndexOf(Object o) {
    return srcList.lastIndexOf(o);
  }

  /**
   * The |= keeps the result true once any single add reports a change. An empty collection returns
   * false.
   */
  public boolean addAll(Collection<? extends E> collection) {
    boolean modified = false;
    for (E e : collection) {
      modified |= add(e);
    }
    return modified;
  }
  
  /**
   * The element is removed by value through the subclass's remove(Object), so its side effects run
   * here too. For a list with duplicates, that method decides which copy goes.
   */
  public E remove(int index) {
    E e = get(index);
    remove(e);
    return e;
  }

  public E set(int index, E element) {
    throw new UnsupportedOperationException("Not implemented!");
  }

  public void add(int index, E element) {
    throw new UnsupportedOperationException("Not implemented!");
  }

  public boolean addAll(int index, Collection<? extends E> collection) {
    throw new UnsupportedOperationException("Not implemented!");
  }

  public boolean removeAll(Collection<?> objects) {
    throw new UnsupportedOperationException("Not implemented!");
  }

  /**
   * Elements are dropped through the iterator's own remove so the walk is not broken. The result
   * is true if at least one element was absent from objects.
   */
  public boolean retainAll(Collection<?> objects) {
    boolean listChanged = false;
    
    Iterator<E> it = iterator();
    while (it.hasNext()) {
      E e = it.next();
      if (!objects.contains(e)) {
        listChanged = true;
        it.remove();
      }
    }
    
    return listChanged;
  }

  public void clear() {
    final Iterator iterator = iterator();
    while (iterator.hasNext()) {
      iterator.next();
      iterator.remove();
    }
  }

  public ListIterator<E> listIterator() {
    throw new UnsupportedOperationException("Not implemented!");
  }

  public ListIterator<E> listIterator(int index) {
    throw new UnsupportedOperationException("Not implemented!");
  }

  public List<E> subList(int fromIndex, int toIndex) {
    throw new UnsupportedOperationException("Not implemented!");
  }

  public Iterator<E> iterator() {
    throw new UnsupportedOperationException("Not implemented!");
  }

  /**
   * @return true if the wrapped collection is accessed with this reference.
   */
  public boolean wrapsCollection(List<E> srcList) {
    // This compares references with ==, not equals, so an equal but distinct list gives false.
    return this.srcList == srcList;
  }
}
