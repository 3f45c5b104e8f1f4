/*
 * Table of all inventories with an edit form, plus guarded delete and, for hardcoded users only, a
 * merge of two selected inventories. Rows are loaded once in the constructor from InventoryDAO on
 * the list session. Deleting is refused with an error dialog while any workstation uses the
 * inventory as its default or the inventory still has events; otherwise the base class deletes it.
 * The merge asks which of two selected inventories to keep, has the other call replaceWith on the
 * kept one, and then deletes the other from the table.
 */
package si.quasara.blagajna.inventory.gui;

import java.awt.event.ActionEvent;
import java.util.Arrays;
import java.util.List;

import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.ActionGroup;
import si.quasara.blagajna.common.gui.JSuperTable;
import si.quasara.blagajna.common.gui.JTableAndEditForm;
import si.quasara.blagajna.common.gui.PropertyPathTableColumnProvider;
import si.quasara.blagajna.common.gui.TableColumnProvider;
import si.quasara.blagajna.common.gui.action.SuperTableAction;
import si.quasara.blagajna.common.workstation.dao.WorkstationDAO;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.inventory.dao.InventoryDAO;
import si.quasara.blagajna.inventory.data.Inventory;
import si.quasara.blagajna.inventory.data.InventoryType;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.util.ObjectUtils;

public class InventoriesForm extends JTableAndEditForm<InventoryForm, Inventory> {

	public InventoriesForm() {
		super(I18n.i18n("InventoriesForm.Title", "Inventories"), new JSuperTable(getTableColumnProviders()), true, false, true, true);
		// The list session loads the rows here and is reused in handleDelete for the workstation
		// and event checks.
		updateTable(InventoryDAO.getInstance(getListSession()).findAll());
		// The merge action is only added to the table for a hardcoded user.
		if (User.currentUser().isHardcoded()) {
			getSuperTable().addRowAction(new MergeInventoriesAction());
		}
	}

	@Override
	protected void handleDelete(boolean isHardDelete) {
		Inventory data = getSelectedData();
		Session session = getListSession();

		if (data.getInventoryType() == InventoryType.AT_CONSIGNEE) {
		}
		// Every workstation is checked; the first one whose default inventory equals the selected
		// inventory shows an error naming it and stops the delete.
		for (Workstation workstation : WorkstationDAO.getInstance(session).findAll()) {
			if (!ObjectUtils.isDifferent(workstation.getDefaultInventory(), data)) {
				MgOptionPane.showMessageDialog(this, I18n.i18n("InventoriesForm.InventoryOnWorkstationMessage",
					"This inventory can't be deleted because it's set as default inventory for workstation {0}!", new Object[]{workstation.getName()}),
					I18n.i18n("InventoriesForm.InventoryCantDeleteTitle"), MgOptionPane.MessageType.ERROR_MESSAGE);
				return;
			}
		}
		// Checked only after the workstation test, so an inventory that fails both reports only
		// the workstation message.
		if (data.hasEvents(session)) {
			MgOptionPane.showMessageDialog(this,
				I18n.i18n("InventoriesForm.InventoryNotEmptyMessage", "This inventory can't be deleted because there are still inventory events in it!"),
				I18n.i18n("InventoriesForm.InventoryCantDeleteTitle", "Inventory can't be deleted"), MgOptionPane.MessageType.ERROR_MESSAGE);
			return;
		}
		super.handleDelete(isHardDelete);
	}

	@Override
	protected InventoryForm createEditForm() {
		return new InventoryForm();
	}

	/**
	 * Four column slots; the group column is built only when inventory value is calculated per
	 * organization unit, and otherwise its slot holds null.
	 */
	private static List<? extends TableColumnProvider> getTableColumnProviders() {
		return Arrays.asList(
			new PropertyPathTableColumnProvider(I18n.i18n("Inventory.NameColumn", "Name"), String.class,
				"name"),
			new PropertyPathTableColumnProvider(I18n.i18n("Inventory.InventoryTypeColumn", "Type"), InventoryType.class,
				"inventoryType"),
			GlobalSettings.getInstance().isInventoryValueCalculatedPerOrganizationUnit() ?
				new PropertyPathTableColumnProvider(I18n.i18n("Inventory.InventoryGroupColumn", "Group"), String.class,
					"group.name") : null,
			new PropertyPathTableColumnProvider(I18n.i18n("Inventory.OrganizationUnitColumn", "Organization Unit"), String.class,
														 "organizationUnit.name")
		);
	}

	/**
	 * Enabled only when exactly two rows are selected, so the selected list below always has two
	 * entries.
	 */
	private class MergeInventoriesAction extends SuperTableAction {
		public MergeInventoriesAction() {
			super(ActionGroup.EDIT, I18n.actionI18n("InventoriesForm.MergeInventoriesAction", "Zdru\u017ei"), false, false, false, true, true);
		}

		@Override
		public void performAction(ActionEvent e) {
			List<Inventory> selectedInventories = (List<Inventory>) getSuperTable().getSelectedObjects();

			Inventory inventory = MgOptionPane.showComboBoxDialog( InventoriesForm.this,
				"Eno skladišče bo izbrisano, drugo pa bo ostalo. Izberi skladišče, ki naj ostane:", "Združitev skladišč", selectedInventories, selectedInventories.get(0));

			if (inventory != null) {
				// Removing the kept inventory leaves only the other one at index 0; for selection
				// [A, B] with B kept, A is merged into B and then removed from the table.
				selectedInventories.remove(inventory);
				Inventory otherInventory = selectedInventories.get(0);
				otherInventory.replaceWith(inventory);
				getSuperTable().deleteObject(otherInventory);
			}

		}

		@Override
		protected boolean shouldBeEnabled(JSuperTable table) {
			return table.getTable().getSelectedRowCount() == 2;
		}
	}
}
