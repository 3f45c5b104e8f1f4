/*
 * Import action on the receipt documents form that shows a NabisDocumentsForm inside an MgDialog.
 * When the form fires its action listener, the dialog is disposed and the form's selected document
 * is passed to the inherited openDocumentInEditForm.
 */
package si.quasara.blagajna.order.nabis.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.order.ImportDocumentAction;
import si.quasara.blagajna.order.gui.ReceiptDocumentsForm;
import si.quasara.common.gui.MgDialog;

public class NabisAction extends ImportDocumentAction {

	public NabisAction(ReceiptDocumentsForm receiptDocumentsForm) {
		super(receiptDocumentsForm, I18n.actionI18n("PurchaseOrdersForm.NabisImport", "Nabis import"));
	}

	@Override
	public void performAction(ActionEvent e) {
		showNabisDocumentsForm(receiptDocumentsForm);
	}

	private void showNabisDocumentsForm(ReceiptDocumentsForm receiptDocumentsForm) {
		final NabisDocumentsForm form = new NabisDocumentsForm();
		final MgDialog dialog = new MgDialog(receiptDocumentsForm, I18n.i18n("NabisAction.DialogTitle", "Nabis import"),
				true, form);
		// DISPOSE_ON_CLOSE frees the dialog even when the user closes it without firing the form's
		// action.
		dialog.setDefaultCloseOperation(MgDialog.CloseOperation.DISPOSE_ON_CLOSE);
		form.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				// The dialog is disposed before the edit form opens, so the chooser does not stay
				// on screen behind it.
				dialog.dispose();
				openDocumentInEditForm(form.getSelectedDocument());
			}
		});
		dialog.setVisible(true);
	}

}
