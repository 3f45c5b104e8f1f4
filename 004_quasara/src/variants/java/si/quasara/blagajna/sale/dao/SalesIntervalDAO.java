/*
 * Reads sales intervals, each an organization-unit entity with a dateInterval whose fromDate is
 * its start and whose toDate may be null while it is still open. Most queries sort by fromDate,
 * newest first, so an offset counts back from the latest interval. Searches driven by
 * SalesIntervalSearchData build HQL or Criteria conditions only for the fields that are set. In
 * findAll, each named parameter is bound under the same null check that added its placeholder, so
 * the two must stay matched. Every query runs on the session supplied to getInstance.
 */
package si.quasara.blagajna.sale.dao;

import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.hibernate.Criteria;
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
     * Offset 0 gives the newest interval of the unit and 1 the one before it; with maxResults 1,
     * uniqueResult gives null when the offset runs past the last row.
     */
    public SalesInterval findSalesInterval(Party organizationUnit, int offsetFromLast) {
        org.hibernate.Query query = getSession()
                .createQuery("FROM SalesInterval "
                + "WHERE organizationUnit = :organizationUnit "
                + "ORDER BY dateInterval.fromDate DESC");
        query.setEntity("organizationUnit", organizationUnit);
        query.setFirstResult(offsetFromLast);
        query.setMaxResults(1);
        return (SalesInterval) query.uniqueResult();
    }

    /**
     * Same ordering and offset rule as findSalesInterval, but only the embedded dateInterval
     * component is selected, so the entity itself is not returned.
     */
    public DateTimeInterval findSalesDateInterval(Party organizationUnit, int offsetFromLast) {
        org.hibernate.Query query = getSession()
                .createQuery("SELECT si.dateInterval "
                + "FROM SalesInterval si "
                + "WHERE si.organizationUnit = :organizationUnit "
                + "ORDER BY si.dateInterval.fromDate DESC");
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
     * The window is half-open: for a date of 17 March, date1 becomes 1 March and monthEnd 1 April,
     * so intervals starting on 1 March match and those starting on 1 April do not.
     */
    public SalesInterval findSalesIntervalInMonth(Party organizationUnit, Date date, boolean findFirst) {
        final Date date1; // query parameter
        final String sort;
        final Date monthEnd; // query parameter
        // ASC yields the earliest start in the month and DESC the latest; only the first row is
        // read.
        sort = findFirst ? "ASC" : "DESC";
        date1 = DateUtils.truncToMonth(date);
        monthEnd = DateUtils.addMonths(date1, 1);
        org.hibernate.Query query = getSession()
                .createQuery("FROM SalesInterval "
                + "WHERE organizationUnit = :organizationUnit "
                + "AND dateInterval.fromDate < :monthEnd "
                + "AND dateInterval.fromDate >= :date "
                + "ORDER BY dateInterval.fromDate " + sort);
        query.setEntity("organizationUnit", organizationUnit);
        query.setDate("date", date1);
        query.setDate("monthEnd", monthEnd);
        query.setMaxResults(1);
        // An empty result gives null instead of an exception.
        Iterator iter = query.iterate();
        return iter.hasNext() ? (SalesInterval) iter.next() : null;
    }

    /**
     * The start must be strictly before date, so an interval starting exactly at date does not
     * count.
     */
    public boolean isInSalesInterval(Party organizationUnit, Date date, boolean onlyInProgress) {
        final String inProgressCondition;
        // With onlyInProgress the interval must still be open (toDate null); otherwise it must
        // also not have ended by date. For example, an interval 08:00 to 16:00 checked at 12:00
        // matches only when onlyInProgress is false.
        inProgressCondition = onlyInProgress ? "AND dateInterval.toDate IS NULL" : "AND (dateInterval.toDate > :date OR dateInterval.toDate IS NULL)";
        org.hibernate.Query query = getSession()
                .createQuery("FROM SalesInterval "
                + "WHERE organizationUnit = :organizationUnit "
                + "AND dateInterval.fromDate < :date "
                + inProgressCondition);
        query.setEntity("organizationUnit", organizationUnit);
        // Bound as a timestamp so the time of day takes part in the comparison.
        query.setTimestamp("date", date);
        Iterator iter = query.iterate();
        return iter.hasNext();
    }

    /**
     * Each set search field adds one restriction; with none set, every sales interval is returned.
     */
    public List<SalesInterval> findSalesIntervalsByPeriod(SalesIntervalSearchData searchData) {
        Criteria criteria = createCriteria();
        if (searchData.getFromDate() != null)
            criteria.add(Expression.ge("dateInterval.fromDate", searchData.getFromDate()));
        if (searchData.getToDate() != null) {
            // The upper bound is checked against toDate, shifted by DateUtils.getNextDay so
            // intervals ending later on the chosen day still qualify.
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

    /**
     * Unlike findSalesIntervalsByPeriod, the toDate bound here limits the start date, and users
     * and the unit are matched by guid; a null maxResults leaves the row count unlimited.
     */
    public List<SalesInterval> findAll(SalesIntervalSearchData searchData, Integer maxResults) {
        StringList conditionList = createAndHqlClause(searchData);
        StringList andConditionList = new StringList(" AND", true);
        // Merges the search conditions with the empty AND list into one clause; WHERE is written
        // only when that clause has content.
        StringList allConditions = HqlUtils.createAllConditionHqlClause(andConditionList, conditionList);
        StringBuffer sbuf = new StringBuffer();
        sbuf.append("SELECT DISTINCT si FROM SalesInterval si");
        if (!allConditions.isEmpty())
            sbuf.append(" WHERE").append(allConditions.toString());
        sbuf.append(" ORDER BY si.dateInterval.fromDate");
        org.hibernate.Query q = getSession().createQuery(sbuf.toString());
        // Each parameter is bound under the same null test that added its placeholder in
        // createAndHqlClause; binding one without its placeholder, or leaving a placeholder
        // unbound, makes the query fail.
        if (searchData.getOrganizationUnit() != null)
            q.setLong("organizationUnit", searchData.getOrganizationUnit().getGuid());
        if (searchData.getStartedUser() != null)
            q.setLong("begunByUser", searchData.getStartedUser().getGuid());
        if (searchData.getFinishedUser() != null)
            q.setLong("finishedByUser", searchData.getFinishedUser().getGuid());
        if (searchData.getFromDate() != null)
            q.setTimestamp("fromDate", searchData.getFromDate());
        if (searchData.getToDate() != null)
            q.setTimestamp("toDate", searchData.getToDate());
        if (maxResults != null)
            q.setMaxResults(maxResults);
        return q.list();
    }

    public List<SalesInterval> findAllStartedInInterval(DateTimeInterval interval) {
        return findAllStartedInInterval(interval, null);
    }

    /**
     * WHERE 1=1 lets every optional condition start with AND; a null organizationUnit searches all
     * units.
     */
    public List<SalesInterval> findAllStartedInInterval(DateTimeInterval interval, Party organizationUnit) {
        org.hibernate.Query salesIntervalsQuery = getSession()
                .createQuery("FROM SalesInterval si "
                + "WHERE 1=1 "
                + (organizationUnit == null ? "" : "AND si.organizationUnit = :organizationUnit ")
                + DateTimeInterval.Hql.createDateIntervalCondition("AND ", interval, "si.dateInterval.fromDate")
                + "ORDER BY si.dateInterval.fromDate DESC");
        // Interval parameters are bound only for a non-null interval.
        if (interval != null)
            DateTimeInterval.Hql.setQueryParameters(salesIntervalsQuery, interval);
        if (organizationUnit != null)
            salesIntervalsQuery.setEntity("organizationUnit", organizationUnit);
        return salesIntervalsQuery.list();
    }

    /**
     * Delegates by id, so organizationUnit must not be null.
     */
    public List<SalesInterval> findRecentSalesIntervals(Party organizationUnit, int numberOfIntervals) {
        return findRecentSalesIntervals(organizationUnit.getId(), numberOfIntervals);
    }

    public List<SalesInterval> findRecentSalesIntervals(Long organizationUnitId, int numberOfIntervals) {
        final org.hibernate.Query query;
        query = getSession()
                .createQuery("FROM SalesInterval si "
                + "WHERE si.organizationUnit.id = :organizationUnitId "
                + "ORDER BY si.dateInterval.fromDate DESC");
        query.setParameter("organizationUnitId", organizationUnitId);
        // Zero means no limit, returning every interval of the unit newest first.
        if (numberOfIntervals != 0)
            query.setMaxResults(numberOfIntervals);
        return query.list();
    }

    /**
     * Adds one guarded condition per set search field; the placeholder names must match the
     * bindings in findAll.
     */
    private StringList createAndHqlClause(SalesIntervalSearchData searchData) {
        StringList conditionList = new StringList(" AND", true);
        if (searchData.getOrganizationUnit() != null)
            conditionList.add(" si.organizationUnit.guid = :organizationUnit ");
        if (searchData.getStartedUser() != null)
            conditionList.add(" si.begunByUser.guid = :begunByUser ");
        if (searchData.getFinishedUser() != null)
            conditionList.add(" si.finishedByUser.guid = :finishedByUser ");
        if (searchData.getFromDate() != null)
            conditionList.add(" si.dateInterval.fromDate >= :fromDate ");
        if (searchData.getToDate() != null)
            conditionList.add(" si.dateInterval.fromDate <= :toDate ");
        return conditionList;
    }
}
