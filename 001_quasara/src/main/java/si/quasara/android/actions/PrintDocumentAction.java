/*
 * Loads a sales order by id and prints it in POS mode. The Hibernate session is opened for this
 * purpose, stays open while printing runs, and is closed afterwards even if printing throws.
 */
package si.quasara.android.actions;

import com.csvreader.CsvWriter;

import java.io.IOException;

import org.hibernate.Session;

import si.quasara.blagajna.order.OrderPrintUtils;
import si.quasara.blagajna.order.dao.SalesOrderDAO;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.common.hibernate.HibernateUtils;

public class PrintDocumentAction extends WriteAction {

    private long documentId;

    public PrintDocumentAction(CsvWriter writer, long documentId) {
        super(writer);
        this.documentId = documentId;
    }

    @Override
    public void execute() throws IOException {

        Session s = HibernateUtils.createSession();
        try {
            // The second argument is passed as false.
            SalesOrder salesOrder = SalesOrderDAO.getInstance(s).findById(documentId, false);
            OrderPrintUtils.printDocumentInPOSMode(null, salesOrder, false, true, null);
        } finally {
            s.close();
        }
    }

}
