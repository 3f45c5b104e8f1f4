/*
 * Adapts an iterator to the JasperReports row cursor: each next() advances the iterator and caches
 * the element, and subclasses read that element through getCurrentElement() when field values are
 * requested. setIterator or setCollection can replace the source.
 */
package si.quasara.blagajna.order.invoice;

import java.util.Collection;
import java.util.Iterator;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;

public abstract class IteratorDataSource<E> implements JRDataSource {

	protected Iterator<E> iterator;
	private E currentElement;

	protected IteratorDataSource() {}

	protected IteratorDataSource(Collection<E> collection) {
		this(collection.iterator());
	}

	protected IteratorDataSource(Iterator<E> iterator) {
		setIterator(iterator);
	}

	public void setCollection(Collection<E> collection) {
		setIterator(collection.iterator());
	}

	public void setIterator(Iterator<E> iterator) {
		this.iterator = iterator;
	}

	@Override
	public boolean next() throws JRException {
		// With the no-argument constructor, setIterator or setCollection must run before the first
		// next(), or iterator is null here.
		if (!iterator.hasNext())
			return false;
		currentElement = iterator.next();
		return true;
	}

	/**
	 * Holds null until next() has returned true once.
	 */
	protected E getCurrentElement() {
		return currentElement;
	}
}
