/*
 * Import action on the receipt documents form that loads a TalvaVio purchase document into the
 * edit form. When the cloud service is in use, a dialog lets the user pick a document; the full
 * document is fetched from TalvaVioCloudService and converted to a TalvaVioDocument with receipt
 * import lines. Otherwise the document comes from TalvaVioCodeReader.readArCode.
 */
package si.quasara.blagajna.order.talvavio;

import java.awt.event.ActionEvent;

import org.jetbrains.annotations.NotNull;

import si.quasara.talvavio.cloudservice.dto.Document;
import si.quasara.talvavio.cloudservice.dto.DocumentLine;
import si.quasara.talvavio.cloudservice.dto.ListDocument;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.order.ImportDocumentAction;
import si.quasara.blagajna.order.talvavio.gui.SelectPurchaseDocumentForm;
import si.quasara.blagajna.order.gui.ReceiptDocumentsForm;
import si.quasara.blagajna.order.receiptimport.ReceiptDocumentImportLine;
import si.quasara.common.gui.MgDialog;
import si.quasara.common.util.DateUtils;

public class TalvaVioImportAction extends ImportDocumentAction {

	public TalvaVioImportAction(ReceiptDocumentsForm receiptDocumentsForm) {
		super(receiptDocumentsForm, I18n.actionI18n("PurchaseOrdersForm.TalvaVio", "Absolute read"));
	}

	@Override
	public void performAction(ActionEvent e) {
		if (OrganizationUnitSettings.getInstance().isTalvaVioServiceInUse()) {
			// The cloud dialog and the code reader are alternatives chosen by the organization
			// unit setting.
			showSelectPurchaseDocumentDialog();
		} else {
			TalvaVioDocument document = TalvaVioCodeReader.readArCode();
			openDocumentInEditForm(document);
		}
	}

	private void showSelectPurchaseDocumentDialog() {
		SelectPurchaseDocumentForm selectForm = new SelectPurchaseDocumentForm();
		MgDialog dialog = new MgDialog(receiptDocumentsForm,
				I18n.i18n("SearchPurchaseDocumentDialog.Title", "Select purchase document"), true, selectForm);
		dialog.setDefaultCloseOperation(MgDialog.DISPOSE_ON_CLOSE);
		// The listener is registered before the dialog is shown so the selection event reaches it.
		// Any action, not only a selection, disposes the dialog.
		selectForm.addActionListener(e -> {
			if ("PurchaseDocumentSelected".equals(e.getActionCommand())) {
				ListDocument selectedDocument = selectForm.getSelectedDocument();
				Document document = TalvaVioCloudService.getInstance().getDocument(selectedDocument.getId());
				// Service errors surface as UserException from getDocument, so this only skips
				// opening when no document is returned.
				if (document != null) {
					openDocumentInEditForm(getTalvaVioDocument(document));
				}
			}
			dialog.dispose();
		});

		dialog.setVisible(true);
	}

	/**
	 * Copies each cloud line into a receipt import line. The product code is set to an empty
	 * string, so products are matched by EAN and name.
	 */
	private TalvaVioDocument getTalvaVioDocument(Document document) {
		TalvaVioDocument talvaVioDocument = getDocument(document);
		for (DocumentLine line : document.getLines()) {
			ReceiptDocumentImportLine receiptDocumentImportLine = new ReceiptDocumentImportLine();
			receiptDocumentImportLine.setProductName(line.getName());
			receiptDocumentImportLine.setEanCode(line.getEAN());
			receiptDocumentImportLine.setCode("");
			receiptDocumentImportLine.setAmount(line.getAmount());
			receiptDocumentImportLine.setDiscount(line.getDiscount());
			receiptDocumentImportLine.setNetPrice(line.getPrice());
			receiptDocumentImportLine.setTax(line.getVAT());
			talvaVioDocument.getLines().add(receiptDocumentImportLine);
		}
		return talvaVioDocument;
	}

	@NotNull
	private static TalvaVioDocument getDocument(Document document) {
		TalvaVioDocument talvaVioDocument = new TalvaVioDocument();
		talvaVioDocument.setDocumentId(document.getId());
		talvaVioDocument.setDocumentNumber(document.getNumber());
		talvaVioDocument.setDocumentDate(document.getDate());
		talvaVioDocument.setServiceDate(DateUtils.createDate(document.getServiceDate(),
				GlobalSettings.getInstance().getDefaultGoodsReceptionTime()));
		talvaVioDocument.setSupplierName(document.getSupplierName());
		talvaVioDocument.setSupplierVatId(document.getSupplierVAT());
		talvaVioDocument.setAddress("");
		talvaVioDocument.setZipCode("");
		talvaVioDocument.setPost("");
		return talvaVioDocument;
	}
}
