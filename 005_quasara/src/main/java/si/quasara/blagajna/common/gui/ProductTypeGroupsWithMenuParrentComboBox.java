/*
 * Multi-select combo box listing the product type groups whose parent group is named 'Menu', shown
 * by name. The options load once in the constructor and only while the application is running;
 * otherwise the default model stays. The query's session is closed before the model and renderer
 * are set.
 */
package si.quasara.blagajna.common.gui;

import java.util.List;

import javax.swing.DefaultComboBoxModel;

import org.hibernate.Query;
import org.hibernate.Session;

import si.quasara.blagajna.common.Application;
import si.quasara.blagajna.product.data.ProductTypeGroup;
import si.quasara.common.gui.MultiComboBox;
import si.quasara.common.hibernate.HibernateUtils;

public class ProductTypeGroupsWithMenuParrentComboBox extends MultiComboBox {
	public ProductTypeGroupsWithMenuParrentComboBox() {
		if (Application.isRunning())
			initializeOptions();
	}

	private void initializeOptions() {
		setAllItemsOptionEnabled(false);
		Session session = HibernateUtils.createSession();
		List<ProductTypeGroup> list;
		try {
			list = getMenuProductTypeGroupsChildren(session);
		} finally {
			session.close();
		}
		setModel(new DefaultComboBoxModel<>(list.toArray()));
		setTextRenderer(new DefaultTextRenderer() {
			@Override
			protected String getText(Object obj) {
				return ((ProductTypeGroup) obj).getName();
			}
		});
	}

	private List<ProductTypeGroup> getMenuProductTypeGroupsChildren(Session session) {
		// Matches on the parent's name, so groups under any parent named 'Menu' are listed, in the
		// order the database returns them.
		Query query = session.createQuery("SELECT ptg FROM ProductTypeGroup ptg WHERE ptg.parentProductTypeGroup.name = 'Menu'");
		return query.list();
	}
}
