/*
 * Prints an existing sales order through the IssueDocumentAction hooks, loading the order instead
 * of issuing a new document. When the global setting that limits order printing is on, a second
 * print is refused with a UserException. After a run, the order is flagged as printed in its own
 * transaction. The loaded order is kept in a field that every hook reads, so issueDocument must
 * run before the getters and before performAfterExecute.
 */
package si.quasara.android.actions;

import com.csvreader.CsvWriter;

import java.io.IOException;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Discount;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.party.data.common.PartySummary;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.UserException;
import si.quasara.integration.ErrorHandler;
import si.quasara.integration.ServerIntegration;

public class PrintSalesOrderAction extends IssueDocumentAction {

    /**
     * Set by issueDocument; null before that.
     */
    private SalesOrder salesOrder;

    public PrintSalesOrderAction(CsvWriter csv, Map<String, String> attributes, long orderId, User user) throws IOException {
        super(csv, attributes, orderId, user);
    }

    @Override
    protected Discount getDiscount() {
        return salesOrder.getDiscount();
    }

    @Override
    protected PartySummary getPurchaser() {
        return salesOrder.getPurchaser();
    }

    @Override
    protected Date getDocumentTimestamp() {
        return salesOrder.getTimestamp();
    }

    @Override
    protected Money getGrossTotal() {
        // Plain gross total, unlike IssueRepresentationAction, which reports the total after both
        // discounts.
        return salesOrder.getGrossTotal();
    }

    @Override
    protected String getDocumentNumber() {
        return salesOrder.getNumber().getFullNumber();
    }

    @Override
    protected Collection<OrderLine> getOrderLines() {
        return salesOrder.getOrderLines();
    }

    @Override
    protected Long getDocumentId() {
        return salesOrder.getId();
    }

    @Override
    protected SalesOrder getOrder() {
        return salesOrder;
    }

    @Override
    protected void issueDocument(Session session, long orderId, User user, ErrorHandler errorHandler) {
        salesOrder = ServerIntegration.loadSalesOrder(session, orderId);

        // Example: with the limit on and the order already flagged, the action stops here with the
        // localized message. With the limit off, reprints are allowed whatever the flag says.
        if (GlobalSettings.getInstance(session).isLimitOrderPrinting() && salesOrder.isAlreadyPrinted()) {
            throw new UserException(I18n.i18n("PrintSalesOrderAction.OrderAlreadyPrinted", "This sales order was already printed. Print is limited to 1."));
        }
    }

    @Override
    protected void performAfterExecute(Session session) {
        if (GlobalSettings.getInstance(session).isLimitOrderPrinting()) {
            Transaction tx = session.beginTransaction();

            // Runs inside the transaction begun above, so the flag change is committed with it.
            salesOrder.setAlreadyPrinted();

            tx.commit();
        }
    }

}
