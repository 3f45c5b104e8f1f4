/*
 * Shows only the elements of a wrapped set that pass an ObjectFilter, asking the filter again on
 * every call. The view therefore holds no copy and follows later changes to the wrapped set. Its
 * iterator looks ahead through the wrapped iterator to find the next accepted element.
 */
package si.quasara.common.collection;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * View of a wrapped set that shows and accepts only the objects its {@link ObjectFilter} accepts.
 * Changes go through to the wrapped set.
 */
public class FilterSet<E> extends AbstractSet<E> {

	private final Set<? super E> set;
	private final ObjectFilter filter;

	public FilterSet(Set<? super E> set, ObjectFilter filter) {
		this.set = set;
		this.filter = filter;
	}

	@Override
	public boolean add(E e) {
		if (!filter.accept(e)) {
			throw new IllegalArgumentException("Object not accepted: " + e);
		}
		return set.add(e);
	}

	@Override
	public boolean contains(Object o) {
		return filter.accept(o) && set.contains(o);
	}

	@Override
	public boolean remove(Object o) {
		return filter.accept(o) && set.remove(o);
	}

	@Override
	public int size() {
		int size = 0;
		// Walks the whole wrapped set on each call, so size costs as much as a full iteration.
		for (Object o : set) {
			if (filter.accept(o)) {
				size++;
			}
		}
		return size;
	}

	@Override
	public Iterator<E> iterator() {
		final Iterator<? super E> iterator = set.iterator();
		return new Iterator<E>() {
			private Object next;
			private boolean hasNext;
			private boolean removable;

			@SuppressWarnings("unchecked")
			public E next() {
				if (!hasNext()) {
					throw new NoSuchElementException();
				}
				hasNext = false;
				removable = true;
				return (E) next;
			}

			public boolean hasNext() {
				while (!hasNext && iterator.hasNext()) {
					// Once hasNext has moved the wrapped iterator past the element that next
					// returned, iterator.remove would delete the wrong element, so removal is
					// barred until next is called again.
					removable = false;
					next = iterator.next();
					hasNext = filter.accept(next);
				}
				return hasNext;
			}

			public void remove() {
				if (!removable) {
					throw new IllegalStateException();
				}
				removable = false;
				iterator.remove();
			}
		};
	}
}
