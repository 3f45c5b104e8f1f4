/*
 * Runs SchemaCreator's party role type addition in its own session and transaction. It commits
 * only if that call returns without throwing, and the finally block closes the session in every
 * case.
 */
package si.quasara.blagajna.common.util.dbfixes;

import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.common.util.schema.SchemaCreator;
import si.quasara.common.ProgressCallBack;
import si.quasara.common.database.AbstractDbFix;
import si.quasara.common.hibernate.HibernateUtils;

public class AddMissingHardcodedPartyRoleTypes extends AbstractDbFix {

	@Override
	public void run(ProgressCallBack progressCallBack) {
		Session session = HibernateUtils.createSession();
		try {
			Transaction tx = session.beginTransaction();
			SchemaCreator.addMissingHardcodedPartyRoleTypes(session);
			tx.commit();
		} finally {
			session.close();
		}
	}

	@Override
	public String getDescription() {
		return "Doda manjkajoče vloge partnerjev/oseb";
	}

}
