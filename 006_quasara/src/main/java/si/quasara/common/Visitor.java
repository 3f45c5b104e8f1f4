package si.quasara.common;

/**
 * Callback applied to each object reached during a traversal.
 */
public interface Visitor<T> {

    /**
     * @return true if visitor should continue traversal
     */
    boolean visit(T object);
}
