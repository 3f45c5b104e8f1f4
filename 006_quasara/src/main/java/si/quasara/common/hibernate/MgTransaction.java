/*
 * Extends commit with work that has to reach the database before the real commit: it flushes
 * pending changes, runs the session's before-commit actions and, unless the static flag is off,
 * calls a database function that removes orphaned order lines.
 */
package si.quasara.common.hibernate;

import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;

import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.Transaction;

public class MgTransaction extends DelegatingTransaction {

	private static final Logger LOG = Logger.getLogger(MgTransaction.class);

	/**
	 * One flag is shared by every transaction in the process; setting it to false skips the
	 * function call in all later commits.
	 */
	public static boolean deleteOrphanedOrderLines = true;

	public MgTransaction(MgSession session, Transaction delegate) {
		super(session, delegate);
	}

	@Override
	public void commit() throws HibernateException {
		session.flush();
		((MgSession) session).performBeforeCommitActions();
		deleteOrphanedOrderLines();
		super.commit();
	}

	private void deleteOrphanedOrderLines() {
		if (!deleteOrphanedOrderLines) {
			return;
		}
		try {
			Statement statement = session.connection().createStatement();
			try {
				statement.execute("SELECT delete_orphaned_orderlines()");
				for (SQLWarning warning = statement.getWarnings(); warning != null; warning = warning.getNextWarning()) {
					LOG.info(warning.getMessage());
				}
			} finally {
				statement.close();
			}
		} catch (SQLException e) {
			// This is thrown before super.commit is reached, so a failure here leaves the
			// transaction uncommitted.
			throw new HibernateException(e);
		}
	}

}
