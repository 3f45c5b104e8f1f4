/*
 * Static helpers that create, delete, look up and count registrations. Registering works as an
 * upsert on organization unit, offer type, party and date: an existing row is reused and its
 * product overwritten. The interval variants either walk the range day by day or issue one bulk
 * delete. Most methods use the caller's session, but the count methods open and close their own.
 */
package si.quasara.blagajna.registration.data;

import java.util.Date;
import java.util.List;

import org.hibernate.Query;
import org.hibernate.Session;

import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.blagajna.product.catalog.data.DailyOfferType;
import si.quasara.common.data.DateInterval;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.DateUtils;

public class RegistrationManager {

    /**
     * Passes a null product, which also clears the product on an existing registration.
     */
    public static void register(Party organizationUnit, DailyOfferType dailyOfferType, Party party, Date date, Session session) {
        register(organizationUnit, dailyOfferType, party, date, null, session);
    }

    /**
     * Looks up first so that a repeated call updates the single row per key instead of inserting a
     * second one.
     */
    public static Registration register(Party organizationUnit, DailyOfferType dailyOfferType, Party party, Date date, CatalogProduct catalogProduct, Session session) {
        Registration registration = getRegistration(organizationUnit, dailyOfferType, party, date, session);
        if (registration == null) {
            registration = new Registration(organizationUnit, dailyOfferType, party, date);
        }
        registration.setCatalogProduct(catalogProduct);
        registration.save(session);
        return registration;
    }

    public static void register(Party organizationUnit, DailyOfferType dailyOfferType, Party party, DateInterval dateInterval, Session session) {
        // Both ends are inclusive; an interval from day 1 to day 3 makes three register calls. If
        // the start is after the end, nothing is registered.
        for (Date date = dateInterval.getFromDate(); !date.after(dateInterval.getToDate()); date = DateUtils.getNextDay(date)) {
            register(organizationUnit, dailyOfferType, party, date, session);
        }
    }

    public static void unregister(Party organizationUnit, DailyOfferType dailyOfferType, Party party, DateInterval dateInterval, Session session) {
        // Deletes matching rows in a single bulk HQL statement without loading the entities.
        // BETWEEN keeps both end dates.
        Query query = session.createQuery("DELETE FROM Registration r WHERE r.organizationUnit = :orgUnit AND r.dailyOfferType = :dailyOfferType AND r.party = :party AND r.date BETWEEN :dateFrom AND :dateTo")
                .setParameter("orgUnit", organizationUnit)
                .setParameter("dailyOfferType", dailyOfferType)
                .setParameter("party", party)
                .setParameter("dateFrom", dateInterval.getFromDate())
                .setParameter("dateTo", dateInterval.getToDate());
        query.executeUpdate();
    }

    public static void unregister(Party organizationUnit, DailyOfferType dailyOfferType, Party party, Date date, Session session) {
        Registration registration = getRegistration(organizationUnit, dailyOfferType, party, date, session);
        // Does nothing when no registration matches.
        if (registration != null) {
            registration.delete(session);
        }
    }

    public static Registration getRegistration(Party orgUnit, DailyOfferType dailyOfferType, Party party, Date date, Session session) {
        // setMaxResults(1) makes uniqueResult return the first match or null instead of failing on
        // duplicates. With no ORDER BY, which match comes back is unspecified.
        return (Registration) session.createQuery("SELECT r FROM Registration r WHERE r.party = :party AND r.dailyOfferType = :dailyOfferType AND r.date = :date AND r.organizationUnit = :orgUnit")
                .setParameter("date", date)
                .setParameter("party", party)
                .setParameter("dailyOfferType", dailyOfferType)
                .setParameter("orgUnit", orgUnit)
                .setMaxResults(1)
                .uniqueResult();
    }
    public static int getRegistrationCount(Party orgUnit, Date date) {
        // Null offer type and product drop both filters, so every registration of the unit on that
        // day is counted.
        return getMealRegistrationCount(orgUnit, date, null, null);
    }

    public static int getMealRegistrationCount(Party orgUnit, Date date, DailyOfferType offerType, CatalogProduct catalogProduct) {
        Session session = HibernateUtils.createSession();
        try {
            // Each null filter leaves out both its clause and its parameter, so the two always
            // match. The COUNT comes back as a Long and is narrowed to int.
            Query q = session.createQuery("SELECT COUNT(*) FROM Registration r WHERE r.date = :date AND r.organizationUnit = :orgUnit "
                    + (offerType == null ? "" : "AND r.dailyOfferType = :offerType ")
                    + (catalogProduct == null ? "" : "AND r.catalogProduct = :product")
                    );
            q.setParameter("date", date);
            q.setParameter("orgUnit", orgUnit);
            if (offerType != null) {
                q.setParameter("offerType", offerType);
            }
            if (catalogProduct != null) {
                q.setParameter("product", catalogProduct);
            }
            return ((Long) q.uniqueResult()).intValue();
        } finally {
            // The session is created here, so it is closed even if the query fails.
            session.close();
        }
    }

    public static List<Registration> getRegistrations(Party orgUnit, Party party, DateTimeInterval interval, Session session) {
        return getRegistrations(orgUnit, party, interval, session, null);
    }

    public static List<Registration> getRegistrations(Party orgUnit, Party party, DateTimeInterval interval, Session session, String additionalWhereCondition) {
        // A missing end widens the range to the DateUtils minimum or maximum.
        Date dateFrom = interval.getFromDate() == null ? DateUtils.MIN_DATE : interval.getFromDate();
        Date dateTo = interval.getToDate() == null ? DateUtils.MAX_DATE : interval.getToDate();

        return session.createQuery("SELECT r FROM Registration r WHERE r.party = :party AND r.date BETWEEN :dateFrom AND :dateTo " +
            "AND r.organizationUnit = :orgUnit "
                + (additionalWhereCondition == null ? "" : additionalWhereCondition)
            + "ORDER BY r.date, r.dailyOfferType.sortIndex")
                .setParameter("dateFrom", dateFrom)
                .setParameter("dateTo", dateTo)
                .setParameter("orgUnit", orgUnit)
                .setParameter("party", party)
                .list();
    }

    /**
     * Covers a single day, ordered by the offer type's sort index.
     */
    public static List<Registration> getRegistrations(Party orgUnit, Party party, Date date, Session session) {
        return session.createQuery("SELECT r FROM Registration r WHERE r.party = :party AND r.date = :date " +
                "AND r.organizationUnit = :orgUnit " +
                "ORDER BY r.dailyOfferType.sortIndex")
                .setParameter("date", date)
                .setParameter("party", party)
                .setParameter("orgUnit", orgUnit)
                .list();
    }
}
