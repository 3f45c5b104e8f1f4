/*
 * Loads an invoice by id in its own Hibernate session and prints it in POS mode; nothing is
 * written to the CSV output.
 */
package si.quasara.android.actions;

import com.csvreader.CsvWriter;

import java.io.IOException;

import org.hibernate.Session;

import si.quasara.blagajna.order.OrderPrintUtils;
import si.quasara.blagajna.order.dao.InvoiceDAO;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.common.hibernate.HibernateUtils;

public class PrintInvoiceAction extends WriteAction {

    private long invoiceId;

    public PrintInvoiceAction(CsvWriter csv, long invoiceId) {
        super(csv);
        this.invoiceId = invoiceId;
    }

    @Override
    public void execute() throws IOException {

        Session session = HibernateUtils.createSession();
        try {
            // Printing happens before the finally block closes the session, so the invoice is
            // still attached to an open session while it is printed.
            Invoice invoice = InvoiceDAO.getInstance(session).findById(invoiceId, false);
            OrderPrintUtils.printDocumentInPOSMode(null, invoice, false, true, null);
        } finally {
            session.close();
        }
    }
}
