/*
 * Calls setNumber with each invoice's current number, so whatever setNumber does besides storing
 * the number is applied again to every invoice.
 */
package si.quasara.blagajna.common.util.dbfixes;

import java.util.List;

import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.order.data.Invoice;
import si.quasara.common.ProgressCallBack;
import si.quasara.common.database.AbstractDbFix;
import si.quasara.common.hibernate.HibernateUtils;

public class DZReference extends AbstractDbFix {

	@Override
	public String getDescription() {
		return "Popravi sklice računov v Državnem zboru";
	}

	@Override
	public void run(ProgressCallBack progressCallBack) {
		Session session = HibernateUtils.createSession();
		try {
			Transaction tx = session.beginTransaction();
			@SuppressWarnings("unchecked")
			List<Invoice> invoices = session.createQuery("FROM Invoice").list();
			for (Invoice invoice : invoices) {
				// The changes are written only by the commit below, since there is no explicit
				// save, so they depend on the loaded invoices being managed by this session.
				invoice.setNumber(invoice.getNumber());
			}
			tx.commit();
		} finally {
			session.close();
		}
	}
}
