/*
 * Finds organizations that share a VAT number with another party once non-digit characters are
 * stripped, so they can be offered for joining. One query loads a summary of each such non-deleted
 * organization, ordered by the digit-only number. The loop then drops the entries matching the
 * default party's number, collects the rest into JoinCandidates while reporting progress, and
 * finally calls removeSingles.
 */
package si.quasara.blagajna.party.joiner;

import java.math.BigDecimal;
import java.util.List;

import org.hibernate.Query;
import org.hibernate.Session;

import si.quasara.blagajna.party.data.common.Party;
import si.quasara.common.ProgressCallBack;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.StringUtils;

public class PartiesMatcher {

    public JoinCandidates getJoinCandidates(ProgressCallBack progressCallBack) {
        progressCallBack.updateProgress(0);
        List<DuplicatePartySummary> allOrganizationsSummaries = getAllOrgSummaries();

        return getDuplicates(allOrganizationsSummaries, progressCallBack);
    }

    private JoinCandidates getDuplicates(List<DuplicatePartySummary> allOrganizationsSummaries,
                                         ProgressCallBack progressCallBack) {
        int count = 0;
        JoinCandidates candidates = new JoinCandidates();
        for (DuplicatePartySummary summary : allOrganizationsSummaries) {
            count++;
            // Skipped entries leave the loop before progress is reported, so they send no progress
            // update.
            if (StringUtils.emptyIfNull(StringUtils.extractDigits(summary.getVatNumber())).equals(
                    StringUtils.extractDigits(Party.defaultParty().getVatNumber()))) {
                continue;
            }
            candidates.add(summary);
            // Rounding mode 4 is BigDecimal.ROUND_HALF_UP, applied at the dividend's scale of
            // zero. For example, 2 of 3 gives 200/3 = 66.67, reported as 67, and 1 of 3 gives 33.
            // An empty list never reaches this division.
            int progressPercentage = new BigDecimal(count * 100).divide(
                    new BigDecimal(allOrganizationsSummaries.size()), 4).intValue();
            progressCallBack.updateProgress(progressPercentage);
        }

        candidates.removeSingles();
        return candidates;
    }

    private List<DuplicatePartySummary> getAllOrgSummaries() {
        Session session = HibernateUtils.createSession();
        try {
            // regexp_replace with the 'g' flag is a PostgreSQL function, so this query needs that
            // database. The subquery pairs distinct non-deleted parties with non-empty numbers
            // whose digits are equal.
            Query query = session.createQuery(
                    "SELECT NEW " + DuplicatePartySummary.class.getName()
                            + "(org.id, org.vatNumber, org.name) "
                            + "FROM Organization org "
                            + "WHERE org.deleted = false AND org.vatNumber IN "
                            + "(SELECT p1.vatNumber FROM Party p1, Party p2 "
                            + "WHERE p1.vatNumber IS NOT null AND p1.vatNumber != '' AND p1.deleted = false AND "
                            + "p2.vatNumber IS NOT null AND p2.vatNumber != '' AND p2.deleted = false AND "
                            + "regexp_replace(p1.vatNumber, '[^0-9]', '', 'g') = "
                            + "regexp_replace(p2.vatNumber, '[^0-9]', '', 'g') AND "
                            + "p1 != p2 "
                            + "GROUP BY p1.vatNumber ORDER BY regexp_replace(p1.vatNumber, '[^0-9]', '', 'g')) "
                            + "ORDER BY regexp_replace(org.vatNumber, '[^0-9]', '', 'g')");
            return query.list();
        } finally {
            session.close();
        }
    }
}
