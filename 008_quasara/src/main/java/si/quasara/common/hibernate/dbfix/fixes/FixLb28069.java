/*
 * Adds the value 'AmendCommentEvent' to the PostgreSQL enum type order_event_discriminator. It
 * does this on the connection of a newly created Hibernate session, with auto-commit switched on
 * for the statement. Any PSQLException, such as the value already existing, is ignored. The
 * original auto-commit state is then restored and the session closed.
 */
package si.quasara.common.hibernate.dbfix.fixes;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import org.hibernate.Session;
import org.postgresql.util.PSQLException;

import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.hibernate.dbfix.AbstractFix;

public class FixLb28069 extends AbstractFix {

	@Override
	public String getUniqueCode() {
		return "LB-28069";
	}

	@Override
	public boolean runOnlyOnce() {
		return true;
	}

	@Override
	protected void onPerformFix(Connection conn) throws SQLException, IOException {
		Session session = HibernateUtils.createSession();
		try {
			Connection connection = session.connection();
			boolean initialValue = connection.getAutoCommit();
			// ALTER TYPE ... ADD VALUE is refused inside a transaction block by some PostgreSQL
			// versions, so the statement is run in auto-commit mode.
			connection.setAutoCommit(true);
			try {
				// A PSQLException thrown here is caught and dropped, so repeat runs and an already
				// present value do not fail.
				HibernateUtils.executeUpdate(connection, "ALTER TYPE order_event_discriminator ADD VALUE 'AmendCommentEvent'");
			}
			catch (PSQLException e) {
				/* OK */
			}
			finally {
				// Runs whether or not the statement failed, so the connection goes back with its
				// original auto-commit setting.
				connection.setAutoCommit(initialValue);
			}
		}
		finally {
			// Closed in finally, so the session is released even when an exception other than
			// PSQLException escapes.
			session.close();
		}

	}

}
