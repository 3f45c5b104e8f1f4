/*
 * Specialises the issued dispatch documents form to list only uninvoiced, not-cancelled documents,
 * with the filter's date interval set to null. It also adds a numeric keypad along the bottom and
 * a Select all table action.
 */
package si.quasara.blagajna.order.gui;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.util.List;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.gui.ActionGroup;
import si.quasara.blagajna.common.gui.action.SuperTableAction;
import si.quasara.common.gui.LeftAlignedPanel;
import si.quasara.common.gui.keyboard.NumPadTextInputKeyboard;

/**
 * @see DocumentSummariesFilterForm#setOnlyShowUninvoicedDispatchDocuments(boolean)
 */
public class UninvoicedDispatchDocumentsForm extends IssuedDispatchDocumentsForm {

	public UninvoicedDispatchDocumentsForm() {
		// The no-argument constructor uses non-POS mode.
		this(false);
	}
	
	public UninvoicedDispatchDocumentsForm(boolean posMode) {
		super(posMode);
		getDocumentFilter().setOnlyShowUninvoicedDispatchDocuments(true);
		getDocumentFilter().setOnlyShowNotCancelledDocuments();
		getDocumentFilter().setDateInterval(null);
		add(new LeftAlignedPanel(new NumPadTextInputKeyboard()), BorderLayout.SOUTH);
		getSuperTable().addTableAction(new SelectAllRowsAction());
	}

	private DocumentSummariesFilterForm getDocumentFilter() {
		return getFilter();
	}
	
	private class SelectAllRowsAction extends SuperTableAction {

		public SelectAllRowsAction() {
			super(ActionGroup.FILE, I18n.actionI18n("UninvoicedDispatchDocumentsForm.SelectAllAction", "Select all"), false);
		}

		@Override
		public void performAction(ActionEvent event) {
			// Takes the table model's whole current list and marks every item in it as selected.
			List list = UninvoicedDispatchDocumentsForm.this.getSuperTable().getSuperTableModel().getList();
			UninvoicedDispatchDocumentsForm.this.getSuperTable().setSelectedItems(list);
		}
	}
	
}
