/*
 * Loads a dispatch document by id and prints it in POS mode within one Hibernate session.
 */
package si.quasara.android.actions;

import com.csvreader.CsvWriter;

import java.io.IOException;

import org.hibernate.Query;
import org.hibernate.Session;

import si.quasara.blagajna.order.OrderPrintUtils;
import si.quasara.blagajna.order.data.DispatchDocument;
import si.quasara.common.hibernate.HibernateUtils;

public class PrintDispatchDocumentAction extends WriteAction {

    private long documentId;

    public PrintDispatchDocumentAction(CsvWriter writer, long documentId) {
        super(writer);
        this.documentId = documentId;
    }

    @Override
    public void execute() throws IOException {

        Session s = HibernateUtils.createSession();
        try {
            Query query = s.createQuery("SELECT dd FROM DispatchDocument dd WHERE dd.id = :id");
            query.setParameter("id", documentId);
            // The id query is limited to one row, so uniqueResult returns that row, or null when
            // no document has this id.
            query.setMaxResults(1);

            DispatchDocument dispatchDocument = (DispatchDocument) query.uniqueResult();

            // The session closes only after printing finishes, or after printing throws.
            OrderPrintUtils.printDocumentInPOSMode(null, dispatchDocument, false, true, null);
        } finally {
            s.close();
        }
    }

}
