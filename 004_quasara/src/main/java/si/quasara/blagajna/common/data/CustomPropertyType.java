/*
 * Defines one custom property as a catalog entry with a value kind, a multi flag, ordered options,
 * ordered child types and an optional Dimension. Properties point at it and use its kind to pick
 * their value column. Groups link it to targets, and getTargets derives the target kinds from
 * those groups. The find methods pick out properties whose type equals this instance.
 */
package si.quasara.blagajna.common.data;

import java.awt.Dimension;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.persistence.Basic;
import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.OneToMany;

import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.Columns;
import org.hibernate.annotations.IndexColumn;
import org.hibernate.annotations.Type;

import si.quasara.common.data.CatalogEntity;

@Entity
public class CustomPropertyType extends CatalogEntity {
    @Id @GeneratedValue(generator = "mggenerator") @Column(columnDefinition = "int4") private Long id;
    /**
     * Stored as the enum name and never null; setType enforces the same rule in Java.
     */
    @Basic(optional = false) @Enumerated(EnumType.STRING) private CustomPropertyTypeType type;
    /**
     * Deleting the type also deletes every property that refers to it.
     */
    @OneToMany(mappedBy = "type", cascade = { CascadeType.REMOVE }) private Set<CustomProperty> connectedProperties = new HashSet<CustomProperty>();
    @Basic public boolean isMulti;
    /**
     * Maps the same join table as CustomPropertyTypeGroup's type list, so it sees group membership
     * from this side.
     */
    @ManyToMany(fetch = FetchType.LAZY) @JoinTable(name = "custom_property_type_group_types") private Set<CustomPropertyTypeGroup> customPropertyTypeGroups = new HashSet<CustomPropertyTypeGroup>();
    /**
     * Options are ordered by option_index and point back through custom_property_type_id; an
     * option removed from the list is deleted.
     */
    @OneToMany(cascade = CascadeType.ALL) @IndexColumn(name = "option_index") @JoinColumn(name = "custom_property_type_id") @Cascade(value = org.hibernate.annotations.CascadeType.DELETE_ORPHAN) private List<CustomPropertyOption> options = new ArrayList<CustomPropertyOption>();
    /**
     * Child types point at their parent through parent_id, ordered by index; a child removed from
     * the list is deleted.
     */
    @OneToMany(fetch = FetchType.LAZY, cascade = CascadeType.ALL) @Cascade(value = org.hibernate.annotations.CascadeType.DELETE_ORPHAN) @JoinColumn(name = "parent_id") @IndexColumn(name = "index") private List<CustomPropertyType> childCustomPropertyTypes = new ArrayList<CustomPropertyType>();
    /**
     * DimensionUserType stores the Dimension as width and height columns, and both may be null.
     */
    @Type(type = "si.quasara.blagajna.common.data.DimensionUserType") @Columns(columns = { @Column(name = "width", nullable = true), @Column(name = "height", nullable = true) }) private Dimension dimension;

    protected CustomPropertyType() {
    }

    public CustomPropertyType(String code, String name, String description, CustomPropertyTypeType type, boolean multi) {
        super(code, name, description);

        // Using setType means that a null type fails right away in the constructor.
        setType(type);
        setMulti(multi);
    }

    public CustomPropertyTypeType getType() {
        return type;
    }

    public void setType(CustomPropertyTypeType type) {
        if (type == null) {
            throw new NullPointerException("type should not be null!");
        }

        this.type = type;
    }

    public boolean isMulti() {
        return isMulti;
    }

    public void setMulti(boolean multi) {
        isMulti = multi;
    }

    /**
     * Duplicates collapse, so two groups under USER targets give {USER}. Targets with a null kind
     * are skipped, while a group with no target throws NullPointerException. The result is
     * read-only.
     */
    public Set<CustomPropertyTargetType> getTargets() {
        Set<CustomPropertyTargetType> targets = new HashSet<CustomPropertyTargetType>();
        for (CustomPropertyTypeGroup customPropertyTypeGroup : customPropertyTypeGroups) {
            CustomPropertyTargetType targetType = customPropertyTypeGroup.getCustomPropertyTarget().getType();
            if (targetType != null)
        	targets.add(targetType);
        }

        return Collections.unmodifiableSet(targets);
    }

    public List<CustomPropertyOption> getOptions() {
        return options;
    }

    public List<CustomPropertyType> getChildCustomPropertyTypes() {
        return childCustomPropertyTypes;
    }

    public Dimension getDimension() {
        return dimension;
    }

    public void setDimension(Dimension dimension) {
        this.dimension = dimension;
    }

    /**
     * Returns the first property in iteration order whose type equals this one, or null. A
     * property with a null type throws NullPointerException.
     */
    public CustomProperty findCustomProperty(Collection<CustomProperty> customProperties) {
        for (CustomProperty customProperty : customProperties) {
            if (customProperty.getType().equals(this))
                return customProperty;
        }

        return null;
    }

    /**
     * Keeps every match in iteration order and returns an empty list, not null, when nothing
     * matches.
     */
    public List<CustomProperty> findCustomProperties(Collection<CustomProperty> customProperties) {
        List<CustomProperty> list = new ArrayList<CustomProperty>();
        for (CustomProperty customProperty : customProperties) {
            if (customProperty.getType().equals(this)) {
                list.add(customProperty);
            }
        }

        return list;
    }

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}
}
