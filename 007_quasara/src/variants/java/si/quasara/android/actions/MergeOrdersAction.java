/*
 * Merges two or more open orders into the first one listed. execute parses the comma-separated
 * "orders" ids from the request, resolves the user from "userId" and checks that the user is
 * clocked in. It then loads every order in one transaction and merges each later order into the
 * first with ServerIntegration.mergeOrders. The transaction is committed after the last merge.
 * Each refusal is written as an "error" attribute and ends the action.
 */
package si.quasara.android.actions;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.transform.Source;

import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.android.AndroidServiceImpl;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.order.dao.SalesOrderDAO;
import si.quasara.blagajna.order.data.OrderStatus;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.integration.ServerIntegration;

public class MergeOrdersAction extends AndroidServiceAction {

	private Source request;
	private Map<String, String> attributes;

	public MergeOrdersAction(Source request, Map<String, String> attributes) throws IOException {
		this.request = request;
		this.attributes = attributes;
	}

	@Override
	public void execute() throws IOException {
		Session session = HibernateUtils.createSession();
		try {
			StringReader stringReader = new StringReader(getData(request));
			Map<String, String> incomingAttributes = parseAttributes(getRootElement(stringReader));
			List<Long> orderIds = getOrderIds(incomingAttributes);
			// Only ids that parsed are counted, so "5,x" gives one id and is refused.
			if (orderIds.size() < 2) {
				attributes.put("error", I18n.i18n("AndroidService.MinimumTwoOrders", "You must select at least 2 orders"));
				return;
			}
			// The user id comes from the request, not from a constructor argument, and is also set
			// in AndroidServiceImpl's globals.
			User user = AndroidServiceImpl.getAndSetUserToGlobals(Long.valueOf(incomingAttributes.get("userId")), session);
			if (!checkUserClockedIn(session, user, attributes)) {
				return;
			}
			Transaction tx = session.beginTransaction();
			List<SalesOrder> salesOrders = new ArrayList<>();
			// A missing or non-open order ends the action before any merge runs.
			for (long orderId : orderIds) {
				SalesOrder salesOrder = (SalesOrder)SalesOrderDAO.getInstance(session).findById(orderId, false, true);
				if (salesOrder == null || !salesOrder.getStatus().equals(OrderStatus.OPEN)) {
					attributes.put("error", I18n.i18n("AndroidService.OrderIsClosed", "Action is not possible because order is closed"));
					return;
				}
				salesOrders.add(salesOrder);
			}
			// The first id in the request is the target, because getOrderIds keeps the list order.
			// For example, "7,3,9" merges 3 and then 9 into 7.
			SalesOrder first = salesOrders.get(0);
			for (int i = 1; i < salesOrders.size(); i++) {
				ServerIntegration.mergeOrders(first, salesOrders.get(i));
			}
			tx.commit();
		} finally {
			session.close();
		}
	}

	private List<Long> getOrderIds(Map<String, String> requestAttributes) {
		List<Long> orderIds = new ArrayList<>();
		// An empty value gives no ids. Ids are not trimmed, so "7, 9" yields only 7, because " 9"
		// fails parsing and is skipped.
		String[] ids = requestAttributes.get("orders").isEmpty() ? new String[0] : requestAttributes.get("orders").split(",");
		for (String id : ids) {
			try {
				orderIds.add(Long.parseLong(id));
			} catch (NumberFormatException e) {
				// ids that are not numbers are skipped
			}
		}
		return orderIds;
	}
	
}
