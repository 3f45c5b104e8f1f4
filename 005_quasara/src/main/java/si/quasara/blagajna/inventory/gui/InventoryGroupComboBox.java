/*
 * Combo box of InventoryGroup entities, read once in the constructor through a Hibernate session
 * used only for that query.
 */
package si.quasara.blagajna.inventory.gui;

import java.util.List;

import org.hibernate.Session;

import si.quasara.blagajna.inventory.data.InventoryGroup;
import si.quasara.common.gui.mgwidget.MgComboBox;
import si.quasara.common.gui.renderer.MgListCellRenderer;
import si.quasara.common.hibernate.HibernateUtils;

/**
 * Choice of an inventory group, sorted by name, with an empty choice first.
 */
public class InventoryGroupComboBox extends MgComboBox {

	public InventoryGroupComboBox() {
		// Added before the query so null stays at index 0 and can be chosen as "no group".
		addItem(null);
		Session session = HibernateUtils.createSession();
		try {
			List<InventoryGroup> groups = session.createQuery("SELECT g FROM InventoryGroup g ORDER BY g.name").list();
			addItems(groups);
		} finally {
			// Closed in finally, so the session is released even if the query throws.
			session.close();
		}
		setRenderer(MgListCellRenderer.createNameRenderer());
	}
}
