package si.quasara.common.data;

/**
 * Implemented by objects that expose a numeric id.
 *
 */
public interface HasId {
    /**
     * The id of the entity.
     */
    long getId();
}
