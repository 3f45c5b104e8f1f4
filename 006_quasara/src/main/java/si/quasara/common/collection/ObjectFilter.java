package si.quasara.common.collection;

/**
 * Classes implementing {@link ObjectFilter} can be used to filter objects added to a collection.
 * 
 * @see FilterSet
 * 
 */
public interface ObjectFilter {
    /**
     * Checks if object can be added to the collection.
     * 
     * @param object
     *            object to check
     * @return <code>true</code> if object is accepted, <code>false</code> otherwise
     */
    boolean accept(Object object);
}
