/*
 * Deletes, in a single committed transaction, every geographic address whose five text columns all
 * hold an empty string.
 */
package si.quasara.blagajna.common.util.dbfixes;

import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.common.ProgressCallBack;
import si.quasara.common.database.AbstractDbFix;
import si.quasara.common.hibernate.HibernateUtils;

public class RemoveEmptyGeographicAddresses extends AbstractDbFix {

	@Override
	public void run(ProgressCallBack progressCallBack) {
		Session session = HibernateUtils.createSession();
		try {
			Transaction tx = session.beginTransaction();

			remove(session);

			tx.commit();
		} finally {
			session.close();
		}
	}

	private static void remove(Session session) {
		// A row with NULL in any of these columns fails the = '' test and is kept, so only rows
		// with all five columns non-null and empty are removed.
		session.createSQLQuery("delete from geographic_addresses where address_line = '' and additional_address_line = '' and description = '' and zip_code = '' and city = '';")
				.executeUpdate();
	}

	@Override
	public String getDescription() {
		return "Pobriše prazne naslove na partyih.";
	}
}
