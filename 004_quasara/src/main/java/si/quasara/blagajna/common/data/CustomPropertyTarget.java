/*
 * Describes one kind of owner that custom properties can be attached to, together with an ordered
 * list of property type groups. Flattening the groups gives the property types available to this
 * target, and the lookup by code scans that flattened list.
 */
package si.quasara.blagajna.common.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;

import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.IndexColumn;

import si.quasara.common.data.NamedEntity;

@Entity
public class CustomPropertyTarget extends NamedEntity {
    @Id @GeneratedValue(generator = "mggenerator") private Long id;
    @Enumerated(EnumType.STRING) @Column(length = 30) private CustomPropertyTargetType type;
    /**
     * Groups are kept in list order through the "index" column, and a group dropped from the list
     * is deleted.
     */
    @OneToMany(cascade = CascadeType.ALL) @Cascade(value = org.hibernate.annotations.CascadeType.DELETE_ORPHAN) @JoinColumn(name = "custom_property_target_id") @IndexColumn(name = "index") private List<CustomPropertyTypeGroup> groups = new ArrayList<CustomPropertyTypeGroup>();

    public CustomPropertyTarget() {
        super(false);
    }

    public CustomPropertyTargetType getType() {
        return type;
    }

    public void setType(CustomPropertyTargetType type) {
        this.type = type;
    }

    public List<CustomPropertyTypeGroup> getGroups() {
        // Goes through the base class helper with the field name and back-reference name, whereas
        // getCustomPropertyTypes iterates the raw field.
        return getOneToManyBiDirAwareList(groups, "groups", "customPropertyTarget");
    }

    /**
     * Types come in group order, then in each group's own order. A type placed in two groups
     * appears twice. The result is a read-only snapshot.
     */
    public List<CustomPropertyType> getCustomPropertyTypes() {
        List<CustomPropertyType> types = new ArrayList<CustomPropertyType>();
        for (CustomPropertyTypeGroup group : groups)
            types.addAll(group.getCustomPropertyTypes());
        
        return Collections.unmodifiableList(types);
    }

    /**
     * The first match wins, and null means no match. A null code throws NullPointerException
     * because equals is called on it.
     */
    public CustomPropertyType getCustomPropertyType(String customPropertyTypeCode) {
        for (CustomPropertyType type : getCustomPropertyTypes()) {
            if (customPropertyTypeCode.equals(type.getCode()))
                return type;
        }
        
        return null;
    }

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}
}
