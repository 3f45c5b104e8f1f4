/*
 * Exports a single invoice through EslogExporter, writing the XML or PDF file into the
 * application's temporary directory.
 */
package si.quasara.blagajna.eslog;

import java.io.File;

import javax.swing.JComponent;
import javax.xml.transform.TransformerException;

import si.quasara.blagajna.common.Application;
import si.quasara.blagajna.order.data.Invoice;

public class EInvoiceExporter extends EslogExporter {

    private File outputDirectory = Application.getTmpDir();

    public EInvoiceExporter(JComponent owner, Invoice invoice) {
        super(owner, invoice, false);
    }

    public EslogInvoice getEslogInvoice() {
        return eslogInvoice;
    }

    public File createPdfInvoice() {
        return createPdfInvoice(outputDirectory);
    }

    public File createXmlInvoice() {
        return createXmlInvoice(new EslogExportOptions(true, true, true, false));
    }

    /**
     * On a TransformerException this prints the stack trace and returns null instead of
     * rethrowing, so callers must check for null.
     */
    public File createXmlInvoice(EslogExportOptions options) {
        try {
            return createEslogFile(eslogInvoice.getDocument(), outputDirectory, options);
        } catch (TransformerException e) {
            e.printStackTrace();
            return null;
        }
    }
}
