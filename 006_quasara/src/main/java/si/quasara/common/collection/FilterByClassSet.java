package si.quasara.common.collection;

import java.util.Set;

/**
 * Set that accepts only objects which class extends from specified class.
 * 
 */
public class FilterByClassSet<E> extends FilterSet<E> {

	/**
	 * Constructor.
	 * 
	 * @param set
	 *            wrapped set
	 * @param acceptedClass
	 *            class of accepted objects
	 */
	public FilterByClassSet(Set<? super E> set, final Class<E> acceptedClass) {
		super(set, new ObjectFilter() {
			@Override
			public boolean accept(Object object) {
				// Null always passes. Any other object must be acceptedClass or a subtype of it.
				return object == null || acceptedClass.isAssignableFrom(object.getClass());
			}
		});
	}

}
