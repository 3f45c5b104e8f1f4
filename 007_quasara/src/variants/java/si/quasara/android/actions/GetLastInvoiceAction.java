/*
 * Answers with the most recent invoice of the current workstation. execute looks it up in the
 * scope given by the user's privilege. It throws a UserException with a localized message when
 * there is no such invoice or when its document timestamp falls outside the current sales
 * interval; otherwise it hands the invoice to convertToResponse, which fills the attributes and
 * writes its lines. The session is closed in the finally block, also when one of those exceptions
 * is thrown.
 */
package si.quasara.android.actions;

import com.csvreader.CsvWriter;

import java.io.IOException;
import java.util.Map;

import org.hibernate.Session;
import org.jetbrains.annotations.NotNull;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.order.dao.SalesOrderDAO;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.sale.data.SalesIntervalManager;
import si.quasara.blagajna.user.data.Privilege;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.UserException;
import si.quasara.common.hibernate.HibernateUtils;

public class GetLastInvoiceAction extends InvoiceAction {

    public GetLastInvoiceAction(CsvWriter csvWriter, Map<String, String> attributes, User user) {
        super(csvWriter, attributes, user);
    }

    @Override
    public void execute() throws IOException {
        Session session = HibernateUtils.createSession();
        try {
            Workstation workstation = Workstation.currentWorkstation();
            SalesOrderDAO dao = SalesOrderDAO.getInstance(session);
            Invoice lastInvoice = dao.findLastInvoice(getMode(), workstation);
            if (lastInvoice == null) {
                throw new UserException(I18n.i18n("GetLastInvoiceAction.NoInvoiceForThisWorkstation",
                        "No invoice issued on this workstation."));
            }
            // An invoice whose timestamp lies before the current sales interval is rejected even
            // though it exists, so only an invoice inside the open interval is returned.
            if (!SalesIntervalManager.getCurrentSalesInterval(session).getDateInterval().
                    contains(lastInvoice.getDocumentTimestamp())) {
                throw new UserException(I18n.i18n("GetLastInvoiceAction.NoInvoiceForThisWorkstationInCurrentSalesInterval",
                        "No invoice issued on this workstation in current sales interval."));
            }
            convertToResponse(lastInvoice);
        } finally {
            session.close();
        }
    }

    @NotNull
    private SalesOrderDAO.Mode getMode() {
        if (user.hasPrivilege(Privilege.VIEW_OTHER_USERS_ORDERS_AND_DOCUMENTS)) {
            return SalesOrderDAO.Mode.ALL_PROCESSED_ORDERS;
        } else {
            return SalesOrderDAO.Mode.MY_PROCESSED_ORDERS;
        }
    }
}
