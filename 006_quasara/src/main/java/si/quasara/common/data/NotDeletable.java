package si.quasara.common.data;

/**
 * Marker for entities that should not be deleted.
 *
 */
public interface NotDeletable {
}
