package si.quasara.common.data;

import javax.persistence.Basic;
import javax.persistence.MappedSuperclass;

import si.quasara.common.i18n.I18nName;

/**
 * A named entity with a description. Like in DescribedEntity, the description is never null: the
 * constructors map null to "" and the setter rejects null.
 */
@MappedSuperclass
public abstract class NamedAndDescribedEntity extends NamedEntity {

    @Basic(optional = false)
    @I18nName("Description")
    private String description = "";

    protected NamedAndDescribedEntity() {
    }

    protected NamedAndDescribedEntity(String name, String description) {
        super(name);
        setDescription(description == null ? "" : description);
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        if (description == null) {
            throw new NullPointerException("Description should not be null!");
        }
        this.description = description;
    }
}
