/*
 * Adds each imported CSV line to the receipt document form as an order line once the form has been
 * updated. The product is looked up by EAN and then by code in the form's session. If neither
 * finds one, the user picks or creates one in a dialog, and a line still without a product is
 * skipped after a notice. Updating the data does nothing.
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
    
    /**
     * The lines are kept as given and read in list order during decoration, so order lines are
     * added in that order.
     */
    public CsvImportReceiptDocumentFormDecorator(final List<ReceiptDocumentImportLine> lines) {
        this.lines = lines;
    }

    @Override
    public void decorateAfterUpdateForm(final ReceiptDocumentOrderForm form) {
        super.decorateBeforeUpdateForm(form);
        final Session session = form.getSession();
        for (final ReceiptDocumentImportLine line : lines) {
            ProductType productType;
            productType = findProductTypeByCodes(session, line.getEanCode(), line.getCode());
            if (productType == null) {
                productType = getProductUsingManualDialog(form, line).getProductType();
                if (productType == null) {
                    MgOptionPane.showMessageDialog(form,
                            I18n.i18n("CsvImportReceiptDocumentFormDecorator.LineWillBeSkipped", "Line will be skipped."));
                    continue;
                }
            }
            addOrderLine(form, line, session, productType);
        }
    }

    @Override
    public void performAfterUpdateData(final ReceiptDocument receiptDocument, final Session session) {
        // noop
    }
}
