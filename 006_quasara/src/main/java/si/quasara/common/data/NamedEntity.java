package si.quasara.common.data;

import java.util.Comparator;

import javax.persistence.Column;
import javax.persistence.MappedSuperclass;

import org.hibernate.Session;

import si.quasara.common.BusinessException;
import si.quasara.common.hibernate.ValidationUtils;
import si.quasara.common.i18n.I18n;
import si.quasara.common.i18n.I18nName;

/**
 * A subclass of entity with a name.
 * If the name is mandatory, it can not be an empty string. If it is ... kapow.
 *
 */
@MappedSuperclass
public abstract class NamedEntity extends Entity implements HasName {
    /**
     * Defaults to empty, so a no-arg instance passes no check until save.
     */
    @Column(nullable = false)
    @I18nName("Name")
	private String name = "";

    /**
     * null name will always throw a NPE on assignment
     */
    private transient boolean isNameMandatory = true;

    public NamedEntity() {
	}

    /**
     * null name will always throw an NPE on assignment
     * @param isNameMandatory - should the empty string be disallowed?
     */
    public NamedEntity(boolean isNameMandatory) {
        this.isNameMandatory = isNameMandatory;
    }

	public NamedEntity(String name) {
		this(name, true);
	}
    /**
     * null name will always throw an NPE on assignment
     */
    public NamedEntity(String name, boolean isNameMandatory) {
        // Set before setName so the check uses the requested flag.
        this.isNameMandatory = isNameMandatory;
        setName(name);
    }

	public String getName() {
		return name;
	}

	public void setName(String name) {
        ValidationUtils.checkFieldLength(this, "name", name,
                I18n.i18n("NamedEntity.NameTooLong", "Name should be shorter than {0} characters."));
        checkName(name);
		this.name = name;
	}

    protected void checkName(String name) {
        if (name == null)
            throw new NullPointerException("Name should not be null!");
        if (isNameMandatory && name.length() == 0)
            throw new BusinessException(getNameIsEmptyErrorMessage(), getClass(), "name");
    }

    protected String getNameIsEmptyErrorMessage() {
        return I18n.i18n("NamedEntity.Name.Invalid", "Name should not be empty!");
    }

    public String toString() {
        return super.toString() + " name=" + getName();
    }

    @Override
    public void save(Session session) {
        // Re-checked because the field can hold a value that never passed setName, such as the
        // default empty name.
        checkName(name);
        super.save(session);
    }

    /**
     * Sorts entities by name and then by id (if names are equal).
     *
     */
    public static class NameComparator implements Comparator<NamedEntity> {
        public int compare(NamedEntity o1, NamedEntity o2) {
            if (o1 == null) {
                if (o2 == null)
                    return 0;
                else
                    return -1;
            }
            else if (o2 == null) {
                return 1;
            }

            // Nulls sort first. Names are compared case-sensitively by character code. On equal
            // names a null id throws.
            int compare = o1.getName().compareTo(o2.getName());
            if (compare != 0) {
                return compare;
            }

            return o1.getId().compareTo(o2.getId());
        }
    }
}
