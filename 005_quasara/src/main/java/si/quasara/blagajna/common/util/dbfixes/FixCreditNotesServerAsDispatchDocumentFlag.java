package si.quasara.blagajna.common.util.dbfixes;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.common.ProgressCallBack;
import si.quasara.common.database.AbstractDbFix;
import si.quasara.common.hibernate.HibernateUtils;

/**
 * Sets the serve-as-dispatch-document flag on credit notes that have their own dispatch event but
 * lost the flag, so that they are again shown and exported as dispatch documents.
 */
public class FixCreditNotesServerAsDispatchDocumentFlag extends AbstractDbFix {

	private static final Logger LOG = Logger.getLogger(FixCreditNotesServerAsDispatchDocumentFlag.class);

	@Override
	public void run(ProgressCallBack progressCallBack) {
		Session session = HibernateUtils.createSession();
		try {
			Transaction tx = session.beginTransaction();
			int updated = session.createQuery("UPDATE Invoice SET serveAsDispatchDocument = true "
					+ "WHERE isCreditNote = true AND dispatchEvent IS NOT NULL AND serveAsDispatchDocument = false")
					.executeUpdate();
			tx.commit();
			LOG.info(updated + " credit notes set to serve as dispatch document");
		} finally {
			session.close();
		}
	}

	@Override
	public String getDescription() {
		return "Fix serve as dispatch document flag on credit notes";
	}
}
