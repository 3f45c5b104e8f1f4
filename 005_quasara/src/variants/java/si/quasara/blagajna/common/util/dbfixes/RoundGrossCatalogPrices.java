/*
 * Loads every CatalogProductPrice and, in one transaction, replaces its gross price with the
 * result of round(2).
 */
package si.quasara.blagajna.common.util.dbfixes;

import java.util.List;

import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.product.catalog.data.CatalogProductPrice;
import si.quasara.common.ProgressCallBack;
import si.quasara.common.database.AbstractDbFix;
import si.quasara.common.hibernate.HibernateUtils;

public class RoundGrossCatalogPrices extends AbstractDbFix {

	@SuppressWarnings("unchecked")
	@Override
	public void run(ProgressCallBack progressCallBack) {
		Session session = HibernateUtils.createSession();
		try {
			Transaction tx = session.beginTransaction();
			Query query = session.createQuery("FROM CatalogProductPrice");
			for (CatalogProductPrice cpp : (List<CatalogProductPrice>) query.list()) {
				// No explicit save is made: the loaded entities are managed by the session, so
				// Hibernate's dirty checking writes the changed prices at commit.
				cpp.setGrossPrice(cpp.getGrossPrice().round(2));
			}
			tx.commit();
		} finally {
			session.close();
		}
	}

	@Override
	public String getDescription() {
		return "Zaokroži bruto kataloške cene na dve decimalki";
	}
}
