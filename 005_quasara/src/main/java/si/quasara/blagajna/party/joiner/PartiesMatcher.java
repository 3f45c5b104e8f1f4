/*
 * Finds join candidates in two steps: one query loads summaries of non-deleted organizations whose
 * VAT number shares its digits with another non-deleted party, then the summaries are grouped by
 * digit-only VAT while progress is reported, and single-member groups are removed.
 */
package si.quasara.blagajna.party.joiner;

import java.math.BigDecimal;
import java.util.List;

import org.hibernate.Query;
import org.hibernate.Session;

import si.quasara.common.ProgressCallBack;
import si.quasara.common.hibernate.HibernateUtils;

public class PartiesMatcher {

  public JoinCandidates getJoinCandidates(ProgressCallBack progressCallBack) {
    progressCallBack.updateProgress(0);
    List<DuplicatePartySummary> allOrganizationsSummaries = getAllOrgSummaries();
    return getDuplicates(allOrganizationsSummaries, progressCallBack);
  }

  // združi organizacije po davčni številki in obdrži le podvojene
  private JoinCandidates getDuplicates(List<DuplicatePartySummary> allOrganizationsSummaries,
                                       ProgressCallBack progressCallBack) {
    int count = 0;
    JoinCandidates candidates = new JoinCandidates();
    for (DuplicatePartySummary summary : allOrganizationsSummaries) {
      count++;
      candidates.add(summary);
      // Percent done, truncated: 3 of 7 gives 300/7 = 42.8571 at scale 4, so 42; an empty list
      // never enters the loop, so there is no division by zero.
      int progressPercentage = new BigDecimal(count * 100).
              divide(new BigDecimal(allOrganizationsSummaries.size()),4).intValue();
      progressCallBack.updateProgress(progressPercentage);
    }
    // The subquery matches against any Party while the outer query keeps only Organization rows,
    // so a VAT can qualify and still leave one organization; this drops such groups.
    candidates.removeSingles();
    return candidates;
  }

  private List<DuplicatePartySummary> getAllOrgSummaries() {
    Session session = HibernateUtils.createSession();
    List<DuplicatePartySummary> list;
    try {
      // Inner self-join pairs distinct parties whose VAT numbers match once non-digits are
      // stripped, e.g. "SI 123" and "123" both become 123.
      Query q = session.createQuery(
        "SELECT NEW si.quasara.blagajna.party.joiner.DuplicatePartySummary(org.id, org.vatNumber, org.name) " +
        "FROM Organization org " +
        "WHERE org.deleted = false AND " +
        "org.vatNumber IN (" +
        "SELECT p1.vatNumber " +
        "FROM Party p1, Party p2 " +
        "WHERE " +
          "p1.vatNumber IS NOT null AND " +
          "p1.vatNumber != '' AND " +
          "p1.deleted = false AND " +
          "p2.vatNumber IS NOT null AND " +
          "p2.vatNumber != '' AND " +
          "p2.deleted = false AND " +
          "regexp_replace(p1.vatNumber, '[^0-9]', '', 'g') = " +
          "regexp_replace(p2.vatNumber, '[^0-9]', '', 'g') AND " +
          "p1 != p2 " +
        "GROUP BY p1.vatNumber " +
        "ORDER BY regexp_replace(p1.vatNumber, '[^0-9]', '', 'g')" +
      ") ORDER BY regexp_replace(org.vatNumber, '[^0-9]', '', 'g')");
    list = q.list();
    } finally {
      session.close();
    }
    return list;
  }
}
