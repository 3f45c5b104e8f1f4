/*
 * Adapts the shared order filter to purchase orders. It supplies the order class, the field names
 * used for org-unit and type filtering, an extra document-number search condition and four extra
 * select columns. readDocumentNumbers then fills receipt and invoice details into the summaries
 * map it is given, querying the map's ids in chunks.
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
    super();
    dateIntervalChooser.setUseDefaultDayBoundary(false);
  }

  @Override
  protected Class<? extends Order> getOrderClass() {
    return PurchaseOrder.class;
  }

  @Override
  protected void readDocumentNumbers(Session session, Map<Long, OrderSummary> orderSummaries) {
    readDispatchDocumentNumbers(session, orderSummaries);
    readInvoiceDocumentNumbers(session, orderSummaries);
  }

  /**
   * Rows come sorted with non-cancelled receipts first (false before true). Only the first row per
   * order sets the receipt number, so a non-cancelled one wins when it exists. The dispatch number
   * is overwritten on every row, so the last row's value stays.
   */
  private void readDispatchDocumentNumbers(Session session, Map<Long, OrderSummary> orderSummaries) {
    // Splitting the key set into chunks keeps each IN clause bounded, whatever the number of
    // loaded orders.
    for (HqlUtils.IdChunk ids : HqlUtils.splitIntoChunks(orderSummaries.keySet())) {
      Query query = session.createQuery("SELECT o.id, rd.number, rd.cancelled, rd.dispatchDocumentNumber " +
              "FROM ReceiptEvent re JOIN re.receiptDocument rd JOIN re.order o " +
              "WHERE o.id IN " +
              HqlUtils.buildInClause(ids) +
              " ORDER BY rd.cancelled");
      for (Object[] row : (List<Object[]>) query.list()) {
        // row[0] is the order id used as the map key. Ids missing from the map are skipped, and
        // every map value must be a PurchaseOrderSummary or the cast fails.
        PurchaseOrderSummary orderSummary = (PurchaseOrderSummary) orderSummaries.get(row[0]);
        if (orderSummary != null) {
          DocumentNumber number = (DocumentNumber) row[1];
          // The cancelled flag is stored on the DocumentNumber object itself, so it travels with
          // the number into the summary.
          number.setCancelled((Boolean) row[2]);
          if (orderSummary.getReceiptDocumentNumber() == null) {
            orderSummary.setReceiptDocumentNumber(number);
          }
          orderSummary.setDispatchDocumentNumber((String) row[3]);
        }
      }
    }
  }

  private void readInvoiceDocumentNumbers(Session session, Map<Long, OrderSummary> orderSummaries) {
    for (HqlUtils.IdChunk ids : HqlUtils.splitIntoChunks(orderSummaries.keySet())) {
      Query q = session.createQuery("SELECT o.id, ri.number, ri.cancelled, ri.invoiceNumber, ri.paymentDueDate, " +
              "ri.documentTimestamp " +
              "FROM ReceivedInvoice ri JOIN ri.order o " +
              "WHERE o.id IN " +
              HqlUtils.buildInClause(ids) +
              " ORDER BY ri.cancelled DESC");
      // Each row overwrites the invoice fields. Cancelled invoices sort first, so a non-cancelled
      // invoice is what remains when one exists.
      for (Object[] row : (List<Object[]>) q.list()) {
        PurchaseOrderSummary orderSummary = (PurchaseOrderSummary) orderSummaries.get(row[0]);
        if (orderSummary != null) {
          DocumentNumber number = (DocumentNumber) row[1];
          number.setCancelled((Boolean) row[2]);
          orderSummary.setInvoiceNumber(number);
          orderSummary.setInvoiceDocumentNumber((String) row[3]);
          orderSummary.setPaymentDueDate((Date) row[4]);
          orderSummary.setInvoiceDate((Date) row[5]);
        }
      }
    }
  }

  protected List<String> createDocumentNumbersSearchConditions() {
    // Matches orders that have a receipt document whose number is LIKE :searchString. That
    // parameter must be bound before the query runs.
    return Collections.singletonList("o IN (SELECT re.order FROM ReceiptDocument rd JOIN rd.receiptEvent re " +
            "WHERE rd.number LIKE :searchString)");
  }

  protected String organizationUnitFieldName() {
    return "o.deliveryReceiverParty";
  }

  protected String orderTypeFieldName() {
    return "o.purchaseOrderType";
  }

  protected String createSelectStatement() {
    // Adds receipt time, payment method names, earliest due date and the count of exported
    // non-cancelled invoices. The final extra parenthesis closes an expression that the base
    // statement leaves open.
    return super.createSelectStatement() +
            ", (SELECT MIN(timestamp) FROM ReceiptEvent re WHERE re.order.id = o.id), " +
            "(SELECT aggr_concat_distinct(pm.name) FROM MadePayment mpe JOIN mpe.paymentMethod pm WHERE mpe.order = o), " +
            "(SELECT MIN(ri.paymentDueDate) FROM ReceivedInvoice ri WHERE ri.order.id = o.id), " +
            "(SELECT count(ri.id) FROM ReceivedInvoice ri WHERE ri.cancelled = false AND ri.exportedToEbank = true AND ri.order.id = o.id))";
  }

  protected String createGroupOrderJoin() {
    // An empty string means no group-order join is added to the query.
    return "";
  }
}
