package si.quasara.common.data;

import javax.persistence.Basic;
import javax.persistence.MappedSuperclass;

/**
 * Persisted soft-delete flag backing SoftDeletable for entities without a name; as a mapped
 * superclass field it becomes a column in each subclass's table.
 */
@MappedSuperclass
public abstract class SoftDeletableEntity extends Entity implements SoftDeletable {

    @Basic
    private boolean deleted;

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }
}
