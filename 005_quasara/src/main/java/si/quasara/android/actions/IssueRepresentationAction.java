/*
 * Issues a representation document for a sales order through ServerIntegration and hands the
 * resulting order's discount, purchaser, timestamp, totals, number, lines and id to the
 * IssueDocumentAction base class through its overridden hooks. issueDocument stores the returned
 * order in a field that all the other overrides read, so those getters give useful results only
 * after issueDocument has run.
 */
package si.quasara.android.actions;

import com.csvreader.CsvWriter;

import java.io.IOException;
import java.util.Collection;
import java.util.Date;
import java.util.Map;

import org.hibernate.Session;

import si.quasara.blagajna.common.data.Discount;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.party.data.common.PartySummary;
import si.quasara.blagajna.user.data.User;
import si.quasara.integration.ErrorHandler;
import si.quasara.integration.ServerIntegration;

public class IssueRepresentationAction extends IssueDocumentAction {

    /**
     * Null until issueDocument assigns it; every getter except getOrder dereferences it, so
     * calling one earlier throws NullPointerException.
     */
    private SalesOrder order;

    public IssueRepresentationAction(CsvWriter csv, Map<String, String> attributes, long orderId,
                                     User user) throws IOException {
        super(csv, attributes, orderId, user);
    }

    @Override
    protected Discount getDiscount() {
        return order.getDiscount();
    }

    @Override
    protected PartySummary getPurchaser() {
        return order.getPurchaser();
    }

    @Override
    protected Date getDocumentTimestamp() {
        return order.getTimestamp();
    }

    @Override
    protected Money getGrossTotal() {
        // Reports the gross total after both kinds of discount, whereas PrintSalesOrderAction
        // reports the plain gross total.
        return order.getGrossTotalWithBothDiscounts();
    }

    @Override
    protected String getDocumentNumber() {
        return order.getNumber().getFullNumber();
    }

    @Override
    protected Collection<OrderLine> getOrderLines() {
        return order.getOrderLines();
    }

    @Override
    protected Long getDocumentId() {
        return order.getId();
    }

    @Override
    protected SalesOrder getOrder() {
        return order;
    }

    @Override
    protected void issueDocument(Session session, long orderId, User user, ErrorHandler errorHandler) {
        // Whatever issueRepresentation returns becomes the order every getter reads, and a null
        // result would make those getters fail.
        order = ServerIntegration.issueRepresentation(session, orderId, user, errorHandler);
    }

}
