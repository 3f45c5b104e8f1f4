/*
 * Adapts the order filter to purchase orders by supplying the order class, field names and query
 * fragments that the inherited filter uses in its queries. After orders are found,
 * readDocumentNumbers fills each summary, keyed by order id, with its receipt and dispatch numbers
 * and then its invoice data. It queries the ids in chunks so that each IN clause stays bounded.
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

	protected Class<? extends Order> getOrderClass() {
		return PurchaseOrder.class;
	}

	protected void readDocumentNumbers(
			final Session session, final Map<Long, OrderSummary> orderSummaries) {
		readDispatchDocumentNumbers(session, orderSummaries);
		readInvoiceDocumentNumbers(session, orderSummaries);
	}

	private void readDispatchDocumentNumbers(final Session session,
			final Map<Long, OrderSummary> orderSummaries) {
		for (HqlUtils.IdChunk ids : HqlUtils.splitIntoChunks(
				orderSummaries.keySet())) {
			final Query query = session.createQuery(
				"SELECT o.id, rd.number, rd.cancelled, " +
					"rd.dispatchDocumentNumber " +
				"FROM ReceiptEvent re " +
					"JOIN re.receiptDocument rd " +
					"JOIN re.order o " +
				"WHERE o.id IN " + HqlUtils.buildInClause(ids) + " " +
				"ORDER BY rd.cancelled");
			// Rows whose order id is not a key in the map are ignored. The cast relies on every
			// summary in the map being a PurchaseOrderSummary.
			for (Object[] row : (List<Object[]>) query.list()) {
				final PurchaseOrderSummary orderSummary =
					(PurchaseOrderSummary) orderSummaries.get(row[0]);
				if (orderSummary != null) {
					final DocumentNumber number = (DocumentNumber) row[1];
					number.setCancelled((Boolean) row[2]);
					// Only the first row sets the receipt number, so a non-cancelled one is
					// preferred when it exists. The dispatch number below is taken from that same
					// row.
					if (orderSummary.getReceiptDocumentNumber() == null) {
						orderSummary.setReceiptDocumentNumber(number);
						orderSummary.setDispatchDocumentNumber((String) row[3]);
					}
				}
			}
		}
	}

	private void readInvoiceDocumentNumbers(final Session session,
			final Map<Long, OrderSummary> orderSummaries) {
		for (HqlUtils.IdChunk ids : HqlUtils.splitIntoChunks(
				orderSummaries.keySet())) {
			// Cancelled invoices sort first, and every row overwrites the summary's invoice data,
			// so the last row wins. For example, rows with cancelled true then false keep the
			// non-cancelled invoice's numbers and dates.
			final Query query = session.createQuery(
				"SELECT o.id, ri.number, ri.cancelled, ri.invoiceNumber, " +
					"ri.paymentDueDate, ri.documentTimestamp " +
				"FROM ReceivedInvoice ri " +
					"JOIN ri.order o " +
				"WHERE o.id IN " + HqlUtils.buildInClause(ids) + " " +
				"ORDER BY ri.cancelled DESC");
			for (Object[] row : (List<Object[]>) query.list()) {
				final PurchaseOrderSummary orderSummary =
					(PurchaseOrderSummary) orderSummaries.get(row[0]);
				if (orderSummary != null) {
					final DocumentNumber number = (DocumentNumber) row[1];
					number.setCancelled((Boolean) row[2]);
					orderSummary.setInvoiceNumber(number);
					orderSummary.setInvoiceDocumentNumber((String) row[3]);
					orderSummary.setPaymentDueDate((Date) row[4]);
					orderSummary.setInvoiceDate((Date) row[5]);
				}
			}
		}
	}

	/**
	 * Matches orders that have a receipt document whose number fits the :searchString parameter,
	 * which must be bound on the query that uses this condition.
	 */
	protected List<String> createDocumentNumbersSearchConditions() {
		return Collections.singletonList("o IN " +
			"(SELECT re.order FROM " +
				"ReceiptDocument rd " +
			"JOIN rd.receiptEvent re " +
			"WHERE rd.number LIKE :searchString)");
	}

	protected String organizationUnitFieldName() {
		return "o.deliveryReceiverParty";
	}

	protected String orderTypeFieldName() {
		return "o.purchaseOrderType";
	}

	/**
	 * Appends four columns after the inherited ones: the earliest receipt event time, the distinct
	 * payment method names joined into one value, the earliest invoice due date and the count of
	 * non-cancelled invoices already exported to the e-bank.
	 */
	protected String createSelectStatement() {
		return super.createSelectStatement() + ", " +
			"(SELECT MIN(timestamp) FROM " +
				"ReceiptEvent re " +
				"WHERE re.order.id = o.id), " +
			"(SELECT aggr_concat_distinct(pm.name) " +
				"FROM MadePayment" +
				" mpe JOIN mpe.paymentMethod pm " +
				"WHERE mpe.order = o), " +
				"(SELECT MIN(ri.paymentDueDate) " +
				"FROM ReceivedInvoice ri " +
				"WHERE ri.order.id = o.id), " +
				"(SELECT count(ri.id) " +
				"FROM ReceivedInvoice ri " +
				"WHERE ri.cancelled = false AND ri.exportedToEbank = true " +
					"AND ri.order.id = o.id))";
	}

	/**
	 * The empty string adds no group-order join to the inherited query.
	 */
	protected String createGroupOrderJoin() {
		return "";
	}
}
