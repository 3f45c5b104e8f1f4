package si.quasara.common.collection;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.WeakHashMap;

/**
 * Set that holds its elements weakly: an element that is no longer used elsewhere drops out of
 * the set once it is garbage collected. Not synchronized.
 */
public class WeakHashSet<E> extends AbstractSet<E> {

	private final WeakHashMap<E, Boolean> map = new WeakHashMap<E, Boolean>();

	@Override
	public boolean add(E e) {
		return map.put(e, Boolean.TRUE) == null;
	}

	@Override
	public boolean remove(Object o) {
		return map.remove(o) != null;
	}

	@Override
	public boolean contains(Object o) {
		return map.containsKey(o);
	}

	@Override
	public void clear() {
		map.clear();
	}

	@Override
	public int size() {
		return map.size();
	}

	@Override
	public Iterator<E> iterator() {
		return map.keySet().iterator();
	}
}
