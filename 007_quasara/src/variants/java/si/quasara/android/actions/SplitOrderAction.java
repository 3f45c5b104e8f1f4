/*
 * Splits an open order on request from the Android client. The request header names the source
 * order and its version, and CSV line records follow. Lines with no id become lines of a new
 * destination order, and lines with an id are applied to the source order's copies, so a line
 * marked deleted there gets quantity zero. Both orders are saved in one transaction, the new
 * order's id is returned under "newOrderId", and any transaction still active in the finally block
 * is rolled back.
 */
package si.quasara.android.actions;

import com.csvreader.CsvReader;

import java.io.IOException;
import java.io.StringReader;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.Map;

import javax.xml.transform.Source;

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

	private Source request;
	private Map<String, String> attributes;

	public SplitOrderAction(final Source request, final Map<String, String> attributes)
			throws IOException {

		this.request = request;
		this.attributes = attributes;
	}

	@Override
	public void execute() throws IOException {

		// Returns before any session or transaction exists when selling is not in progress.
		if (!SaleConstraintsHelper.checkSellingInProgress(attributes)) return;

		Session session = HibernateUtils.createSession();
		Transaction tx = null;

		try {
			final StringReader stringReader = new StringReader(getData(request));

			Map<String, String> requestAttributes = parseAttributes(getRootElement(stringReader));

			// The id must be present and non-empty, because the source order is loaded by it
			// below.
			Long orderId = requestAttributes.get("id").isEmpty()? null : Long.valueOf(requestAttributes.get("id"));
			Integer orderVersion = isOrderVersionSet(requestAttributes)
					? Integer.valueOf(requestAttributes.get("version")) : null;

			// Split order
			tx = session.beginTransaction();

			SalesOrder sourceOrder = SalesOrderDAO.getInstance(session).findById(orderId, false, true);

			// check order version
			if (orderVersion != null && orderVersion != sourceOrder.getVersion()) {
				// Aborts the split when the client's version of the order is stale.
				throw new ConcurrentModificationException(I18n.i18n("OpenOrdersForm.ConcurrentOrderModification.Text"));
			}

			// fail if order was closed on android but not loaded before
			if (!sourceOrder.getStatus().equals(OrderStatus.OPEN)) {
				// The error text is returned to the client through attributes. The open
				// transaction is rolled back by the finally block.
				attributes.put("error", I18n.i18n("AndroidService.OrderIsClosed", "Action is not possible because order is closed"));
				return;
			}

			User user = AndroidServiceImpl.getAndSetUserToGlobals(Long.valueOf(requestAttributes.get("userId")), session);

			// The amend reason is set on the source order before any of its lines are changed.
			sourceOrder.setAmendReason("Split order");

			SalesOrder destOrder = createDestinationOrder(user, sourceOrder);

			OrderLineList sourceList = sourceOrder.getOrderLines();
			OrderLineCopyList sourceCopies = sourceList.createCopies();
			OrderLineList destList = destOrder.getOrderLines();
			OrderLineCopyList destCopies = destList.createCopies();

			CsvReader csvReader = new CsvReader(stringReader);

			// Uses the same record format and "</csv>" terminator as a normal order save.
			List<ReceivedOrderLine> receivedLines = SaveOrderAction.parseReceivedOrderLines(csvReader);

			// check line versions
			if (orderVersion != null) {
				new OrderLineVersionValidator(sourceList, receivedLines).validate();;
			}

			// Age checks are switched off here and switched back on in the inner finally block,
			// even if line handling throws.
			OrderLineAgeCheck orderLineAgeCheck = OrderLineAgeCheck.getInstance();

			// prevent exception to occur when moving a line from one order to another
			orderLineAgeCheck.disable();

			try {
				for (ReceivedOrderLine receivedLine : receivedLines) {
					// New lines go to the destination copies, and lines with an id are applied to
					// the source copies.
					if (receivedLine.getOrderLineId() == null) {
						// new lines
						SaveOrderAction.handleOrderLine(session, destCopies, receivedLine, destOrder);
					} else {
						// moved lines - delete from source_order
						SaveOrderAction.handleOrderLine(session, sourceCopies, receivedLine, sourceOrder);
					}
				}

				// Each copy list is written back to the list it was created from.
				sourceCopies.replaceOriginalsWithCopies(sourceList);
				destCopies.replaceOriginalsWithCopies(destList);
			} finally {
				orderLineAgeCheck.enable();
			}

			sourceOrder.save(session);
			destOrder.save(session);

			// Both orders are committed together, so a failure before this point saves neither.
			tx.commit();

			attributes.put("newOrderId", String.valueOf(destOrder.getId()));
		} finally {
			// The transaction is still active only when commit was not reached, either after an
			// exception or after the closed-order return.
			if (tx != null && tx.isActive()) {
				tx.rollback();
			}
			session.close();
		}
	}

	private boolean isOrderVersionSet(Map<String, String> incomingAttributes) {
		return incomingAttributes.containsKey("version")
				&& !incomingAttributes.get("version").isEmpty()
				&& !incomingAttributes.get("version").equalsIgnoreCase("null");
	}

	private SalesOrder createDestinationOrder(User user, SalesOrder sourceOrder) {
		// The new order takes the source order's vendor, service points and discount, and the
		// requesting user's party, and is opened before lines are added.
		final SalesOrder destOrder = new SalesOrder(SalesOrderType.SALE, sourceOrder.getVendor(), user.getParty());
		destOrder.setAmendReason("");
		destOrder.changeServicePoints(sourceOrder.getServicePoints());
		destOrder.updateDiscount(sourceOrder.getDiscount());

		destOrder.open();
		return destOrder;
	}

}
