package si.quasara.common.hibernate.dbfix;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import org.apache.log4j.Logger;

/**
 * Osnova za fix: po izvedbi zapise kodo fixa med izvrsene fixe.
 */
public abstract class AbstractFix implements Fix  {

	/**
	 * All fixes log under the Fix category.
	 */
	protected final static Logger LOG = Logger.getLogger(Fix.class);

	@Override
	public void performFix(Connection conn) throws SQLException, IOException {
		LOG.info("Performing fix " + this.getUniqueCode());
		// The code is recorded only after the fix returns. A fix that throws stays unrecorded and
		// runs again next time.
		onPerformFix(conn);
		// This also records fixes that are not run-only-once.
		FixUtils.addToAlreadyExecutedFix(conn, getUniqueCode());
	}

    /**
     * Preveri ali obstaja polje, ki hrani vrednosti izvrsenih FIX-ov.
     */
    protected boolean executedFixesFieldExists(Connection conn) throws SQLException {
        return FixUtils.executedFixesFieldExists(conn);
    }
	
	/**
	 * Implementacija fix-a.
	 */
	protected abstract void onPerformFix(Connection conn) throws SQLException, IOException;

}
