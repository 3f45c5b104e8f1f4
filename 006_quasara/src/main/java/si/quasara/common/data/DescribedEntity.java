/*
 * Mapped superclass that adds a required description column, kept non-null by its constructors and
 * setter. The default constructor sets it empty, the other constructor maps null to empty, and the
 * setter rejects null with NullPointerException.
 */
package si.quasara.common.data;

import javax.persistence.Basic;
import javax.persistence.MappedSuperclass;

import si.quasara.common.i18n.I18nName;

@MappedSuperclass
public abstract class DescribedEntity extends Entity {

    @Basic(optional = false)
    @I18nName("Description")
    private String description;

    protected DescribedEntity() {
        this.description = "";
    }

    protected DescribedEntity(String description) {
        setDescription(description == null ? "" : description);
    }

    public String getDescription() {
        return this.description;
    }

    public void setDescription(String description) {
        if (description == null) {
            throw new NullPointerException("Description should not be null!");
        }
        this.description = description;
    }
}
