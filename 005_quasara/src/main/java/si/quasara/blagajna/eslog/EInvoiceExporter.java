/*
 * Exports a single invoice through the EslogExporter base, writing both the PDF and the eSLOG XML
 * into the application's temp directory. The constructor records whether the purchaser's party has
 * any bank account, and createXmlInvoice checks only that recorded value, returning null when
 * there is none; transform failures are rethrown unchecked.
 */
package si.quasara.blagajna.eslog;

import java.io.File;

import javax.swing.JComponent;
import javax.xml.transform.TransformerException;

import si.quasara.blagajna.common.Application;
import si.quasara.blagajna.order.data.Invoice;

public class EInvoiceExporter extends EslogExporter {

    private File outputDirectory;
    private boolean hasBankAccount = false;

    public EInvoiceExporter(JComponent owner, Invoice invoice) {
        super(owner, invoice, false);
        // Evaluated once here, so bank accounts added to the purchaser after construction do not
        // enable XML export.
        this.hasBankAccount =
                !invoice.getPurchaser().getParty().getBankAccounts().isEmpty();
        outputDirectory = Application.getTmpDir();
    }

    public EslogInvoice getEslogInvoice() {
        // Built from an invoice, so always an EslogInvoice.
        return (EslogInvoice) eslogInvoice;
    }

    public File createPdfInvoice() {
        return super.createPdfInvoice(outputDirectory);
    }

    public File createXmlInvoice() {
        try {
            EslogExportOptions prefs = new EslogExportOptions(true, true, true,
                    false);

            return !this.hasBankAccount ? null : super.createEslogFile(
                    this.eslogInvoice.getDocument(), this.outputDirectory,
                    prefs);
        } catch (TransformerException ex) {
            // A transform failure is reported to the caller, unlike the no-account case.
            throw new IllegalStateException("Could not create the e-invoice XML file", ex);
        }
    }
}
