/*
 * Fills in a missing VAT number on every party summary of every user's party, copying the party's
 * current VAT number. All users are loaded through UserDAO in one session, and the changes go out
 * in a single transaction.
 */
package si.quasara.blagajna.common.util.dbfixes;

import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.common.PartySummary;
import si.quasara.blagajna.user.dao.UserDAO;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.ProgressCallBack;
import si.quasara.common.UserException;
import si.quasara.common.database.AbstractDbFix;
import si.quasara.common.database.DbFix;
import si.quasara.common.hibernate.HibernateUtils;

public class SetTaxNumberOnUsersPartySummariesWithoutTaxNumber extends AbstractDbFix {

    public static final Logger LOG = Logger.getLogger(DbFix.class);

    @Override
    public void run(ProgressCallBack progressCallBack) {
        Session session = HibernateUtils.createSession();
        try {
            Transaction tx = session.beginTransaction();
            try {
                // findAll is not filtered here, so every user it returns is processed.
                List<User> users = UserDAO.getInstance(session).findAll();
                for (User user : users) {
                    Party party = user.getParty();
                    // Only summaries whose VAT number is null or empty are changed; a summary that
                    // already holds any number, even one differing from the party's, stays as it
                    // is.
                    for (PartySummary partySummary : party.getSummaries()) {
                        if (partySummary.getVatNumber() == null || partySummary.getVatNumber().isEmpty()) {
                            // If the party itself has no VAT number, the summary just receives
                            // that null or empty value again.
                            partySummary.setVatNumber(party.getVatNumber());
                            partySummary.save(session);
                        }
                    }
                }
                // Everything is committed at once. A UserException rolls it all back and is rethrown,
                // other exceptions propagate, and the session is closed in both cases.
                tx.commit();
            } catch (UserException e) {
                tx.rollback();
                throw new RuntimeException(e);
            }
        } finally {
            session.close();
        }
    }

    @Override
    public String getDescription() {
        return "Nastavi davčno številko na party summaryih userjev, ki nimajo davčne številke na trenutno davčno številko userja.";
    }

}
