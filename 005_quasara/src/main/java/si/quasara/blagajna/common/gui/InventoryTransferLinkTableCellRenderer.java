/*
 * Hyperlink cell renderer that, on click, resolves the row's inventory transfer and opens it in an
 * inventory transfer edit form inside the main window. Subclasses only decide how a row maps to a
 * transfer.
 */
package si.quasara.blagajna.common.gui;

import org.hibernate.Session;

import si.quasara.blagajna.common.Application;
import si.quasara.blagajna.inventory.data.InventoryTransfer;
import si.quasara.blagajna.inventory.gui.InventoryTransferForm;
import si.quasara.blagajna.inventory.gui.InventoryTransfersForm;
import si.quasara.common.gui.HyperlinkTableCellRenderer;
import si.quasara.common.hibernate.HibernateUtils;

public abstract class InventoryTransferLinkTableCellRenderer<ROWDATA> extends HyperlinkTableCellRenderer<ROWDATA> {

	@Override
	public void actionPerformed(JSuperTable superTable, ROWDATA value, int row, int col, Object valueAt) {
		// The session lives only for this click and is closed in the finally block even if the
		// lookup or form creation throws.
		Session session = HibernateUtils.createSession();
		try {
			InventoryTransfer inventoryTransfer = getInventoryTransfer(value, session);
			// When the row has no transfer, the click does nothing.
			if (inventoryTransfer != null) {
				InventoryTransfersForm.InventoryTransferSummary inventoryTransferSummary = new InventoryTransfersForm.InventoryTransferSummary(inventoryTransfer);
				AbstractStandaloneEditForm<InventoryTransferForm,InventoryTransfersForm.InventoryTransferSummary> standaloneEditForm = new AbstractStandaloneEditForm<InventoryTransferForm, InventoryTransfersForm.InventoryTransferSummary>(inventoryTransferSummary, true) {

					@Override
					protected InventoryTransferForm createForm() {
						return new InventoryTransferForm();
					}
				};
				Application.getMainWindow().openInternalFrame(standaloneEditForm);
			}
		} finally {
			session.close();
		}
	}

	protected abstract InventoryTransfer getInventoryTransfer(ROWDATA rowData, Session s);
}
