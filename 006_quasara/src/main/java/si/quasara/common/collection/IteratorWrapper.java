package si.quasara.common.collection;

import java.util.Iterator;

/**
 * Wrapper of the iterator.
 * 
 * 
 * @param <E>
 */
public class IteratorWrapper<E> implements Iterator<E> {
	/**
	 * Original iterator.
	 */
	private Iterator<E> origIter;
	/**
	 * Current element in iteration.
	 */
	private E currentElement;

	/**
	 * Constructor.
	 * 
	 * @param origIter
	 *            original iterator
	 */
	public IteratorWrapper(Iterator<E> origIter) {
		this.origIter = origIter;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see java.util.Iterator#hasNext()
	 */
	@Override
	public boolean hasNext() {
		return origIter.hasNext();
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see java.util.Iterator#next()
	 */
	@Override
	public E next() {
		// Remembers the returned element so subclasses can tell what remove() affects.
		currentElement = origIter.next();
		return currentElement;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see java.util.Iterator#remove()
	 */
	@Override
	public void remove() {
		// currentElement is not cleared, so it still returns the removed element.
		origIter.remove();
	}

	/**
	 * Return current element which is returned by iterator.
	 * 
	 * @return current element
	 */
	protected E getCurrentElement() {
		// Null until next() is first called.
		return currentElement;
	}
}
