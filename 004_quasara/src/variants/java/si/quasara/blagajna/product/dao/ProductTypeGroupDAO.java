/*
 * Lists product type groups as a flattened tree. findAll starts from each root group and
 * recursively appends its children depth-first, setting each group's level on the way, so every
 * group comes right after its parent or after its older siblings' subtrees.
 */
package si.quasara.blagajna.product.dao;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.Session;

import si.quasara.blagajna.product.data.ProductTypeGroup;
import si.quasara.common.dao.NamedEntityDAO;

public class ProductTypeGroupDAO extends NamedEntityDAO<ProductTypeGroup, Long> {

	private ProductTypeGroupDAO(final Session session) {
		super(ProductTypeGroup.class, session);
	}


	public static ProductTypeGroupDAO getInstance(final Session session) {
		return new ProductTypeGroupDAO(session);
	}


	@Override
	public List<ProductTypeGroup> findAll() {
		final List<ProductTypeGroup> list = new ArrayList<ProductTypeGroup>();
		for (final ProductTypeGroup group : super.findAll()){
			// Only roots start a walk, and groups with a parent are added through the recursion.
			if (group.getParentProductTypeGroup() == null)
				addGroupAndDescendantsToList(list, group, 0);
		}
		return list;
	}


	private void addGroupAndDescendantsToList(final List<ProductTypeGroup> list, final ProductTypeGroup group, final int level) {
		// Roots get level 0, and a grandchild gets level 2.
		group.setLevel(level);
		list.add(group);
		for (final ProductTypeGroup child : group.getChildren())
			addGroupAndDescendantsToList(list, child, level + 1);

	}

}
