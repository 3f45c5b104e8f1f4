/*
 * Forces every party summary of the default party's organization units to carry the default
 * party's VAT number. Mismatching summaries are logged, overwritten and saved, and all changes are
 * committed in one transaction on one session.
 */
package si.quasara.blagajna.common.util.dbfixes;

import java.util.Objects;
import java.util.Set;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.common.PartySummary;
import si.quasara.common.ProgressCallBack;
import si.quasara.common.UserException;
import si.quasara.common.database.AbstractDbFix;
import si.quasara.common.database.DbFix;
import si.quasara.common.hibernate.HibernateUtils;

public class UpdateVatNumberOnOrgUnitsSummaries extends AbstractDbFix {

    public static final Logger LOG = Logger.getLogger(DbFix.class);

    @Override
    public void run(ProgressCallBack progressCallBack) {
        Session session = HibernateUtils.createSession();

        // Read once before the loop, so every summary is compared with the same value.
        String defaultPartyVatNumber = Party.defaultParty().getVatNumber();

        try {
            Transaction tx = session.beginTransaction();
            try {
                // The units come from a second defaultParty() call, not from a query on this
                // session.
                Set<Party> organizationUnits = Party.defaultParty().getOrganizationUnits();
                for (Party organizationUnit : organizationUnits) {
                    for (PartySummary partySummary : organizationUnit.getSummaries()) {
                        // Objects.equals treats two nulls as equal; a null summary number differs
                        // from a non-null default and is overwritten, and if the default is null,
                        // every non-null summary number is replaced with null.
                        if (!Objects.equals(partySummary.getVatNumber(), defaultPartyVatNumber)) {
                            LOG.info("Popravljam davčno številko na " + partySummary.getName() + " na " + defaultPartyVatNumber);
                            partySummary.setVatNumber(defaultPartyVatNumber);
                            partySummary.save(session);
                        }
                    }
                }

                // One commit covers all summaries. A UserException prints its trace, rolls back
                // every change and is rethrown.
                tx.commit();
            } catch (UserException e) {
                e.printStackTrace();
                tx.rollback();
                throw new RuntimeException(e);
            }
        } finally {
            session.close();
        }
    }

    @Override
    public String getDescription() {
        return "Nastavi pravo (od privzete stranke) davčno številko na party summary-jih organizacijskih enot";
    }

}
