package si.quasara.common.collection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;

/**
 * List that keeps the order of insertion and, like a set, holds each element only once: adding
 * an element that is already there changes nothing.
 */
public class SetList<E> extends ArrayList<E> implements Set<E> {

	public SetList() {
	}

	public SetList(Collection<? extends E> c) {
		addAll(c);
	}

	@Override
	public boolean add(E e) {
		return !contains(e) && super.add(e);
	}

	@Override
	public void add(int index, E e) {
		if (!contains(e)) {
			super.add(index, e);
		}
	}

	@Override
	public boolean addAll(Collection<? extends E> c) {
		boolean changed = false;
		for (E e : c) {
			changed |= add(e);
		}
		return changed;
	}

	@Override
	public boolean addAll(int index, Collection<? extends E> c) {
		int position = index;
		for (E e : c) {
			if (!contains(e)) {
				super.add(position++, e);
			}
		}
		return position > index;
	}
}
