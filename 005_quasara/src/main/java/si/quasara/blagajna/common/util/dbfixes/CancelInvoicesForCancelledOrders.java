/*
 * Cancels every invoice that is not yet cancelled but whose order has status CANCELLED, all in one
 * transaction that is committed at the end.
 */
package si.quasara.blagajna.common.util.dbfixes;

import java.util.List;

import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.order.data.Invoice;
import si.quasara.common.ProgressCallBack;
import si.quasara.common.database.AbstractDbFix;
import si.quasara.common.hibernate.HibernateUtils;

public class CancelInvoicesForCancelledOrders extends AbstractDbFix {

	@Override
	public void run(ProgressCallBack progressCallBack) {
		Session session = HibernateUtils.createSession();
		try {
			Transaction tx = session.beginTransaction();
			for (Invoice invoice : (List<Invoice>) session.createQuery(
					"SELECT i FROM Invoice i "+
							"WHERE i.cancelled = false AND i.order.status = 'CANCELLED'").list()) {
				// No explicit save is made. The commit flushes the session, which persists
				// whatever cancel changed on each loaded invoice.
				invoice.cancel();
			}
			tx.commit();
		} finally {
			session.close();
		}
	}

	@Override
	public String getDescription() {
		return "Storniraj račune za stornirana naročila";
	}

}
