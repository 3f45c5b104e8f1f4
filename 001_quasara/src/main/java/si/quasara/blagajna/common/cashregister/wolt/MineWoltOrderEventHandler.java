/*
 * Issues a receipt automatically when a Wolt order is created on this workstation. Only
 * WOLT_ORDER_CREATED is acted on. The event's data is taken as the sales order ID. The work needs
 * the setting switched on, a real logged-in user whose party has a VAT number, and an order
 * without a valid invoice. It runs in its own Hibernate session and broadcasts follow-up events.
 */
package si.quasara.blagajna.common.cashregister.wolt;

import javax.swing.JComponent;

import org.apache.log4j.Logger;
import org.hibernate.Session;

import si.quasara.blagajna.common.data.BroadcastEvent;
import si.quasara.blagajna.common.data.BroadcastEventType;
import si.quasara.blagajna.common.util.broadcast.BroadcastingSystem;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.order.dao.SalesOrderDAO;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.order.gui.touchscreen.orderform.IssueReceiptProcess;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.StringUtils;
import si.quasara.ordering.wolt.order.v2.dto.Order;

public class MineWoltOrderEventHandler {

	private static final Logger LOG = Logger.getLogger(MineWoltOrderEventHandler.class);

	public static void handleEvent(BroadcastEvent event) {
		switch (event.getType()) {
			case WOLT_ORDER_CREATED:
				// The event data must be a Long order ID, otherwise the cast throws.
				handleWoltOrderCreatedEvent((Long) event.getData());
				break;

			default:
		}
	}

	private static void handleWoltOrderCreatedEvent(Long orderId) {

		if (OrganizationUnitSettings.getInstance().isIssueInvoiceWhenWoltOrderReceived()) {

			User globalCurrentUser = User.currentUser();

			// Hardcoded and null-object users are rejected before a session is opened.
			if (!globalCurrentUser.isHardcoded() && !globalCurrentUser.isNull()) {
				Session session = HibernateUtils.createSession();
				try {
					User sessionCurrentUser = HibernateUtils.loadInSession(session, globalCurrentUser);
					// The user is reloaded in this session so that its party can be read. The
					// return still passes through the finally block, which closes the session.
					if (StringUtils.isEmptyOrNull(sessionCurrentUser.getParty().getVatNumber())) {
						LOG.info("Wolt issue receipt process: Vat number for current user is not set");
						return;
					}

					try {
						SalesOrder salesOrder = SalesOrderDAO.getInstance(session).findById(orderId, false);
						// Skipping orders that already have a valid invoice keeps a repeated event
						// from issuing a second receipt.
						if (!salesOrder.hasValidInvoice()) {
							Order woltOrder = WoltRelatedOrderHelper.getInstance().getRelatedOrder(salesOrder);
							LOG.info("Wolt issue receipt process: Issuing receipt for wolt order " + woltOrder.getOrderNumber());

							// The parent is null and printing is forced without asking, because no
							// user interaction happens here.
							IssueReceiptProcess issueReceiptProcess = new IssueReceiptProcess(null, session, salesOrder) {
								@Override
								protected boolean shouldPrintReceipt(Party purchaser, JComponent parent) {
									return true;
								}
							};
							issueReceiptProcess.execute();
							if (issueReceiptProcess.wasOrderClosed()) {
								// ORDER_CLOSED is sent only when the process actually closed the
								// order.
								BroadcastingSystem.getInstance().sendEvent(BroadcastEventType.ORDER_CLOSED, salesOrder.getId());
							}
							// Sent after every completed issue attempt. When this event comes back
							// as this workstation's own, the default branch ignores it, so no loop
							// starts.
							BroadcastingSystem.getInstance().sendEvent(BroadcastEventType.RECEIPT_FOR_WOLT_ORDER_ISSUED, salesOrder.getId());
						}
					} catch (Exception ex) {
						// Errors are logged and swallowed so that a failure does not propagate
						// into the broadcast listener.
						LOG.error("Wolt issue receipt process error: ", ex);
					}

				} finally {
					session.close();
				}
			} else {
				LOG.info("Wolt issue receipt process: Current user is not set");
			}
		}
	}
}
