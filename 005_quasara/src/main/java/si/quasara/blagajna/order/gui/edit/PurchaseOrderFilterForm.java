/*
 * Adapts the generic order filter form to purchase orders. It supplies the entity class and the
 * field names for organisation unit and order type. It also adds extra select columns and a
 * receipt-number search condition, and no group join. After the base class has built order
 * summaries keyed by id, readDocumentNumbers fills in receipt and invoice details in two passes,
 * each querying the ids chunk by chunk.
 */
package si.quasara.blagajna.order.gui.edit;

import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.hibernate.Query;
import org.hibernate.Session;

import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.data.PurchaseOrder;
import si.quasara.blagajna.order.gui.DocumentNumber;
import si.quasara.common.hibernate.util.HqlUtils;

public class PurchaseOrderFilterForm extends OrderFilterForm {

    public PurchaseOrderFilterForm() {
        dateIntervalChooser.setUseDefaultDayBoundary(false);
    }

    @Override
    protected Class<? extends Order> getOrderClass() {
        return PurchaseOrder.class;
    }

    @Override
    protected void readDocumentNumbers(Session session, Map<Long, OrderSummary> orderSummaries) {
        // The two passes write different fields of the same summaries, so their order does not
        // change the result.
        readDispatchDocumentNumbers(session, orderSummaries);
        readInvoiceDocumentNumbers(session, orderSummaries);
    }

    private void readDispatchDocumentNumbers(Session session, Map<Long, OrderSummary> orderSummaries) {
        // One query per chunk of ids, with each chunk inlined as an IN list.
        for( HqlUtils.IdChunk ids : HqlUtils.splitIntoChunks(orderSummaries.keySet()) )
        {
            Query query=session.createQuery(
                    "SELECT o.id, rd.number, rd.cancelled, rd.dispatchDocumentNumber "
                +"FROM ReceiptEvent re JOIN re.receiptDocument rd JOIN re.order o "
                +"WHERE o.id IN "+HqlUtils.buildInClause(ids)+" "
                +"ORDER BY rd.cancelled");
            
            // Sorting by cancelled puts non-cancelled receipts first where false sorts before
            // true, which the first-one-wins check below relies on.
            for( Object[] row : (List<Object[]>) query.list() )
            {
                // Ids missing from the map are ignored; values are cast to PurchaseOrderSummary,
                // so the base class must create that type.
                OrderSummary orderSummary=orderSummaries.get(row[0]);
                if( orderSummary!=null )
                {
                    DocumentNumber number=(DocumentNumber) row[1];
                    // The flag is set on the DocumentNumber object taken from the query row, so it
                    // travels with the number into the summary.
                    number.setCancelled((Boolean) row[2]);
                    // Set receipt document number only if not already set, so a later (cancelled) one doesn't overwrite it.
                    if( ((PurchaseOrderSummary) orderSummary).getReceiptDocumentNumber()==null )
                    {
                        ((PurchaseOrderSummary) orderSummary).setReceiptDocumentNumber(number);
                        ((PurchaseOrderSummary) orderSummary).setDispatchDocumentNumber((String) row[3]);
                    }
                }
            }
        }
    }

    private void readInvoiceDocumentNumbers(Session session, Map<Long, OrderSummary> orderSummaries) {
        for( HqlUtils.IdChunk ids : HqlUtils.splitIntoChunks(orderSummaries.keySet()) )
        {
            Query q=session.createQuery(
                    "SELECT o.id, ri.number, ri.cancelled, ri.invoiceNumber, ri.paymentDueDate, ri.documentTimestamp "+
                    "FROM ReceivedInvoice ri JOIN ri.order o "+
                    "WHERE o.id IN "+HqlUtils.buildInClause(ids)+" "+
                    "ORDER BY ri.cancelled DESC");
            // Unlike receipts, every row overwrites the previous one, so the last row wins;
            // descending on cancelled puts non-cancelled invoices last, leaving their values when
            // an order has both.
            for( Object[] row : (List<Object[]>) q.list() )
            {
                OrderSummary orderSummary=orderSummaries.get(row[0]);
                if( orderSummary!=null )
                {
                    DocumentNumber number=(DocumentNumber) row[1];
                    number.setCancelled((Boolean) row[2]);
                    ((PurchaseOrderSummary) orderSummary).setInvoiceNumber(number);
                    ((PurchaseOrderSummary) orderSummary).setInvoiceDocumentNumber((String) row[3]);
                    ((PurchaseOrderSummary)orderSummary).setPaymentDueDate((Date) row[4]);
                    ((PurchaseOrderSummary)orderSummary).setInvoiceDate((Date) row[5]);
                }
            }
        }
    }

    @Override
    protected List<String> createDocumentNumbersSearchConditions() {
        // An order matches when any of its receipt documents has a number LIKE the searchString
        // parameter, which the caller must bind.
        return Collections.singletonList(
            "o IN (SELECT re.order FROM ReceiptDocument rd JOIN rd.receiptEvent re WHERE rd.number LIKE :searchString)");
    }

    @Override
    protected String organizationUnitFieldName() {
        return "o.deliveryReceiverParty";
    }

    @Override
    protected String orderTypeFieldName() {
        return "o.purchaseOrderType";
    }

    @Override
    protected String createSelectStatement() {
        // Adds four columns per order: the first receipt event time, the distinct payment method
        // names of its made payments via aggr_concat_distinct, the earliest invoice payment due
        // date, and the count of non-cancelled invoices with exportedToEbank set. The closing
        // parenthesis appended here ends the base select list.
        return super.createSelectStatement()
            +", (SELECT MIN(timestamp) FROM ReceiptEvent re WHERE re.order.id = o.id), "+
                "(SELECT aggr_concat_distinct(pm.name) FROM MadePayment mpe JOIN mpe.paymentMethod pm WHERE mpe.order = o), "+
                "(SELECT MIN(ri.paymentDueDate) FROM ReceivedInvoice ri WHERE ri.order.id = o.id), "+
                "(SELECT count(ri.id) FROM ReceivedInvoice ri WHERE ri.cancelled = false AND ri.exportedToEbank = true AND ri.order.id = o.id)"
            +")";
    }

    @Override
    protected String createGroupOrderJoin() {
        // Returns an empty join fragment, adding nothing to the base query.
        return "";
    }
}
