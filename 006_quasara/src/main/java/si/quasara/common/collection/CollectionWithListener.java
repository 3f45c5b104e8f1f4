/*
 * Wraps a source collection and calls listeners after each successful add or remove. The bulk
 * methods and clear go through add or remove one element at a time, so listeners hear of every
 * single change.
 */
package si.quasara.common.collection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Collection that notifies its {@link CollectionListener}s of every element added to or removed
 * from it through this wrapper.
 * 
 * @param <T>
 */
public class CollectionWithListener<T> extends DelegatingCollection<T> {

	private final List<CollectionListener<T>> listeners = new ArrayList<CollectionListener<T>>();

	public CollectionWithListener(Collection<T> sourceCollection) {
		super(sourceCollection);
	}

	public void addCollectionListener(CollectionListener<T> listener) {
		listeners.add(listener);
	}

	public void removeCollectionListener(CollectionListener<T> listener) {
		listeners.remove(listener);
	}

	@Override
	public boolean add(T o) {
		boolean added = super.add(o);
		if (added) {
			// Notification iterates over a copy, so a listener may add or remove listeners during
			// the callback.
			for (CollectionListener<T> listener : new ArrayList<CollectionListener<T>>(listeners)) {
				listener.elementAdded(o);
			}
		}
		return added;
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean remove(Object o) {
		boolean removed = super.remove(o);
		if (removed) {
			for (CollectionListener<T> listener : new ArrayList<CollectionListener<T>>(listeners)) {
				// The listener receives the argument that was passed in, not the element stored in
				// the collection.
				listener.elementRemoved((T) o);
			}
		}
		return removed;
	}

	@Override
	public boolean addAll(Collection<? extends T> c) {
		boolean changed = false;
		for (T o : c) {
			// Each element goes through add, so each one notifies; |= keeps adding after the first
			// change.
			changed |= add(o);
		}
		return changed;
	}

	@Override
	public boolean removeAll(Collection<?> c) {
		boolean changed = false;
		for (Object o : c) {
			changed |= remove(o);
		}
		return changed;
	}

	@Override
	public boolean retainAll(Collection<?> c) {
		boolean changed = false;
		// The loop iterates over a copy, because remove changes the source collection while the
		// loop runs.
		for (Object o : new ArrayList<T>(getSourceCollection())) {
			if (!c.contains(o)) {
				changed |= remove(o);
			}
		}
		return changed;
	}

	@Override
	public void clear() {
		// Retaining nothing removes every element one by one, so a remove is reported for each
		// element.
		retainAll(new ArrayList<T>());
	}
}
