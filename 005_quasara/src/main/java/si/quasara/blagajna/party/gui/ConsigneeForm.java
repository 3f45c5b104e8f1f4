/*
 * Inventory form for the consignee role of a selected party: updateForm points the inventory
 * filter at that consignee's inventory, or at null when there is no party or no consignee role.
 */
package si.quasara.blagajna.party.gui;

import si.quasara.blagajna.inventory.gui.InventoryEntriesForm;
import si.quasara.blagajna.inventory.gui.ManagerInventoryEntriesFilterForm;
import si.quasara.blagajna.party.data.common.Consignee;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.common.i18n.I18n;

public class ConsigneeForm extends InventoryEntriesForm {

	public ConsigneeForm() {
		setTitle(I18n.i18n("ConsigneeForm.Title", "Consignee's inventory"));
	}

	public void updateForm(Party data) {
		Consignee selectedConsignee = (data == null) ? null : data.getConsigneeRole();
		// The filter must be a ManagerInventoryEntriesFilterForm, otherwise this cast throws
		// ClassCastException.
		ManagerInventoryEntriesFilterForm filterForm = (ManagerInventoryEntriesFilterForm) getFilter();
		filterForm.setInventory((selectedConsignee == null) ? null : selectedConsignee.getInventory());
	}
}
