/*
 * Static helpers that create, look up, count and delete meal registrations. Most methods run on
 * the caller's Hibernate session and leave transactions to the caller; getMealRegistrationCount
 * alone opens and closes its own session. A registration is identified by organizational unit,
 * daily offer type, party and date; register reuses an existing row with that key so repeated
 * calls update it instead of adding another.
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

	public static void register(Party organizationUnit, DailyOfferType dailyOfferType, Party party, Date date, Session session) {
		// Passes a null product, so re-registering an existing row through this overload clears
		// any catalog product it already had.
		register(organizationUnit, dailyOfferType, party, date, null, session);
	}
	
	public static MealRegistration register(Party organizationUnit, DailyOfferType dailyOfferType, Party party, Date date, CatalogProduct catalogProduct, Session session) {
		// Looks up the existing row first; only when none exists is a new entity created, so
		// calling this twice for the same key saves one row.
		MealRegistration mealRegistration = getRegistration(organizationUnit, dailyOfferType, party, date, session);
		if (mealRegistration == null) {
			mealRegistration = new MealRegistration(organizationUnit, dailyOfferType, party, date);
		}
		// Always overwrites the product, including with null.
		mealRegistration.setCatalogProduct(catalogProduct);
		mealRegistration.save(session);
		return mealRegistration;
	}
	
	public static void register(Party organizationUnit, DailyOfferType dailyOfferType, Party party, DateInterval dateInterval, Session session) {
		
		Date date = dateInterval.getFromDate();
		// Both ends are inclusive: from 1 to 3 March registers the 1st, 2nd and 3rd. If fromDate
		// is after toDate the loop runs zero times; each day does its own lookup and save.
		while (!date.after(dateInterval.getToDate())) {
			register(organizationUnit, dailyOfferType, party, date, session);
			date = DateUtils.getNextDay(date);
		}
	}
	
	public static void unregister(Party organizationUnit, DailyOfferType dailyOfferType, Party party, DateInterval dateInterval, Session session) {
		// Deletes with one HQL bulk statement instead of loading each entity; BETWEEN includes
		// both end dates.
		Query query = session.createQuery("DELETE FROM MealRegistration WHERE organizationUnit = :orgUnit AND dailyOfferType = :dailyOfferType AND party = :party AND date BETWEEN :dateFrom AND :dateTo")
				.setParameter("orgUnit", organizationUnit)
				.setParameter("dailyOfferType", dailyOfferType)
				.setParameter("party", party)
				.setParameter("dateFrom", dateInterval.getFromDate())
				.setParameter("dateTo", dateInterval.getToDate());
		query.executeUpdate();
	}
	
	public static void unregister(Party organizationUnit, DailyOfferType dailyOfferType, Party party, Date date, Session session) {
		MealRegistration mealRegistration = getRegistration(organizationUnit, dailyOfferType, party, date, session);
		// Deleting an absent registration is a no-op rather than an error.
		if (mealRegistration != null) {
			mealRegistration.delete(session);
		}
	}
	
	public static MealRegistration getRegistration(Party orgUnit, DailyOfferType dailyOfferType, Party party, Date date, Session session) {
		// setMaxResults(1) keeps uniqueResult from throwing if several rows match; it returns null
		// when none match.
		return (MealRegistration)session.createQuery("SELECT r FROM MealRegistration r WHERE r.party = :party AND r.dailyOfferType = :dailyOfferType AND r.date = :date AND " + "r.organizationUnit = :orgUnit" )
			.setParameter("date", date)
			.setParameter("party", party)
			.setParameter("dailyOfferType", dailyOfferType)
			.setParameter("orgUnit", orgUnit)
			.setMaxResults(1).uniqueResult();
	}
	
	public static int getRegistrationCount(Party orgUnit, Date date) {
		// Null type and product drop those conditions, counting every registration for the unit on
		// that date.
		return getMealRegistrationCount(orgUnit, date, null, null);
	}
	
	public static int getMealRegistrationCount(Party orgUnit, Date date, DailyOfferType offerType, CatalogProduct catalogProduct) {
		Session session = HibernateUtils.createSession();
		try {
			// The optional clauses and the parameter bindings below must stay in step: a parameter
			// is bound only when its clause was appended, and binding a name that is absent from
			// the query fails.
			Query q = session.createQuery("SELECT COUNT(*) FROM MealRegistration r WHERE r.date = :date AND r.organizationUnit = :orgUnit " + (offerType == null ? "" : "AND r.dailyOfferType = :offerType ") + (catalogProduct == null ? "" : "AND r.catalogProduct = :product"));
			q.setParameter("date", date);
			q.setParameter("orgUnit", orgUnit);
			if (offerType != null)
				q.setParameter("offerType", offerType);
			if (catalogProduct != null)
				q.setParameter("product", catalogProduct);
			// COUNT yields a Long, which is narrowed to int here.
			return (int)((Long) q.uniqueResult()).longValue();
		} finally {
			session.close();
		}
	}
	
	public static List<MealRegistration> getRegistrations(Party orgUnit, Party party, DateTimeInterval interval, Session session) {
		return getRegistrations(orgUnit, party, interval, session, null);
	}
	
	public static List<MealRegistration> getRegistrations(Party orgUnit, Party party, DateTimeInterval interval, Session session, String additionalWhereCondition) {
		// A null bound is replaced by the extreme date, so an open interval becomes unbounded on
		// that side.
		Date dateFrom = interval.getFromDate() == null ? DateUtils.MIN_DATE : interval.getFromDate();
		Date dateTo = interval.getToDate() == null ? DateUtils.MAX_DATE : interval.getToDate(); 
		// additionalWhereCondition is appended as raw HQL right after the previous condition, so
		// it must start with its own connective such as AND. Results are sorted by date, then by
		// the offer type's sortIndex.
		Query q = session.createQuery("SELECT r FROM MealRegistration r WHERE r.date BETWEEN :dateFrom AND :dateTo AND r.organizationUnit = :orgUnit " +
				(party == null ? "" : "AND r.party = :party ") +
				(additionalWhereCondition == null ? "" : additionalWhereCondition
				) + " ORDER BY r.date, " + "r.dailyOfferType.sortIndex").
		setParameter("dateFrom", dateFrom).setParameter("dateTo", dateTo).setParameter("orgUnit", orgUnit);
		if (party != null) {
			q.setParameter("party", party);
		}
		return q.list();
	}
	
	
	public static MealRegistration getValidRegistration(Party party, boolean onlyNotConsumed, Session session) {
		// Uses the current organizational unit and today's whole day, so the result depends on
		// when and where it is called.
		List<MealRegistration> mealRegistrations = getRegistrations(Party.currentOrganizationUnit(), party, DateTimeInterval.wholeDayToday(), session);
		for (MealRegistration mealRegistration : mealRegistrations) {
			// Returns the first match in date and sortIndex order whose offer type is valid at
			// this moment; with onlyNotConsumed true, registrations that already have an order are
			// skipped.
			if (mealRegistration.getDailyOfferType().isValidNow() && (!onlyNotConsumed || !mealRegistration.isConsumed())) {
				return mealRegistration;
			}
		}
		return null;
	}

	public static List<MealRegistration> getRegistrations(Party orgUnit, Party party, Date date, Session session) {
		// Matches one exact date for one party, ordered by the offer type's sortIndex; unlike the
		// interval overload, party must not be null.
		return session.createQuery("SELECT r FROM MealRegistration r WHERE r.party = :party AND r.date = :date AND " + "r.organizationUnit = :orgUnit " + "ORDER BY r.dailyOfferType.sortIndex").setParameter("date", date).
				setParameter("party", party).setParameter("orgUnit", orgUnit).list();
	}
}
