/*
 * Form decorator that fills a new receipt document with the lines from a CSV import. For each line
 * it looks the product up by barcode, then by code; if neither matches it asks the user through
 * the select-or-create dialog, and a line the user does not resolve is skipped with a message.
 */
package si.quasara.blagajna.order.receiptimport;

import java.util.List;

import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.order.data.ReceiptDocument;
import si.quasara.blagajna.order.gui.ReceiptDocumentOrderForm;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.common.gui.mgwidget.MgOptionPane;

public class CsvImportReceiptDocumentFormDecorator extends ReceiptDocumentOrderFormDecorator {

	private final List<ReceiptDocumentImportLine> lines;

	public CsvImportReceiptDocumentFormDecorator(List<ReceiptDocumentImportLine> lines) {
		this.lines = lines;
	}

	@Override
	public void decorateAfterUpdateForm(ReceiptDocumentOrderForm form) {
		super.decorateBeforeUpdateForm(form);

		Session session = form.getSession();

		for (ReceiptDocumentImportLine line : lines) {
			ProductType productType = findProductTypeByCodes(session, line.getEanCode(), line.getCode());
			if (productType == null) {
				productType = getProductUsingManualDialog(form, line);
				if (productType == null) {
					MgOptionPane.showMessageDialog(form, I18n.i18n("CsvImportReceiptDocumentFormDecorator.LineWillBeSkipped", "Line will be skipped."));
					// Skipping one line does not stop the loop; later lines are still processed.
					continue;
				}
			}
			addOrderLine(form, line, session, productType);
		}
	}

	@Override
	public void performAfterUpdateData(ReceiptDocument receiptDocument, Session session) {
	}

}
