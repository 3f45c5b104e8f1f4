/*
 * Replaces the comment of one sales order with the first field of the request's first CSV record,
 * clearing the amend reason and saving both in one Hibernate transaction.
 */
package si.quasara.android.actions;

import com.csvreader.CsvReader;

import java.io.IOException;
import java.io.StringReader;

import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.order.dao.SalesOrderDAO;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.common.hibernate.HibernateUtils;

public class AlterOrderCommentAction extends AndroidServiceAction {
	private String request;
	private long orderId;

	public AlterOrderCommentAction(final String request, final long orderId)
			throws IOException {
		this.request = request;
		this.orderId = orderId;
	}

	/**
	 * Request body: 
	 * 1. root element 
	 * 2. comment 
	 */
	@Override
	public void execute() throws IOException {
		Session session = HibernateUtils.createSession();
		try {
			Transaction tx = session.beginTransaction();
			SalesOrder salesOrder = SalesOrderDAO
					.getInstance(session).findById(orderId, false, true);
			StringReader stringReader = new StringReader(request);
			parseAttributes(getRootElement(stringReader));
			CsvReader reader = new CsvReader(stringReader);
			// Only the first record after the root element is read; any further records are
			// ignored.
			reader.readRecord();
			salesOrder.setAmendReason("");
			salesOrder.setComment(reader.get(0));
			salesOrder.save(session);
			tx.commit();
		} finally {
			// Closing in finally releases the session even when the lookup, parsing or saving
			// throws, in which case commit is never reached.
			session.close();
		}
	}
}
