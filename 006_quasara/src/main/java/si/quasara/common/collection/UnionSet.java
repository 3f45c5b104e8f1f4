/*
 * Joins two sets into one read-only view. contains and size ask both sets on each call, while the
 * iterator copies their union into a HashSet, so it walks a snapshot and its remove throws.
 */
package si.quasara.common.collection;

import java.util.AbstractSet;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Read-only view of the union of two sets. It follows later changes of both sets.
 */
public class UnionSet<E> extends AbstractSet<E> {

	private final Set<? extends E> first;
	private final Set<? extends E> second;

	public UnionSet(Set<? extends E> first, Set<? extends E> second) {
		this.first = first;
		this.second = second;
	}

	@Override
	public boolean contains(Object o) {
		return first.contains(o) || second.contains(o);
	}

	@Override
	public int size() {
		int size = first.size();
		// An element of second counts only when first lacks it, so shared elements are counted
		// once.
		for (E e : second) {
			if (!first.contains(e)) {
				size++;
			}
		}
		return size;
	}

	@Override
	public Iterator<E> iterator() {
		Set<E> union = new HashSet<E>(first);
		union.addAll(second);
		return Collections.unmodifiableSet(union).iterator();
	}
}
