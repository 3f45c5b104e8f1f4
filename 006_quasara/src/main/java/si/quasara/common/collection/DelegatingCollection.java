package si.quasara.common.collection;

import java.util.Collection;
import java.util.Iterator;

/**
 * Collection which is just a wrapper around original collection.
 * 
 * @see CollectionWithListener
 * 
 * @param <T>
 */
public class DelegatingCollection<T> implements Collection<T> {
	/**
	 * Original collection which we delegate.
	 */
	private Collection<T> sourceCollection;

	/**
	 * Constructor.
	 * 
	 * @param sourceCollection
	 *            original collection
	 */
	public DelegatingCollection(Collection<T> sourceCollection) {
		// The source is stored as given, so every change through this wrapper changes the source.
		// A null source fails on first use.
		this.sourceCollection = sourceCollection;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see java.util.Collection#size()
	 */
	@Override
	public int size() {
		return sourceCollection.size();
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see java.util.Collection#isEmpty()
	 */
	@Override
	public boolean isEmpty() {
		return sourceCollection.isEmpty();
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see java.util.Collection#contains(java.lang.Object)
	 */
	@Override
	public boolean contains(Object o) {
		return sourceCollection.contains(o);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see java.util.Collection#iterator()
	 */
	@Override
	public Iterator<T> iterator() {
		// The source's iterator is returned directly, so its remove() does not go through this
		// class's remove().
		return sourceCollection.iterator();
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see java.util.Collection#toArray()
	 */
	@Override
	public Object[] toArray() {
		return sourceCollection.toArray();
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see java.util.Collection#toArray(java.lang.Object[])
	 */
	@Override
	public <T> T[] toArray(T[] a) {
		// The method's T hides the class's T, so the array type is not tied to the element type.
		return sourceCollection.toArray(a);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see java.util.Collection#add(java.lang.Object)
	 */
	@Override
	public boolean add(T o) {
		return sourceCollection.add(o);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see java.util.Collection#remove(java.lang.Object)
	 */
	@Override
	public boolean remove(Object o) {
		return sourceCollection.remove(o);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see java.util.Collection#containsAll(java.util.Collection)
	 */
	@Override
	public boolean containsAll(Collection<?> c) {
		return sourceCollection.containsAll(c);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see java.util.Collection#addAll(java.util.Collection)
	 */
	@Override
	public boolean addAll(Collection<? extends T> c) {
		return sourceCollection.addAll(c);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see java.util.Collection#removeAll(java.util.Collection)
	 */
	@Override
	public boolean removeAll(Collection<?> c) {
		return sourceCollection.removeAll(c);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see java.util.Collection#retainAll(java.util.Collection)
	 */
	@Override
	public boolean retainAll(Collection<?> c) {
		return sourceCollection.retainAll(c);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see java.util.Collection#clear()
	 */
	@Override
	public void clear() {
		sourceCollection.clear();
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see java.util.Collection#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object o) {
		// Equality and hash code are the source's, so the wrapper equals its source. Whether the
		// source equals the wrapper depends on the source's own equals.
		return sourceCollection.equals(o);
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see java.util.Collection#hashCode()
	 */
	@Override
	public int hashCode() {
		return sourceCollection.hashCode();
	}

	/**
	 * Returns source collection.
	 * 
	 * @return source collection
	 */
	protected Collection<T> getSourceCollection() {
		// Protected, which also gives access within this package.
		return sourceCollection;
	}
}
