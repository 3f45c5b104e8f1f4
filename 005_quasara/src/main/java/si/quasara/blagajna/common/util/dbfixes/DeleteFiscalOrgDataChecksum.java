/*
 * Clears the stored fiscal organization data checksum on every organization unit settings row with
 * one native SQL update in a single transaction, and supplies a localized description of the fix.
 */
package si.quasara.blagajna.common.util.dbfixes;

import org.apache.log4j.Logger;
import org.hibernate.SQLQuery;
import org.hibernate.Session;

import si.quasara.common.ProgressCallBack;
import si.quasara.common.database.AbstractDbFix;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.i18n.I18n;

public class DeleteFiscalOrgDataChecksum extends AbstractDbFix {
    private static final Logger LOG = Logger.getLogger(DeleteFiscalOrgDataChecksum.class);

    @Override
    public void run(ProgressCallBack progressCallBack) {
        Session session = HibernateUtils.createSession();
        try {
            org.hibernate.Transaction tx = session.beginTransaction();
            try {
                // There is no WHERE clause, so every row is reset, including rows whose checksum
                // is already null.
                SQLQuery sqlQuery = session.createSQLQuery("UPDATE organization_unit_settings SET fiscal_organization_data_checksum = NULL");
                sqlQuery.executeUpdate();
                tx.commit();
                LOG.info("Podatki o prijavi poslovnega prostora so izbrisani.");
            } catch (RuntimeException e) {
                // A failure is rolled back and only logged, not rethrown, so the caller cannot
                // tell it apart from success.
                tx.rollback();
                LOG.error("Napaka pri brisanju podatkov prijave poslovnega prostora.", e);
            }
        } finally {
            // Closing in finally releases the session even when beginTransaction or rollback
            // throws.
            session.close();
        }
    }

    @Override
    public String getDescription() {
        return I18n.i18n("DeleteFiscalOrgDataChecksum.Fix", "Delete fiscal org. unit data checksum");
    }
}
