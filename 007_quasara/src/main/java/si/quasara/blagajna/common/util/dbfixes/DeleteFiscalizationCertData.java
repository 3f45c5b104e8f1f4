/*
 * Clears the stored fiscalization certificate by setting cert_data to NULL in every row of
 * global_settings, in one transaction. A runtime failure rolls the transaction back and is logged
 * but not rethrown, so a caller sees a normal return either way. The session is always closed.
 */
package si.quasara.blagajna.common.util.dbfixes;

import org.apache.log4j.Logger;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.user.data.User;
import si.quasara.common.ProgressCallBack;
import si.quasara.common.database.AbstractDbFix;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.i18n.I18n;

public class DeleteFiscalizationCertData extends AbstractDbFix {
    private static final Logger LOG = Logger.getLogger(DeleteFiscalizationCertData.class);

    @Override
    public void run(ProgressCallBack progressCallBack) {
        Session session = HibernateUtils.createSession();
        try {
            Transaction tx = session.beginTransaction();
            try {
                // The update has no WHERE clause, so it applies to all rows of the table.
                SQLQuery q = session.createSQLQuery("UPDATE global_settings SET cert_data = NULL");
                q.executeUpdate();
                tx.commit();
                // The current user's username is added to the log entry, and only after the commit
                // has succeeded.
                LOG.info("Namensko digitalno potrdilo za DPR je bil pobrisan v bazi. - " + User.currentUser().getUsername());
            } catch (RuntimeException e) {
                tx.rollback();
                LOG.error("Napaka pri brisanju namenskega digitalnega potrdila za DPR iz baze.", e);
            }
        } finally {
            session.close();
        }
    }

    @Override
    public String getDescription() {
        return I18n.i18n("DeleteFiscalizationCertData.Fix", "Remove fiscalization certificate from Advantik");
    }
}
