/*
 * Forwards size, lookups, iteration, add and remove straight to a wrapped set, so subclasses can
 * override add and remove to add side effects. Bulk operations, containsAll and clear throw
 * UnsupportedOperationException unless a subclass overrides them.
 */
package si.quasara.blagajna.order.data;

import java.util.Collection;
import java.util.Iterator;
import java.util.Set;

/**
 * The default abstract set wrapper. Only the hashCode and equals methods have to be implemented. 
 */
@Deprecated 
public abstract class AbstractSetWrapper<E> implements Set<E> {
  private Set<E> srcSet;
    
  protected AbstractSetWrapper(Set<E> srcSet) {
    // The check runs only when assertions are enabled. Otherwise a null set is stored and fails on
    // first use.
    assert srcSet != null;
    this.srcSet = srcSet;
  }

  public int size() {
    return srcSet.size();
  }

  public boolean isEmpty() {
    return srcSet.isEmpty();
  }

  public boolean contains(Object o) {
    return srcSet.contains(o);
  }

  public Object[] toArray() {
    return srcSet.toArray();
  }

  public <T> T[] toArray(T[] a) {
    return srcSet.toArray(a);
  }

  public boolean containsAll(Collection<?> c) {
    throw new UnsupportedOperationException("Not implemented!");
  }

  public Iterator<E> iterator() {
    return srcSet.iterator();
  }

  public boolean add(E o) {
    return srcSet.add(o);
  }

  public boolean remove(Object o) {
    return srcSet.remove(o);
  }

  public boolean addAll(Collection<? extends E> c) {
    throw new UnsupportedOperationException("Not implemented!");
  }

  public boolean retainAll(Collection<?> c) {
    throw new UnsupportedOperationException("Not implemented!");
  }

  public boolean removeAll(Collection<?> c) {
    throw new UnsupportedOperationException("Not implemented!");
  }

  public void clear() {
    throw new UnsupportedOperationException("Not implemented!");
  }

  /**
   * @return true if the wrapped collection is accessed with this reference.
   */
  public boolean wrapsCollection(Set<E> srcSet) {
    // The test is by reference identity, not by set equality.
    return this.srcSet == srcSet;
  }
}
