package si.quasara.common.collection;

import java.util.Set;

/**
 * Set which notifies listeners for element add/delete. For details @see {@link CollectionWithListener}
 * 
 * @param <T>
 */
public class SetWithListener<T> extends CollectionWithListener<T> implements Set<T> {

	/**
	 * Constructor.
	 * 
	 * @param set
	 */
	public SetWithListener(Set<T> set) {
		super(set);
	}

	/**
	 * Returns set.
	 * 
	 * @return set
	 */
	protected Set<T> getSourceSet() {
		// The cast holds because the only constructor takes a Set.
		return (Set<T>) getSourceCollection();
	}
}
