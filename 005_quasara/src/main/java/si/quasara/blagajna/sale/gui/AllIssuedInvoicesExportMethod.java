/*
 * Exports every invoice of the sales intervals selected in a SalesIntervalsForm as a plain text
 * file of draft receipts. export opens the file and a Hibernate session. The helpers then loop
 * over the intervals and, within each, over its invoices, printing each receipt followed by a
 * separator line.
 */
package si.quasara.blagajna.sale.gui;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.List;

import javax.swing.filechooser.FileFilter;

import org.hibernate.Session;

import si.quasara.blagajna.common.gui.ExportMethod;
import si.quasara.blagajna.order.OrderPrintUtils;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.sale.data.SalesInterval;
import si.quasara.common.file.FileExtensionFilter;
import si.quasara.common.gui.mgwidget.MgTable;
import si.quasara.common.hibernate.HibernateUtils;

public class AllIssuedInvoicesExportMethod implements ExportMethod {

    private SalesIntervalsForm salesIntervalsForm;

    public AllIssuedInvoicesExportMethod(SalesIntervalsForm salesIntervalsForm) {
        this.salesIntervalsForm = salesIntervalsForm;
    }

    @Override
    public FileFilter getFileFilter() {
        return new FileExtensionFilter(".txt", "Kontrolni trak (.txt)");
    }

    @Override
    public String getFileExtension() {
        return ".txt";
    }

    @Override
    public void export(MgTable table, File file) throws IOException {
        // Written in windows-1250 rather than in the platform default encoding.
        PrintWriter out = new PrintWriter(new OutputStreamWriter(
                new FileOutputStream(file), "windows-1250"));
        // The nested finally blocks close the session before the writer. They also close the
        // writer even when opening the session throws.
        try {
            Session session = HibernateUtils.createSession();
            try {
                exportSalesIntervals(out, session);
            } finally {
                session.close();
            }
        } finally {
            out.close();
        }                
    }

    /**
     * Each interval's receipts end with a double-rule line and a blank line.
     */
    private void exportSalesIntervals(PrintWriter out, Session session) {
        for (SalesInterval salesInterval :
                salesIntervalsForm.getSelectedSalesIntervals()) {
            exportSalesInterval(out, session, salesInterval);
            out.println("==========================================");
            out.println("");
        }
    }
    
    private void exportSalesInterval(PrintWriter out, Session session,
            SalesInterval salesInterval) {
        List<Invoice> invoices = salesInterval.getInvoices(session);
        boolean isFirst = true;
        for (Invoice invoice : invoices) {
            // isFirst is true only for the first invoice of each interval, so
            // printDraftReceiptToFile can tell that receipt apart from the rest.
            OrderPrintUtils.printDraftReceiptToFile(invoice, out, isFirst);
            isFirst = false;
            out.println("------------------------------------------");
            out.println("");
        }
    }

}
