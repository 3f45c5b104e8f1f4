package si.quasara.common.data;

/**
 * This marks the entity to be only marked as deleted in the database,
 * without physical removal.
 *
 */
public interface SoftDeletable {
    /**
     * Only flags the row; it stays in the database.
     */
    void setDeleted(boolean deleted);

    boolean isDeleted();
}
