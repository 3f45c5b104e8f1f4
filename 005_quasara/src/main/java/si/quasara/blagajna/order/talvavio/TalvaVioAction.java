/*
 * GUI action on the receipt documents form that reads a document from a TalvaVio device and opens
 * it in the form's edit view. performAction blocks in TalvaVioCodeReader.readArCode, which opens
 * the device, scans, and maps the header and item lines into a TalvaVioDocument. The result goes
 * to openDocumentInEditForm, inherited from ImportDocumentAction. If the read fails, the reader
 * throws a UserException and nothing is opened.
 */
package si.quasara.blagajna.order.talvavio;

import java.awt.event.ActionEvent;
import java.math.BigDecimal;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.order.ImportDocumentAction;
import si.quasara.blagajna.order.gui.ReceiptDocumentsForm;
import si.quasara.blagajna.order.receiptimport.ReceiptDocumentImportLine;
import si.quasara.common.util.DateUtils;

public class TalvaVioAction extends ImportDocumentAction {
    public TalvaVioAction(ReceiptDocumentsForm receiptDocumentsForm) {
        super(receiptDocumentsForm, I18n.actionI18n("PurchaseOrdersForm.TalvaVio", "Absolute read"));
    }

    @Override
    public void performAction(ActionEvent e) {
        // The reader already wraps device errors into a UserException, so none are handled here.
        TalvaVioDocument document = TalvaVioCodeReader.readArCode();
        openDocumentInEditForm(document);
    }

    private TalvaVioDocument createDummyDocumentForTesting() {
        TalvaVioDocument document = new TalvaVioDocument();
        document.setAddress("naslov");
        document.setComment("opomba");
        document.setZipCode("1000");
        document.setPost("Ljubljana");
        document.setDocumentNumber("123");
        document.setDocumentDate(DateUtils.today());
        document.setSupplierName("supplier");
        document.setSupplierVatId("SI12345679");
        ReceiptDocumentImportLine line = new ReceiptDocumentImportLine();
        line.setProductName("bla");
        line.setEanCode("123");
        line.setAmount(BigDecimal.ONE);
        line.setDiscount(BigDecimal.TEN);
        line.setNetPrice(BigDecimal.TEN);
        line.setTax(new BigDecimal(20));
        document.addLine(line);
        ReceiptDocumentImportLine line2 = new ReceiptDocumentImportLine();
        line2.setProductName("bli blu");
        line2.setEanCode("1234");
        line2.setAmount(BigDecimal.ONE);
        line2.setDiscount(BigDecimal.TEN);
        line2.setNetPrice(BigDecimal.TEN);
        line2.setTax(new BigDecimal(20));
        document.addLine(line2);
        return document;
    }
}
