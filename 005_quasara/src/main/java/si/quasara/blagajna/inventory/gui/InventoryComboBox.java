/*
 * Combo box of inventories that fills itself from the database on construction (only while the
 * application is running) and again whenever the organization units change. Each load opens and
 * closes its own session, replaces the model, and picks the selection: the only inventory when
 * there is just one, otherwise the current workstation's default inventory. An optional null entry
 * at index 0 can be switched on or off to allow "no inventory".
 */
package si.quasara.blagajna.inventory.gui;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.DefaultComboBoxModel;

import org.hibernate.Session;

import si.quasara.blagajna.common.Application;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.inventory.dao.InventoryDAO;
import si.quasara.blagajna.inventory.data.Inventory;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.common.gui.mgwidget.MgComboBox;
import si.quasara.common.gui.renderer.MgListCellRenderer;
import si.quasara.common.hibernate.HibernateUtils;

public class InventoryComboBox extends MgComboBox {

	public InventoryComboBox() {
		if (Application.isRunning()) {
			loadInventories(null);
		}
	}

	/**
	 * Inserts or removes a null entry at index 0; isNullOptionEnabled keeps repeated calls from
	 * adding it twice. A later load replaces the model and drops this entry.
	 */
	public void setNullOptionEnabled(boolean enabled) {
		boolean containsNullOption = isNullOptionEnabled();
		if (enabled) {
			if (!containsNullOption) {
				((DefaultComboBoxModel) getModel()).insertElementAt(null, 0);
			}
		} else {
			if (containsNullOption) {
				((DefaultComboBoxModel) getModel()).removeElement(null);
			}
		}
	}

	public boolean isNullOptionEnabled() {
		return (getItemCount() > 0 && getItemAt(0) == null);
	}

	public void setOrganizationUnit(Party organizationUnit) {
		// A null unit becomes an empty set, which loadInventories treats like no filter and so
		// lists every inventory.
		setOrganizationUnits(organizationUnit != null ? Collections.singleton(organizationUnit) : new HashSet<>());
	}

	public void setOrganizationUnits(Set<Party> organizationUnits) {
		loadInventories(organizationUnits);
	}

	private void loadInventories(Set<Party> organizationUnits) {
		Session session = HibernateUtils.createSession();
		try {
			setRenderer(MgListCellRenderer.createNameRenderer());

			List<Inventory> allInventories = InventoryDAO.getInstance(session).findAll();
			// A null or empty set lists all inventories; otherwise only those of the given units
			// are listed.
			List<Inventory> inventories = (organizationUnits != null && !organizationUnits.isEmpty()) ?
				InventoryDAO.getInstance(session).findByOrganizationUnits(organizationUnits) : allInventories;

			setModel(new DefaultComboBoxModel(inventories.toArray()));

			// With exactly one inventory in the database the box is hidden and that inventory is
			// selected, or nothing if the filter excluded it.
			if (allInventories.size() == 1) {
				setSelectedItem(inventories.isEmpty() ? null : inventories.get(0));
				setVisible(false);
			} else {
				setSelectedItem(Workstation.currentWorkstation().getDefaultInventory(session));
			}
		} finally {
			session.close();
		}
	}

	public Inventory getInventory() {
		return (Inventory) getSelectedItem();
	}

	public void setInventory(Inventory inventory) {
		setSelectedItem(inventory);
	}
}
