/*
 * Splits an open sales order in two: received order lines that carry an order line id are applied
 * to the existing order, and lines without one go into a newly created order. The payload is read
 * in two passes over one StringReader. The first pass reads the root element's attributes (id,
 * version, userId), and the second reads the CSV order lines that follow it. Both orders are
 * edited through copy lists, then saved and committed in one Hibernate transaction. The caller
 * learns the outcome through the shared attributes map: "newOrderId" on success, "error" when the
 * order is no longer open.
 */
package si.quasara.android.actions;

import com.csvreader.CsvReader;

import java.io.IOException;
import java.io.StringReader;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.Map;

import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.android.AndroidServiceImpl;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.order.dao.SalesOrderDAO;
import si.quasara.blagajna.order.data.OrderLineAgeCheck;
import si.quasara.blagajna.order.data.OrderLineCopyList;
import si.quasara.blagajna.order.data.OrderLineList;
import si.quasara.blagajna.order.data.OrderStatus;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.order.data.SalesOrderType;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.hibernate.HibernateUtils;

public class SplitOrderAction extends AndroidServiceAction {
    
    /**
     * Raw request text: a root element with the order attributes, followed by CSV order lines.
     */
    private String payload;
    /**
     * Shared with the caller in both directions: it is passed to the selling check, and this
     * action writes "error" or "newOrderId" into it.
     */
    private Map<String, String> attributes;
    
    public SplitOrderAction(String request, Map<String, String> att) throws IOException {
        this.payload = request;
        this.attributes = att;
    }
    
    @Override
    public void execute() throws IOException {
        
        // Returns before any session is opened if the selling check fails.
        if (!SaleConstraintsHelper.checkSellingInProgress(attributes)) {
            return;
        }
        
        Session session = HibernateUtils.createSession();
        try {
            // The root-element parse and the later CsvReader share this reader, so the CSV lines
            // must come after the root element and these reads must stay in this order.
            StringReader orderLineStringReader = new StringReader(payload);
            Map<String, String> requestAttributes = parseAttributes(getRootElement(orderLineStringReader));
            
            // An empty id becomes null, and that null is what findById receives.
            Long orderId = requestAttributes.get("id").isEmpty() ? null : Long.valueOf(requestAttributes.get("id"));
            // An absent, empty or "null" (any case) version yields null, which turns off both the
            // order version check and the line version validation below.
            Integer orderVersion = isOrderVersionSet(requestAttributes) ? Integer.valueOf(requestAttributes.get("version")) : null;
            
            Transaction tx = session.beginTransaction();
            
            SalesOrder existingSalesOrder = SalesOrderDAO.getInstance(session).findById(orderId, false, true);
            
            // A version sent by the client that differs from the stored one aborts the split
            // before anything changes; the finally block still closes the session.
            if (orderVersion != null && orderVersion != existingSalesOrder.getVersion()) {
                throw new ConcurrentModificationException(I18n.i18n("OpenOrdersForm.ConcurrentOrderModification.Text"));
            }
            
            //Order might have been closed in the meantime. In that case abort the process
            if (!existingSalesOrder.getStatus().equals(OrderStatus.OPEN)) {
                attributes.put("error", I18n.i18n("AndroidService.OrderIsClosed", "Action is not possible because order is closed"));
                return;
            }
            
            // The user named by userId becomes the seller passed to createDestinationOrder for the
            // new order.
            User client =  AndroidServiceImpl.getAndSetUserToGlobals(Long.valueOf(requestAttributes.get("userId")), session);

            // Only the source order gets this amend reason, because its lines change;
            // createDestinationOrder gives the new order an empty one.
            existingSalesOrder.setAmendReason("Split order");

            SalesOrder newOrder = createDestinationOrder(client, existingSalesOrder);
            
            OrderLineList existingLineList = existingSalesOrder.getOrderLines();
            // Lines are handled on copies and swapped into the real lists only after every
            // received line has been processed.
            OrderLineCopyList existingCopyList = existingLineList.createCopies();
            OrderLineList newLineList = newOrder.getOrderLines();
            OrderLineCopyList newCopyList = newLineList.createCopies();
            
            CsvReader csvReader = new CsvReader(orderLineStringReader);
            List<ReceivedOrderLine> receivedOrderLines = SaveOrderAction.parseReceivedOrderLines(csvReader);

            if (orderVersion != null) {
                // Runs only when the client sent an order version, so that line versions are
                // checked against the same snapshot.
                new OrderLineVersionValidator(existingLineList, receivedOrderLines).validate();
            }

            //Order line age check is disabled while the lines are being split
            OrderLineAgeCheck orderLineAgeCheck = OrderLineAgeCheck.getInstance();
            // The age check is a shared instance, so the finally block must re-enable it even if
            // handling a line throws.
            orderLineAgeCheck.disable();
            try {
                for (ReceivedOrderLine orderLine : receivedOrderLines) {
                    // The line id decides the destination. For received lines with ids 12, null
                    // and 15, the null line is created on the new order, while 12 and 15 are
                    // applied to the existing order.
                    if (orderLine.getOrderLineId() == null) {
                        SaveOrderAction.handleOrderLine(session, newCopyList, orderLine, newOrder);
                    } else {
                        SaveOrderAction.handleOrderLine(session, existingCopyList, orderLine, existingSalesOrder);
                    }
                }
                existingCopyList.replaceOriginalsWithCopies(existingLineList);
                newCopyList.replaceOriginalsWithCopies(newLineList);
            } finally {
                orderLineAgeCheck.enable();
            }
            
            // Both orders are saved before a single commit, so the split is stored as a whole or
            // not at all.
            existingSalesOrder.save(session);
            newOrder.save(session);
            
            tx.commit();

            // The id is read after save and commit, when the new order has been persisted.
            attributes.put("newOrderId", String.valueOf(newOrder.getId()));
        } finally {
            session.close();   
        }
        
    }

    /**
     * Treats the version as set only when the key exists and its value is neither empty nor the
     * text "null", ignoring case.
     */
    private boolean isOrderVersionSet(Map<String, String> attributes) {
        return attributes.containsKey("version") && 
                !attributes.get("version").isEmpty() && 
                !attributes.get("version").equalsIgnoreCase("null");
    }

    /**
     * Builds a SALE order for the source order's vendor and the seller's party, copying service
     * points, discount and purchaser, then opens it; it is saved only later, in execute.
     */
    private SalesOrder createDestinationOrder(User seller, SalesOrder existingSalesOrder) {
        SalesOrder newOrder = new SalesOrder(SalesOrderType.SALE, existingSalesOrder.getVendor(), seller.getParty());
        newOrder.setAmendReason("");
        newOrder.changeServicePoints(existingSalesOrder.getServicePoints());
        newOrder.updateDiscount(existingSalesOrder.getDiscount());
        newOrder.setPurchaser(existingSalesOrder.getPurchaser());
        newOrder.open();
        return newOrder;
    }
}
