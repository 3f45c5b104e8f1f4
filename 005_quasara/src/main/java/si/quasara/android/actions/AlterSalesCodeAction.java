/*
 * Sets the sales channel of one sales order to the channel whose id is the first field of the
 * request's first CSV record, clearing the amend reason and saving in one transaction.
 */
package si.quasara.android.actions;

import com.csvreader.CsvReader;

import java.io.IOException;
import java.io.StringReader;

import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.order.dao.SalesChannelDAO;
import si.quasara.blagajna.order.dao.SalesOrderDAO;
import si.quasara.blagajna.order.data.SalesChannel;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.common.hibernate.HibernateUtils;

public class AlterSalesCodeAction extends AndroidServiceAction {
	private String request;
	private long orderId;

	public AlterSalesCodeAction(final String request, final long orderId) {
		this.request = request;
		this.orderId = orderId;
	}

	@Override
	public void execute() throws IOException {
		Session session = HibernateUtils.createSession();
		try {
			Transaction tx = session.beginTransaction();
			SalesOrder salesOrder = SalesOrderDAO.getInstance(
					session).findById(orderId, false, true);
			StringReader stringReader = new StringReader(request);
			// Consumes the root element line so the CSV reader starts at the record holding the
			// id; the parsed attributes are not used.
			parseAttributes(getRootElement(stringReader));
			CsvReader reader = new CsvReader(stringReader);
			reader.readRecord();
			// A non-numeric field throws NumberFormatException before anything is saved, and the
			// finally block still closes the session.
			long salesCodeId = Long.parseLong(reader.get(0));
			SalesChannel salesCode = SalesChannelDAO.getInstance(
					session).findById(salesCodeId, false, true);
			salesOrder.setSalesCode(salesCode);
			salesOrder.setAmendReason("");
			salesOrder.save(session);
			tx.commit();
		} finally {
			session.close();
		}
	}
}
