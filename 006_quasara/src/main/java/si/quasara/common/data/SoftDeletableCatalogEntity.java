/*
 * Catalog entity base that keeps a persistent deleted flag, which defaults to false.
 */
package si.quasara.common.data;

import javax.persistence.Basic;
import javax.persistence.MappedSuperclass;

@MappedSuperclass
public abstract class SoftDeletableCatalogEntity extends CatalogEntity implements SoftDeletable {
    @Basic
    private boolean deleted;

    protected SoftDeletableCatalogEntity() {
    }

    /**
     * Passes an empty description to the three-argument constructor.
     */
    public SoftDeletableCatalogEntity(String code, String name) {
        this(code, name, "");
    }

    public SoftDeletableCatalogEntity(String code, String name, String description) {
        super(code, name, description);
    }

    public boolean isDeleted() {
        return deleted;
    }

    /**
     * Only changes the field; the change reaches the database when the entity is next saved or
     * flushed.
     */
    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }
}
