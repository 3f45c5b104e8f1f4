/*
 * Loads product type groups as a flat list in tree order: each root group comes first, followed
 * depth-first by its descendants, and each group's level is set to its depth. getAll opens its own
 * session and closes it once the list is built.
 */
package si.quasara.blagajna.product.dao;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.Session;

import si.quasara.blagajna.product.data.ProductTypeGroup;
import si.quasara.common.dao.NamedEntityDAO;
import si.quasara.common.hibernate.HibernateUtils;

public class ProductTypeGroupDAO extends NamedEntityDAO<ProductTypeGroup, Long> {

	private ProductTypeGroupDAO(Session session) {
		super(ProductTypeGroup.class, session);
	}

	public static ProductTypeGroupDAO getInstance(Session session) {
		return new ProductTypeGroupDAO(session);
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<ProductTypeGroup> findAll() {
		List<ProductTypeGroup> list = new ArrayList<>();
		for (ProductTypeGroup group : super.findAll()) {
			// Groups that have a parent are added through their parent's children, not here. Root
			// A with child B and grandchild C gives [A(0), B(1), C(2)].
			if (group.getParentProductTypeGroup() == null) {
				addGroupAndDescendantsToList(list, group, 0);
			}
		}
		return list;
	}

	private void addGroupAndDescendantsToList(List<ProductTypeGroup> list, ProductTypeGroup group, int level) {
		group.setLevel(level);
		list.add(group);
		for (ProductTypeGroup child : group.getChildren()) {
			addGroupAndDescendantsToList(list, child, level + 1);
		}
	}

	public static List<ProductTypeGroup> getAll() {
		Session session = HibernateUtils.createSession();
		try {
			return ProductTypeGroupDAO.getInstance(session).findAll();
		} finally {
			// Closed in finally, so the session is released even if the query fails. The children
			// were already read during the traversal, before the close.
			session.close();
		}
	}
}
