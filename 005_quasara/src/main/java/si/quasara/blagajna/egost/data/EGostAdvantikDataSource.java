/*
 * Loads, once at construction, every guest presence whose registeredOn is still null, through a
 * Hibernate constructor query that also yields guest, person, address and service point data. The
 * list is kept as a read-only snapshot and returned by getSummaries. markGuestsRegistered stamps
 * registeredOn with the current time for exactly the ids in that snapshot, in one transaction, so
 * presences created after construction are not marked.
 */
package si.quasara.blagajna.egost.data;

import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.inventory.gui.guestarrivals.GuestPresenceSummary;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.hibernate.util.HqlUtils;

public class EGostAdvantikDataSource implements EGostDataSource {

    private List<GuestPresenceSummary> summaries;

    public EGostAdvantikDataSource() {
        Session session = HibernateUtils.createSession();
        try {
            // LEFT JOINs keep presences that lack a guest, party, address or service point;
            // grouping on every non-aggregated column gives one row per presence, with each of its
            // addresses rendered as "line, zip city" and passed to aggr_concat.
            Query query = session.createQuery("SELECT new si.quasara.blagajna.inventory.gui.guestarrivals.GuestPresenceSummary(" +
                    "ga.id, ga.dateInterval, g.name, p.lastName, p.firstName, p.birthDate, p.placeOfBirth, " +
                    "p.citizenship, sp.name, aggr_concat((gadd.fields.addressLine || ', ' || gadd.fields.post.zipCode || ' ' || gadd.fields.post.city))) " +
                    "FROM GuestPresence ga LEFT JOIN ga.guest g LEFT JOIN ga.guest.party p LEFT JOIN p.geographicAddresses gadd " +
                    "LEFT JOIN ga.servicePoint sp " +
                    "WHERE ga.registeredOn IS NULL " +
                    "GROUP BY ga.id, ga.dateInterval, g.name, p.lastName, p.firstName, p.birthDate, p.placeOfBirth, " +
                    "p.citizenship, sp.name");
            // Read-only, so callers cannot change the set of ids that markGuestsRegistered will
            // update.
            this.summaries = Collections.unmodifiableList(query.list());
        } finally {
            session.close();
        }
    }

    @Override
    public List<GuestPresenceSummary> getSummaries() {
        return summaries;
    }

    @Override
    public void markGuestsRegistered() {
        // The set drops duplicate ids before they go into the IN clause.
        Set<Long> ids = new HashSet<Long>();
        for (GuestPresenceSummary presenceSummary : summaries) {
            ids.add(presenceSummary.getId());
        }

        Session session = HibernateUtils.createSession();
        try {
            Transaction tx = session.beginTransaction();
            session.createQuery("UPDATE GuestPresence SET registeredOn = :now WHERE id IN " +
                                    HqlUtils.buildInClause(ids))
                .setParameter("now", new Date())
                .executeUpdate();
            // The update becomes durable only here; if executeUpdate throws, no commit happens
            // before the session is closed.
            tx.commit();
        } finally {
            session.close();
        }
    }

}
