/*
 * Creates, deletes, finds and counts Registration rows that are keyed by organization unit, daily
 * offer type, party and date. register first looks for an existing row and reuses it, so repeated
 * calls for one key update that row rather than add another, then it sets the catalog product and
 * saves. The range overloads either loop day by day through register or delete in bulk. Most
 * methods use the caller's session, while getMealRegistrationCount opens and closes its own.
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
	 * Passes a null product, so an existing registration for that day has its catalog product
	 * cleared.
	 */
	public static void register(Party organizationUnit, DailyOfferType dailyOfferType, Party party, Date date, Session session) {
		register(organizationUnit, dailyOfferType, party, date, null, session);
	}
	
	public static Registration register(Party organizationUnit, DailyOfferType dailyOfferType, Party party, Date date, CatalogProduct catalogProduct, Session session) {
		// Looking the row up first makes a second register call for the same key update the row
		// instead of creating a duplicate.
		Registration registration = getRegistration(organizationUnit, dailyOfferType, party, date, session);
		if(registration == null) {
			registration = new Registration(organizationUnit, dailyOfferType, party, date);
		}
		registration.setCatalogProduct(catalogProduct);
		registration.save(session);
		return registration;
	}
	
	/**
	 * Both ends are inclusive because the loop runs while the date is not after toDate. For
	 * example, from the 1st to the 3rd gives three register calls. If fromDate is after toDate,
	 * nothing is registered. Each day's product is set to null.
	 */
	public static void register(Party organizationUnit, DailyOfferType dailyOfferType, Party party, DateInterval dateInterval, Session session) {
		Date date = dateInterval.getFromDate();
		while(!date.after(dateInterval.getToDate())) {
			register(organizationUnit, dailyOfferType, party, date, session);
			date = DateUtils.getNextDay(date);
		}
	}
	
	public static void unregister(Party organizationUnit, DailyOfferType dailyOfferType, Party party, DateInterval dateInterval, Session session) {
		// A bulk HQL delete removes matching rows without loading them, so Registration.delete is
		// not run for them. BETWEEN includes both end dates.
		Query q = session.createQuery("DELETE FROM Registration WHERE "
			+ "organizationUnit = :orgUnit "
			+ "AND dailyOfferType = :dailyOfferType "
			+ "AND party = :party "
			+ "AND date BETWEEN :dateFrom AND :dateTo").
		setParameter("orgUnit", organizationUnit).
		setParameter("dailyOfferType", dailyOfferType).
		setParameter("party", party).
		setParameter("dateFrom", dateInterval.getFromDate()).
		setParameter("dateTo", dateInterval.getToDate());
		
		q.executeUpdate();
	}
	
	public static void unregister(Party organizationUnit, DailyOfferType dailyOfferType, Party party, Date date, Session session) {
		// Does nothing when no registration exists for that key.
		Registration registration = getRegistration(organizationUnit, dailyOfferType, party, date, session);
		if(registration != null) {
			registration.delete(session);
		}
	}
	
	public static Registration getRegistration(Party orgUnit, DailyOfferType dailyOfferType, Party party, Date date, Session session) {
		// setMaxResults(1) returns one row even if duplicates exist, and returns null when there
		// is none.
		Query q = session.createQuery("SELECT r FROM Registration r WHERE "
			+ "r.party = :party "
			+ "AND r.dailyOfferType = :dailyOfferType "
			+ "AND r.date = :date "
			+ "AND r.organizationUnit = :orgUnit").
		setParameter("date", date).
		setParameter("party", party).
		setParameter("dailyOfferType", dailyOfferType).
		setParameter("orgUnit", orgUnit).
		setMaxResults(1);
		
		return (Registration)q.uniqueResult();
	}
	
	public static int getRegistrationCount(Party orgUnit, Date date) {
		// With null offer type and product, no extra filter is added, so this counts every
		// registration of the unit on that date.
		return getMealRegistrationCount(orgUnit, date, null, null);
	}
	
	public static int getMealRegistrationCount(Party orgUnit, Date date, DailyOfferType offerType, CatalogProduct catalogProduct) {
		Session session = HibernateUtils.createSession();
		try {
			// Each optional clause is added only when its filter is non-null, and its parameter is
			// bound only then, because Hibernate rejects binding a name the query does not
			// contain.
			Query q = session.createQuery("SELECT COUNT(*) FROM Registration r WHERE r.date = :date AND r.organizationUnit = :orgUnit "
				+ (offerType == null ? "" : "AND r.dailyOfferType = :offerType ")
				+ (catalogProduct == null ? "" : "AND r.catalogProduct = :product"));
			q.setParameter("date", date);
			q.setParameter("orgUnit", orgUnit);
			if(offerType != null) {
				q.setParameter("offerType", offerType);
			}
			if(catalogProduct != null) {
				q.setParameter("product", catalogProduct);
			}
			
			// COUNT comes back as a Long and is narrowed to int.
			return (int)((Long)q.uniqueResult()).longValue();
		} finally {
			// The session this method opened is closed even when the query throws.
			session.close();
		}
	}
	
	public static List<Registration> getRegistrations(Party orgUnit, Party party, DateTimeInterval interval, Session session) {
		return getRegistrations(orgUnit, party, interval, session, null);
	}
	
	public static List<Registration> getRegistrations(Party orgUnit, Party party, DateTimeInterval interval, Session session, String additionalWhereCondition) {
		// Open ends are replaced with DateUtils.MIN_DATE and MAX_DATE, so the BETWEEN always has
		// two bounds.
		Date dateFrom = interval.getFromDate() == null ? DateUtils.MIN_DATE : interval.getFromDate();
		Date dateTo = interval.getToDate() == null ? DateUtils.MAX_DATE : interval.getToDate();
		
		// additionalWhereCondition is inserted as raw HQL just before ORDER BY. It must start with
		// AND and end with a space. It can hold no named parameters, since only dateFrom, dateTo,
		// orgUnit and party are bound before list() runs.
		Query q = session.createQuery("SELECT r FROM Registration r WHERE "
			+ "r.date BETWEEN :dateFrom AND :dateTo "
			+ "AND r.organizationUnit = :orgUnit "
			+ (party == null ? "" : "AND r.party = :party ")
			+ (additionalWhereCondition == null ? "" : additionalWhereCondition)
			+ "ORDER BY r.date, r.dailyOfferType.sortIndex").
		setParameter("dateFrom", dateFrom).
		setParameter("dateTo", dateTo).
		setParameter("orgUnit", orgUnit);
		
		if(party != null) {
			q.setParameter("party", party);
		}
		
		return q.list();
	}
	
	/**
	 * Unlike the interval overload, party is always part of the filter here. Rows are ordered only
	 * by the offer type's sortIndex.
	 */
	public static List<Registration> getRegistrations(Party orgUnit, Party party, Date date, Session session) {
		Query q = session.createQuery("SELECT r FROM Registration r WHERE "
			+ "r.party = :party "
			+ "AND r.date = :date "
			+ "AND r.organizationUnit = :orgUnit "
			+ "ORDER BY r.dailyOfferType.sortIndex").
		setParameter("date", date).
		setParameter("party", party).
		setParameter("orgUnit", orgUnit);
		
		return q.list();
	}
}
