/*
 * Reads SalesInterval rows through HQL and Criteria on the session given to getInstance, which
 * builds a new DAO on each call. Most lookups order by the embedded dateInterval.fromDate. They
 * return one row by offset, the first or last interval started in a month, the one covering a
 * moment, or filtered lists driven by SalesIntervalSearchData. findAll gets its WHERE text from
 * createAndHqlClause and must bind the same parameters under the same null checks.
 */
package si.quasara.blagajna.sale.dao;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.hibernate.Criteria;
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
	 * offsetFromLast counts back from the newest start: 0 gives the latest interval and 1 the one
	 * before it. The result is null when the unit has no more than offsetFromLast intervals.
	 */
	public SalesInterval findSalesInterval(Party organizationUnit, int offsetFromLast) {
		Query query = getSession().createQuery("FROM SalesInterval WHERE organizationUnit = :organizationUnit ORDER BY dateInterval.fromDate DESC");
		query.setEntity("organizationUnit", organizationUnit);
		query.setFirstResult(offsetFromLast);
		query.setMaxResults(1);

		return (SalesInterval) query.uniqueResult();
	}

	/**
	 * Uses the same ordering and offset as findSalesInterval, but selects only the embedded
	 * DateTimeInterval rather than the whole entity.
	 */
	public DateTimeInterval findSalesDateInterval(Party organizationUnit, int offsetFromLast) {
		Query query = getSession().createQuery("SELECT si.dateInterval FROM SalesInterval si WHERE si.organizationUnit = :organizationUnit ORDER BY si.dateInterval.fromDate DESC");
		query.setEntity("organizationUnit", organizationUnit);
		query.setFirstResult(offsetFromLast);
		query.setMaxResults(1);

		return (DateTimeInterval) query.uniqueResult();
	}

	public SalesInterval findLastSalesIntervalInMonth(Party organizationUnit, Date date) {
		return findSalesIntervalInMonth(organizationUnit, date, false);
	}

	public SalesInterval findFirstSalesIntervalInMonth(Party organizationUnit, Date date) {
		return findSalesIntervalInMonth(organizationUnit, date, true);
	}

	/**
	 * fromDate must lie in [date, monthEnd), where date has been truncated by truncToMonth and
	 * monthEnd is one month later. findFirst sorts ascending so the earliest start in the month is
	 * taken; otherwise the latest start is taken. The result is null when no interval starts in
	 * that span.
	 */
	public SalesInterval findSalesIntervalInMonth(Party organizationUnit, Date date, boolean findFirst) {
		String sort = findFirst ? "ASC" : "DESC";
		date = DateUtils.truncToMonth(date);
		Date monthEnd = DateUtils.addMonths(date, 1);

		Query query = getSession().createQuery("FROM SalesInterval WHERE organizationUnit = :organizationUnit AND dateInterval.fromDate < :monthEnd AND dateInterval.fromDate >= :date ORDER BY dateInterval.fromDate " + sort);
		query.setEntity("organizationUnit", organizationUnit);
		query.setDate("date", date);
		query.setDate("monthEnd", monthEnd);
		query.setMaxResults(1);

		Iterator iter = query.iterate();
		return iter.hasNext() ? (SalesInterval) iter.next() : null;
	}

	public boolean isInSalesInterval(Party organizationUnit, Date date, boolean onlyInProgress) {
		return getSalesIntervalOnDate(organizationUnit, date, onlyInProgress) != null;
	}

	/**
	 * An interval covers date when it started strictly before date and either has no toDate or
	 * ends after date. With onlyInProgress, only intervals without a toDate count, so a closed
	 * interval that spanned date is ignored. Only the first match from the iterator is returned.
	 */
	public SalesInterval getSalesIntervalOnDate(Party organizationUnit, Date date, boolean onlyInProgress) {
		final String inProgressCondition = onlyInProgress ?
			"AND dateInterval.toDate IS NULL" :
			"AND (dateInterval.toDate > :date OR dateInterval.toDate IS NULL)";

		Query query = getSession().createQuery("FROM SalesInterval"
			+ " WHERE organizationUnit = :organizationUnit AND dateInterval.fromDate < :date "
			+ inProgressCondition);
		query.setEntity("organizationUnit", organizationUnit);
		// setTimestamp keeps the time of day, so this check works at the exact moment, unlike the
		// date-only bindings in findSalesIntervalInMonth.
		query.setTimestamp("date", date);

		Iterator iter = query.iterate();
		return iter.hasNext() ? (SalesInterval) iter.next() : null;
	}

	public SalesInterval getSalesIntervalForDate(Party organizationUnit, Date date) {
		// An interval matches when the database's date_trunc of its start to the day equals date,
		// which is bound through setDate without its time part.
		Query query = getSession().createQuery("FROM SalesInterval WHERE organizationUnit = :organizationUnit AND date_trunc('day',dateInterval.fromDate) = :date");
		query.setEntity("organizationUnit", organizationUnit);
		query.setDate("date", date);

		Iterator iter = query.iterate();
		return iter.hasNext() ? (SalesInterval) iter.next() : null;
	}

	@SuppressWarnings("unchecked")
	public List<SalesInterval> findSalesIntervalsByPeriod(SalesIntervalSearchData searchData) {
		Criteria criteria = createCriteria();
		if (searchData.getFromDate() != null) {
			criteria.add(Expression.ge("dateInterval.fromDate", searchData.getFromDate()));
		}
		if (searchData.getToDate() != null) {
			// The end bound is the day after the search end, so intervals that finish at any time
			// on the last search day still match. Intervals with a null toDate fail this
			// comparison in SQL and are excluded.
			Date nextDay = DateUtils.getNextDay(searchData.getToDate());
			criteria.add(Expression.le("dateInterval.toDate", nextDay));
		}
		if (searchData.getStartedUser() != null) {
			criteria.add(Expression.eq("begunByUser", searchData.getStartedUser()));
		}
		if (searchData.getFinishedUser() != null) {
			criteria.add(Expression.eq("finishedByUser", searchData.getFinishedUser()));
		}

		return criteria.list();
	}

	@SuppressWarnings("unchecked")
	public List<SalesInterval> findAll(SalesIntervalSearchData searchData, Integer maxResults) {
		StringList conditionList = createAndHqlClause(searchData);
		StringList andConditionList = new StringList(" AND", true);

		StringList allConditions = HqlUtils.createAllConditionHqlClause(andConditionList, conditionList);

		StringBuffer sbuf = new StringBuffer()
				.append("SELECT DISTINCT si FROM SalesInterval si");
		if (!allConditions.isEmpty()) {
			sbuf.append(" WHERE").append(allConditions.toString());
		}
		sbuf.append(" ORDER BY si.dateInterval.fromDate");

		Query q = getSession().createQuery(sbuf.toString());
		// Each binding mirrors a condition that createAndHqlClause adds under the same null check.
		// Binding a name whose condition is absent, or skipping one that is present, makes the
		// query fail.
		if (searchData.getOrganizationUnit() != null) {
			q.setLong("organizationUnit", searchData.getOrganizationUnit().getGuid());
		}
		if (searchData.getStartedUser() != null) {
			q.setLong("begunByUser", searchData.getStartedUser().getGuid());
		}
		if (searchData.getFinishedUser() != null) {
			q.setLong("finishedByUser", searchData.getFinishedUser().getGuid());
		}
		if (searchData.getFromDate() != null) {
			q.setTimestamp("fromDate", searchData.getFromDate());
		}
		if (searchData.getToDate() != null) {
			q.setTimestamp("toDate", searchData.getToDate());
		}
		// With a null maxResults the result is not limited.
		if (maxResults != null) {
			q.setMaxResults(maxResults);
		}

		return q.list();
	}

	public List<SalesInterval> findAllStartedInInterval(DateTimeInterval interval) {
		return findAllStartedInInterval(interval, null);
	}

	@SuppressWarnings("unchecked")
	public List<SalesInterval> findAllStartedInInterval(DateTimeInterval interval, Party organizationUnit) {
		// "WHERE 1=1" lets every optional condition start with AND, whichever of them are present.
		Query salesIntervalsQuery = getSession().createQuery("FROM SalesInterval si WHERE 1=1 "
				+ (organizationUnit == null ? "" : "AND si.organizationUnit = :organizationUnit ")
				+ DateTimeInterval.Hql.createDateIntervalCondition("AND ", interval, "si.dateInterval.fromDate")
				+ "ORDER BY si.dateInterval.fromDate DESC");

		if (interval != null) {
			DateTimeInterval.Hql.setQueryParameters(salesIntervalsQuery, interval);
		}
		if (organizationUnit != null) {
			salesIntervalsQuery.setEntity("organizationUnit", organizationUnit);
		}

		return (List<SalesInterval>) salesIntervalsQuery.list();
	}


	public List<SalesInterval> findRecentSalesIntervals(Party organizationUnit,	int numberOfIntervals) {
		return findRecentSalesIntervals(organizationUnit.getId(), numberOfIntervals);
	}

	@SuppressWarnings("unchecked")
	public List<SalesInterval> findRecentSalesIntervals(Long organizationUnitId, int numberOfIntervals) {
		Query query = getSession().createQuery(
				"FROM SalesInterval si"
				+ " WHERE si.organizationUnit.id = :organizationUnitId"
				+ " ORDER BY si.dateInterval.fromDate DESC");
		query.setParameter("organizationUnitId", organizationUnitId);
		// Zero means no limit, so all intervals of the unit are returned, newest first.
		if (numberOfIntervals != 0) {
			query.setMaxResults(numberOfIntervals);
		}

		return (List<SalesInterval>) query.list();
	}

	/**
	 * The party filters compare guid properties, which matches findAll binding the parties' guids.
	 * toDate limits the start date, not the end date, so any interval started within [fromDate,
	 * toDate] matches regardless of when it ended, unlike findSalesIntervalsByPeriod.
	 */
	private StringList createAndHqlClause(SalesIntervalSearchData searchData) {
		StringList conditionList = new StringList(" AND", true);

		if (searchData.getOrganizationUnit() != null) {
			conditionList.add(" si.organizationUnit.guid = :organizationUnit ");
		}
		if (searchData.getStartedUser() != null) {
			conditionList.add(" si.begunByUser.guid = :begunByUser ");
		}
		if (searchData.getFinishedUser() != null) {
			conditionList.add(" si.finishedByUser.guid = :finishedByUser ");
		}
		if (searchData.getFromDate() != null) {
			conditionList.add(" si.dateInterval.fromDate >= :fromDate ");
		}
		if (searchData.getToDate() != null) {
			conditionList.add(" si.dateInterval.fromDate <= :toDate ");
		}

		return conditionList;
	}
}
