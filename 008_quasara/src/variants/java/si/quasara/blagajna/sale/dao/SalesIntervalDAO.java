/*
 * Queries SalesInterval records. Each has a dateInterval whose fromDate starts a sales period for
 * an organization unit, and a null toDate marks an interval still in progress. Recency lookups
 * sort by fromDate descending and skip an offset, month lookups bound fromDate to one calendar
 * month, and the search methods build Criteria or HQL from whichever SalesIntervalSearchData
 * fields are set. The private constructor leaves getInstance as the way to get a DAO bound to a
 * session.
 */
package si.quasara.blagajna.sale.dao;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.Hibernate;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.criterion.Expression;

import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.sale.data.SalesInterval;
import si.quasara.blagajna.sale.gui.salesinterval.SalesIntervalSearchData;
import si.quasara.common.dao.GenericDAO;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.hibernate.util.HqlUtils;
import si.quasara.common.util.DateUtils;
import si.quasara.common.util.StringList;

public class SalesIntervalDAO extends GenericDAO<SalesInterval, Long> {
	
	private SalesIntervalDAO(Session session) {
		super(SalesInterval.class, session);
	}
	
	public static SalesIntervalDAO getInstance(Session session) {
		return new SalesIntervalDAO(session);
	}
	
	/**
	 * An offset of 0 gives the latest interval and 1 gives the one before it. An offset past the
	 * last row gives null.
	 */
	public SalesInterval findSalesInterval(Party organizationUnit, int offsetFromLast) {
		Query query = getSession().createQuery("FROM SalesInterval WHERE organizationUnit = :organizationUnit ORDER BY dateInterval.fromDate DESC");
		query.setEntity("organizationUnit", organizationUnit);
		query.setFirstResult(offsetFromLast);
		query.setMaxResults(1);
		return (SalesInterval)query.uniqueResult();
	}
	
	/**
	 * Uses the same ordering and offset as findSalesInterval but loads only the embedded date
	 * interval.
	 */
	public DateTimeInterval findSalesDateInterval(Party organizationUnit, int offsetFromLast) {
		Query query = getSession().createQuery("SELECT si.dateInterval FROM SalesInterval si WHERE si.organizationUnit = :organizationUnit ORDER BY si.dateInterval.fromDate DESC");
		query.setEntity("organizationUnit", organizationUnit);
		query.setFirstResult(offsetFromLast);
		query.setMaxResults(1);
		return (DateTimeInterval)query.uniqueResult();
	}

	/** Find last sales interval in a month that points to date. **/
	public SalesInterval findLastSalesIntervalInMonth(Party organizationUnit, Date date) {
		return findSalesIntervalInMonth(organizationUnit, date, false);
	}
	
	/** Find first sales interval in a month that points to date. **/
	public SalesInterval findFirstSalesIntervalInMonth(Party organizationUnit, Date date) {
		return findSalesIntervalInMonth(organizationUnit, date, true);
	}	
	/** 
	 * Find closest sales interval in a month that points to date.
	 * findFirst == true finds interval with the smallest possible from date,
	 * findFirst == false finds interval with the largest possible from date.
	 */
	public SalesInterval findSalesIntervalInMonth(Party organizationUnit, Date date, boolean findFirst) {
		// The day part of date is dropped by truncating to the month. For example, 17 March
		// becomes the range from 1 March up to but not including 1 April. Ascending order gives
		// the earliest start and descending gives the latest.
		Date d = date;
		String sort="DESC";
		if (findFirst) sort="ASC";
		d = DateUtils.truncToMonth(d);
		Date monthEnd = DateUtils.addMonths(d,1);
		Query query = getSession().createQuery("FROM SalesInterval WHERE organizationUnit = :organizationUnit AND " +
					"dateInterval.fromDate < :monthEnd AND dateInterval.fromDate >= :date ORDER BY dateInterval.fromDate "+sort);
		query.setEntity("organizationUnit", organizationUnit);
		query.setDate("date", d);
		query.setDate("monthEnd", monthEnd);
		query.setMaxResults(1);
		// Returns the single row if there is one, otherwise null.
		for(Iterator iter = query.iterate();iter.hasNext();) {
			return (SalesInterval) iter.next();
		}
		return null;
	}
	
	public boolean isInSalesInterval(Party organizationUnit, Date date, boolean onlyInProgress) {
		return getSalesIntervalOnDate(organizationUnit, date, onlyInProgress) != null;
	}
	
	public SalesInterval getSalesIntervalOnDate(Party organizationUnit, Date date, boolean onlyInProgress) {
		// When onlyInProgress is true, the interval must still be open. Otherwise it must end
		// after date or be open. fromDate must be strictly before date, so an interval starting
		// exactly at date does not match.
		String inProgressCondition = onlyInProgress ? "AND dateInterval.toDate IS NULL" : "AND (dateInterval.toDate > :date OR dateInterval.toDate IS NULL)";
		Query query = getSession().createQuery("FROM SalesInterval WHERE organizationUnit = :organizationUnit AND dateInterval.fromDate < :date " + inProgressCondition);
		query.setEntity("organizationUnit", organizationUnit);
		query.setTimestamp("date", date);
		// Only the first match is returned. Closing the iterator releases the result set that
		// iterate keeps open until it is exhausted.
		for(Iterator iter = query.iterate();iter.hasNext();) {
			SalesInterval salesInterval = (SalesInterval) iter.next();
			Hibernate.close(iter);
			return salesInterval;
		}
		return null;
	}

	/**
	 * This filter checks toDate against the end of the search, while findAll compares fromDate
	 * with it.
	 */
	public List<SalesInterval> findSalesIntervalsByPeriod(SalesIntervalSearchData searchData) {
		Criteria criteria = createCriteria();
		
		if (searchData.getFromDate() != null) criteria.add(Expression.ge("dateInterval.fromDate", searchData.getFromDate()));
		if (searchData.getToDate() != null) {
			// The upper bound is moved one day past the requested end date. An interval with a
			// null toDate never satisfies this comparison, so open intervals are left out whenever
			// an end date is given.
			Date nextDay = DateUtils.getNextDay(searchData.getToDate());
			criteria.add(Expression.le("dateInterval.toDate", nextDay));
		}
		if (searchData.getStartedUser() != null) criteria.add(Expression.eq("begunByUser", searchData.getStartedUser()));
		if (searchData.getFinishedUser() != null) criteria.add(Expression.eq("finishedByUser", searchData.getFinishedUser()));
		
		return criteria.list();
	}
	
	/**
	 * Binds only the parameters for fields that are set, mirroring createAndHqlClause. The two
	 * methods must stay in step, because binding a name the HQL lacks fails. Parties are matched
	 * by guid through setLong. A null maxResults means no limit.
	 */
	public List<SalesInterval> findAll(SalesIntervalSearchData searchData, Integer maxResults) {
		StringList conditionList = createAndHqlClause(searchData);
		StringList andConditionList = new StringList(" AND", true);
		StringList allConditions = HqlUtils.createAllConditionHqlClause(andConditionList, conditionList);
		StringBuffer sbuf = new StringBuffer();
		
		sbuf.append("SELECT DISTINCT si FROM SalesInterval si");
		// When no search field is set, the query has no WHERE clause and returns every interval.
		if(!allConditions.isEmpty()) {
			sbuf.append(" WHERE").append(allConditions.toString());
		}
		sbuf.append(" ORDER BY si.dateInterval.fromDate");
		
		Query q = getSession().createQuery(sbuf.toString());
		if(searchData.getOrganizationUnit() != null) {
			q.setLong("organizationUnit", searchData.getOrganizationUnit().getGuid());
		}
		if(searchData.getStartedUser() != null) {
			q.setLong("begunByUser", searchData.getStartedUser().getGuid());
		}
		if(searchData.getFinishedUser() != null) {
			q.setLong("finishedByUser", searchData.getFinishedUser().getGuid());
		}
		if(searchData.getFromDate() != null) {
			q.setTimestamp("fromDate", searchData.getFromDate());
		}
		if(searchData.getToDate() != null) {
			q.setTimestamp("toDate", searchData.getToDate());
		}
		if(maxResults != null) {
			q.setMaxResults(maxResults);
		}
		
		return q.list();
	}
	
	/**
	 * Poisce vse obracunske intervale, zacete v podanem intervalu.
	 */
	public List<SalesInterval> findAllStartedInInterval(DateTimeInterval interval) {
		return findAllStartedInInterval(interval, null);
	}
	
	/**
	 * Poisce vse obracunske intervale, zacete v podanem intervalu.
	 */
	public List<SalesInterval> findAllStartedInInterval(DateTimeInterval interval, Party organizationUnit) {
		// The "1=1" lets each optional condition begin with AND, whether or not a condition comes
		// before it.
		Query salesIntervalsQuery = getSession().createQuery(
			"FROM SalesInterval si "
			+ "WHERE 1=1 "
			+ (organizationUnit == null ? "" : "AND si.organizationUnit = :organizationUnit ")
			+ DateTimeInterval.Hql.createDateIntervalCondition("AND ", interval, "si.dateInterval.fromDate")
			+ "ORDER BY si.dateInterval.fromDate DESC"
		);
		if(interval != null) {
			DateTimeInterval.Hql.setQueryParameters(salesIntervalsQuery, interval);
		}
		if(organizationUnit != null) {
			salesIntervalsQuery.setEntity("organizationUnit", organizationUnit);
		}
		return salesIntervalsQuery.list();
	}
	
	public List<SalesInterval> findRecentSalesIntervals(Party organizationUnit, int numberOfIntervals) {
		// organizationUnit must not be null, since its id is read directly.
		return findRecentSalesIntervals(organizationUnit.getId(), numberOfIntervals);
	}
	
	public List<SalesInterval> findRecentSalesIntervals(Long organizationUnitId, int numberOfIntervals) {
		Query query = getSession().createQuery("FROM SalesInterval si WHERE si.organizationUnit.id = :organizationUnitId ORDER BY si.dateInterval.fromDate DESC");
		query.setParameter("organizationUnitId", organizationUnitId);
		// A count of 0 means no limit, so every interval of the unit is returned, newest first.
		if(numberOfIntervals != 0) {
			query.setMaxResults(numberOfIntervals);
		}
		return query.list();
	}
	
	//
	// Helper methods
	//
	
	private StringList createAndHqlClause(SalesIntervalSearchData searchData) {
		// Each condition's named parameter matches one bound in findAll. toDate is compared with
		// fromDate, so it selects intervals that started by that time, whenever they ended.
		StringList conditionList = new StringList(" AND", true);
		if(searchData.getOrganizationUnit() != null) {
			conditionList.add(" si.organizationUnit.guid = :organizationUnit ");
		}
		if(searchData.getStartedUser() != null) {
			conditionList.add(" si.begunByUser.guid = :begunByUser ");
		}
		if(searchData.getFinishedUser() != null) {
			conditionList.add(" si.finishedByUser.guid = :finishedByUser ");
		}
		if(searchData.getFromDate() != null) {
			conditionList.add(" si.dateInterval.fromDate >= :fromDate ");
		}
		if(searchData.getToDate() != null) {
			conditionList.add(" si.dateInterval.fromDate <= :toDate ");
		}
		return conditionList;
	}
}
