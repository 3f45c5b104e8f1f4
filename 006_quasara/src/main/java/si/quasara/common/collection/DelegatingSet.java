package si.quasara.common.collection;

import java.util.Collection;
import java.util.Set;

/**
 * Set which is just a wrapper around original collection.
 * 
 * @see SetWithListener
 * 
 * @param <T>
 */
public class DelegatingSet<T> extends DelegatingCollection<T> implements Set<T> {

	/**
	 * Constructor.
	 * 
	 * @param sourceCollection
	 *            original collection
	 */
	public DelegatingSet(Collection<T> sourceCollection) {
		// Any Collection is accepted. Set behaviour holds only if the source is itself a Set.
		super(sourceCollection);
	}

}
