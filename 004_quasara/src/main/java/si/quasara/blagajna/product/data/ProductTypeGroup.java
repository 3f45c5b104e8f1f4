/*
 * Models product type groups as a tree stored through a parent link, with each group's children
 * kept in a set sorted by name and then by guid. Setting a parent first walks up the proposed
 * parent's ancestors and refuses any chain that reaches this group. Descendants are gathered
 * depth-first, and a display level is held as a client property rather than as a column. The group
 * also serves as an export setting key.
 */
package si.quasara.blagajna.product.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;

import org.hibernate.annotations.Sort;
import org.hibernate.annotations.SortType;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.CustomPropertyTarget;
import si.quasara.blagajna.common.data.CustomPropertyType;
import si.quasara.blagajna.common.util.export.ExportSettingKey;
import si.quasara.common.ValidationException;
import si.quasara.common.data.CatalogEntity;
import si.quasara.common.util.StringUtils;

@Entity
public class ProductTypeGroup extends CatalogEntity implements Comparable<ProductTypeGroup>, ExportSettingKey {

	@Id
	@GeneratedValue(generator="mggenerator")
	@Column(columnDefinition = "int4")
	private Long id;
	@ManyToOne(fetch = FetchType.LAZY, optional = true)
	private ProductTypeGroup parentProductTypeGroup;
	/**
	 * The parent link on each child owns this relation (mappedBy), and all operations cascade to
	 * the children.
	 */
	@OneToMany(cascade = CascadeType.ALL, mappedBy = "parentProductTypeGroup")
	@Sort(type = SortType.NATURAL)
	private SortedSet<ProductTypeGroup> children = new TreeSet<>();
	@ManyToOne(fetch = FetchType.LAZY)
	private CustomPropertyTarget customPropertyTarget;

	public ProductTypeGroup() {
	}

	public ProductTypeGroup(String code, String name, String description) {
		super(code, name, description);
	}

	public ProductTypeGroup getParentProductTypeGroup() {
		return parentProductTypeGroup;
	}

	public void setParentProductTypeGroup(ProductTypeGroup parentProductTypeGroup) {
		checkForCycle(parentProductTypeGroup);
		this.parentProductTypeGroup = parentProductTypeGroup;
	}

	/**
	 * Recurses from the proposed parent toward the root. For example, if A is B's parent and A's
	 * parent is set to B, the check sees B, then A, and throws. A null parent ends the walk and is
	 * allowed.
	 */
	private void checkForCycle(ProductTypeGroup parentProductTypeGroup) {
		if (parentProductTypeGroup != null) {
			if (parentProductTypeGroup.equals(this)) {
				throw new ValidationException(I18n.i18n("ProductTypeGroup.ParentProductTypeGroupIsDescendantOfThisGroup", "The selected parent product type group is either equal to this group or is a descendant of it!"));
			}
			checkForCycle(parentProductTypeGroup.getParentProductTypeGroup());
		}
	}

	public Set<ProductTypeGroup> getChildren() {
		return children;
	}

	public CustomPropertyTarget getCustomPropertyTarget() {
		return customPropertyTarget;
	}

	public void setCustomPropertyTarget(CustomPropertyTarget customPropertyTarget) {
		this.customPropertyTarget = customPropertyTarget;
	}

	/**
	 * Returns a new copy of the target's types, or an empty set when no target is assigned.
	 */
	public Set<CustomPropertyType> getCustomPropertyTypes() {
		return getCustomPropertyTarget() == null
				? Collections.emptySet()
				: new HashSet<>(getCustomPropertyTarget().getCustomPropertyTypes());
	}

	@Override
	public int compareTo(ProductTypeGroup o) {
		int compare = StringUtils.compare(getName(), o.getName());
		if (compare != 0) {
			return compare;
		}

		// Equal names fall back to the guid, so distinct groups that share a name are not dropped
		// as duplicates by the sorted children set.
		return getGuid().compareTo(o.getGuid());
	}

	public List<ProductTypeGroup> getDescendants() {
		List<ProductTypeGroup> list = new ArrayList<>();
		addDescendants(list);
		return list;
	}

	/**
	 * Appends each child before its own subtree, with siblings in their sorted order; a root with
	 * children X (which has child Y) and Z yields X, Y, Z.
	 */
	public void addDescendants(List<ProductTypeGroup> list) {
		for (ProductTypeGroup child : getChildren()) {
			list.add(child);
			child.addDescendants(list);
		}
	}

	public int getLevel() {
		// An unset level reads as 0.
		return getClientProperty("level") == null ? 0 : (Integer)getClientProperty("level");
	}

	public void setLevel(int level) {
		putClientProperty("level", level);
	}

	@Override
	public String getExportLabel() {
		return getName();
	}

	@Override
	public String getKey() {
		// For a group with id 7 the key is ProductTypeGroupID_7.
		return "ProductTypeGroupID_" + getId();
	}

	@Override
	public Class getValueClazz() {
		return String.class;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}
}
