/*
 * Moves an open sales order to the service point whose id is the first field of the request's
 * first CSV record, clearing the amend reason and saving in one transaction. A closed order gets a
 * localized error in the response attributes instead, and the request body is then never read.
 */
package si.quasara.android.actions;

import com.csvreader.CsvReader;

import java.io.IOException;
import java.io.StringReader;
import java.util.Map;

import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.order.dao.SalesOrderDAO;
import si.quasara.blagajna.order.data.OrderStatus;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.sale.dao.ServicePointDAO;
import si.quasara.common.hibernate.HibernateUtils;

public class ChangeServicePointAction extends AndroidServiceAction {
	private String request;
	private Map<String, String> attributes;
	private long orderId;

	public ChangeServicePointAction(final String request,
			final Map<String, String> attributes, final long orderId)
			throws IOException {
		this.request = request;
		this.attributes = attributes;
		this.orderId = orderId;
	}

	/**
	 * Request body:
	 * 1. root element
	 * 2. servicePointId
	 */
	@Override
	public void execute() throws IOException {
		Session session = HibernateUtils.createSession();
		try {
			Transaction tx = session.beginTransaction();
			SalesOrder salesOrder = SalesOrderDAO.getInstance(
					session).findById(orderId, false, true);

			// Any status other than OPEN is reported as closed here.
			if (!salesOrder.getStatus().equals(OrderStatus.OPEN)) {
				attributes.put(
						"error",
						I18n.i18n("AndroidService.OrderIsClosed",
								"Action is not possible because order is closed"));
				// Returning here leaves the transaction uncommitted; the finally block still
				// closes the session.
				return;
			}

			StringReader stringReader = new StringReader(request);
			parseAttributes(getRootElement(stringReader));
			CsvReader reader = new CsvReader(stringReader);
			reader.readRecord();
			salesOrder.setAmendReason("");
			salesOrder
					.changeServicePoints(ServicePointDAO
							.getInstance(session).findById(
									Long.parseLong(reader.get(0)), false));
			salesOrder.save(session);
			tx.commit();
		} finally {
			session.close();
		}
	}
}
