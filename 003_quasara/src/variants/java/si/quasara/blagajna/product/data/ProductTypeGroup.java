/*
 * Persists a catalog group that can sit under a parent group, forming a tree whose children are
 * kept in a set sorted by name, then guid. Setting a parent walks up the proposed parent's
 * ancestors and refuses the change if this group is among them. Descendants are gathered
 * depth-first. A display level is kept as a client property, and the group serves as an
 * export-setting key built from its id.
 */
package si.quasara.blagajna.product.data;

import java.util.ArrayList;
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
import si.quasara.blagajna.common.util.export.ExportSettingKey;
import si.quasara.common.ValidationException;
import si.quasara.common.data.CatalogEntity;
import si.quasara.common.util.StringUtils;

@Entity
public class ProductTypeGroup extends CatalogEntity implements Comparable<ProductTypeGroup>, ExportSettingKey {

	@Id
	@GeneratedValue(generator = "mggenerator")
	@Column(columnDefinition = "int4")
	private Long id;

	@ManyToOne(fetch = FetchType.LAZY, optional = true)
	private ProductTypeGroup parentProductTypeGroup;

	/**
	 * Inverse side of the parent link: the child's parentProductTypeGroup field holds the
	 * relation, and cascade ALL passes entity operations on to the children.
	 */
	@OneToMany(cascade = CascadeType.ALL, mappedBy = "parentProductTypeGroup")
	@Sort(type = SortType.NATURAL)
	private SortedSet<ProductTypeGroup> children = new TreeSet<ProductTypeGroup>();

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

	private void checkForCycle(ProductTypeGroup parentProductTypeGroup) {
		if (parentProductTypeGroup != null) {
			// Example: with A under B, calling B.setParentProductTypeGroup(A) checks A, then A's
			// parent B, which equals this, so it throws.
			if (parentProductTypeGroup.equals(this)) {
				throw new ValidationException(
					I18n.i18n(
							"ProductTypeGroup.ParentProductTypeGroupIsDescendantOfThisGroup",
							"The selected parent product type group is either equal to this group"
									+ " or is a descendant of it!"));
			} else {
				checkForCycle(parentProductTypeGroup.getParentProductTypeGroup());
			}
		}
	}

	public Set<ProductTypeGroup> getChildren() {
		return children;
	}

	@Override
	public int compareTo(ProductTypeGroup o) {
		// A tie in name falls back to guid, so two groups with the same name stay distinct in the
		// children TreeSet.
		int compare = StringUtils.compare(getName(), o.getName());
		if (compare != 0) {
			return compare;
		} else {
			return getGuid().compareTo(o.getGuid());
		}
	}

	public List<ProductTypeGroup> getDescendants() {
		List<ProductTypeGroup> list = new ArrayList<ProductTypeGroup>();
		addDescendants(list);
		return list;
	}

	public void addDescendants(List<ProductTypeGroup> list) {
		for (ProductTypeGroup child : getChildren()) {
			// Pre-order: each child comes before its own descendants in the list, following each
			// level's sorted order.
			list.add(child);
			child.addDescendants(list);
		}
	}

	public int getLevel() {
		// The level is 0 when it has never been set.
		return getClientProperty("level") == null ? 0 : (Integer) getClientProperty("level");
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
		// The key is built from the id, so a group with no id yet yields a key ending in "null".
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
