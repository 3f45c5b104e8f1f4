/*
 * An ordered bundle of property types under one target. The target's group list and this group's
 * target reference form a two-sided link that is set through BiDirAssocUtils. The order of types
 * in this group is part of the order that CustomPropertyTarget.getCustomPropertyTypes returns.
 */
package si.quasara.blagajna.common.data;

import java.util.ArrayList;
import java.util.List;

import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinTable;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;

import org.hibernate.annotations.IndexColumn;

import si.quasara.common.data.BiDirAssocUtils;

@Entity
public class CustomPropertyTypeGroup extends si.quasara.common.data.Entity {
    @Id @GeneratedValue(generator = "mggenerator") private Long id;
    @ManyToOne(fetch = FetchType.LAZY) private CustomPropertyTarget customPropertyTarget;
    /**
     * The position of each type is stored in the "index" column of the join table that
     * CustomPropertyType.customPropertyTypeGroups also maps.
     */
    @ManyToMany(fetch = FetchType.LAZY) @JoinTable(name = "custom_property_type_group_types") @IndexColumn(name = "index") private List<CustomPropertyType> customPropertyTypes = new ArrayList<CustomPropertyType>();

    public List<CustomPropertyType> getCustomPropertyTypes() {
        return customPropertyTypes;
    }

    public CustomPropertyTarget getCustomPropertyTarget() {
        return customPropertyTarget;
    }

    public void setCustomPropertyTarget(CustomPropertyTarget customPropertyTarget) {
        // The field is not assigned here; the target, this group and the field names on both sides
        // are passed to BiDirAssocUtils.addOrRemoveOneToMany.
        BiDirAssocUtils.addOrRemoveOneToMany(customPropertyTarget, this, "customPropertyTypeGroups", "customPropertyTarget");
    }

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}
}
