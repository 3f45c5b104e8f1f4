/*
 * Answers work-log questions for users through one Hibernate session: the latest or earliest
 * event, intervals in a period, which users are clocked in, and filtered event searches. Some
 * lookups use Criteria with newest-first ordering and a single-row limit. Others build HQL by
 * joining optional clauses onto a fixed "WHERE 1=1" base, then bind only the parameters whose
 * clauses were added. The static helpers take a user's most recent event to decide whether the
 * user is clocked in. From that they assign or release the user's quick-login buttons in the
 * organization unit of that event's workstation.
 */
package si.quasara.blagajna.user.dao;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.hibernate.Criteria;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.criterion.Expression;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Restrictions;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.workstation.dao.WorkstationDAO;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.user.data.QuickLoginButton;
import si.quasara.blagajna.user.data.User;
import si.quasara.blagajna.user.data.WorkLogEntry;
import si.quasara.blagajna.user.data.WorkLogEvent;
import si.quasara.blagajna.user.data.WorkLogEventType;
import si.quasara.blagajna.user.data.WorkLogInterval;
import si.quasara.blagajna.user.data.WorkLogIntervalType;
import si.quasara.blagajna.user.gui.worklog.WorkLogEventSearchData;
import si.quasara.common.UserException;
import si.quasara.common.dao.GenericDAO;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.data.IdNameSummary;
import si.quasara.common.util.DateUtils;
import si.quasara.common.util.StringList;
import si.quasara.common.util.StringUtils;

public class WorkLogEntryDAO extends GenericDAO<WorkLogEntry, Long> {

	/**
	 * The constructor is private, so instances come only from getInstance, and each one is bound
	 * to the session it is given.
	 */
	private WorkLogEntryDAO(Session session) {
		super(WorkLogEntry.class, session);
	}

	/**
	 * Builds a new DAO on every call and caches nothing, so the DAO always uses the session the
	 * caller passes in.
	 */
	public static WorkLogEntryDAO getInstance(Session session) {
		return new WorkLogEntryDAO(session);
	}

	public WorkLogEvent findLastWorkLogEvent(User user) {
		return findLastWorkLogEvent(user, null, null);
	}

	public WorkLogEvent findLastWorkLogEvent(User user, Party orgUnit) {
		return findLastWorkLogEvent(user, null, orgUnit);
	}

	public WorkLogEvent findLastWorkLogEvent(User user, WorkLogEventType eventType) {
		return findLastWorkLogEvent(user, eventType, null);
	}

	/**
	 * Descending date order plus a one-row limit makes uniqueResult return the newest matching
	 * event, or null when the user has none. Passing null for either filter leaves that filter
	 * out.
	 */
	private WorkLogEvent findLastWorkLogEvent(User user, WorkLogEventType eventType, Party orgUnit) {
		Criteria criteria = getSession().createCriteria(WorkLogEvent.class)
				.add(Expression.eq("user", user))
				.addOrder(Order.desc("date"))
				.setMaxResults(1);
		if (eventType != null) {
			criteria = criteria.add(Expression.eq("type", eventType));		
		}
		if (orgUnit != null) {
			// Events are matched by workstation rather than by a join, so the organization unit's
			// workstations are loaded first and used as an IN list.
			List<Workstation> workstations = WorkstationDAO.getInstance(getSession()).findAll(orgUnit);
			criteria = criteria.add(Restrictions.in("workstation", workstations));
		}
		return (WorkLogEvent)criteria.uniqueResult();
	}

	public WorkLogInterval findInitialBalance(User user, DateTimeInterval dateTimeInterval) {
		return findLastWorkLogInterval(user, dateTimeInterval, WorkLogIntervalType.INITIAL_BALANCE);
	}

	/**
	 * Expression.between includes both ends of the interval. Of the events that match, the one
	 * with the latest date is returned.
	 */
	public WorkLogEvent findWorkLogEvent(User user, DateTimeInterval dateTimeInterval, WorkLogEventType workLogEventType) {
		Criteria criteria = getSession().createCriteria(WorkLogEvent.class)
				.add(Expression.eq("user", user))
				.add(Expression.eq("type", workLogEventType))
				.add(Expression.between("date", dateTimeInterval.getFromDate(), dateTimeInterval.getToDate()))
				.addOrder(Order.desc("date"))
				.setMaxResults(1);
		return (WorkLogEvent)criteria.uniqueResult();
	}

	public WorkLogInterval findLastWorkLogInterval(User user, DateTimeInterval dateTimeInterval, WorkLogIntervalType workLogIntervalType) {
		Criteria criteria = getSession().createCriteria(WorkLogInterval.class)
				.add(Expression.eq("user", user))
				.add(Expression.eq("type", workLogIntervalType))
				.add(Expression.between("date", dateTimeInterval.getFromDate(), dateTimeInterval.getToDate()))
				.addOrder(Order.desc("date"))
				.setMaxResults(1);
		return (WorkLogInterval)criteria.uniqueResult();
	}

	public List<WorkLogInterval> findWorkLogIntervals(User user, DateTimeInterval dateTimeInterval, WorkLogIntervalType workLogIntervalType) {
		return findWorkLogIntervals(user, dateTimeInterval, Collections.singleton(workLogIntervalType));
	}

	/**
	 * The result has no ordering clause, so its order is whatever the database returns.
	 */
	public List<WorkLogInterval> findWorkLogIntervals(User user, DateTimeInterval dateTimeInterval, Set<WorkLogIntervalType> workLogIntervalTypes) {
		Criteria criteria = getSession().createCriteria(WorkLogInterval.class)
				.add(Expression.eq("user", user))
				.add(Expression.in("type", workLogIntervalTypes))
				.add(Expression.between("date", dateTimeInterval.getFromDate(), dateTimeInterval.getToDate()));
		return criteria.list();
	}

	public WorkLogEvent findFirstEventByUserBeforeDate(User user, Date date) {
		return findFirstEventByUserBeforeDate(user, date, Collections.<Party>emptySet());
	}

	/**
	 * A null date is rejected with a localized UserException. A null user or an empty orgUnits set
	 * drops that filter. The inner joins to workstation and organization unit leave out events
	 * that have neither. The result is the latest event dated strictly before the given date, or
	 * null.
	 */
	public WorkLogEvent findFirstEventByUserBeforeDate(User user, Date date, Set<Party> orgUnits) {
		if (date == null)
			throw new UserException(I18n.i18n("WorkLogEntryDAO.findFirstEventByUserBeforeDate.noDateException", "Please enter valid date."));
		Query query = getSession().createQuery(
				"SELECT e FROM WorkLogEvent e JOIN e.workstation w JOIN w.organizationUnit ou WHERE 1=1 " +
				(user == null ? "" : "AND e.user=:user ") +
				(orgUnits.isEmpty() ? "" : "AND ou IN (:orgUnits) ") +
				"AND date < :date ORDER BY date DESC");
		if (user != null) {
			query.setParameter("user", user);
		}
		if (!orgUnits.isEmpty()) {
			query.setParameterList("orgUnits", orgUnits);
		}
		// setTimestamp keeps the time of day, so the comparison is to the moment and not just to
		// the calendar day.
		query.setTimestamp("date", date);
		query.setMaxResults(1);
		return (WorkLogEvent) query.uniqueResult();
	}

	public List<WorkLogEntry> findByUserInPeriod(User user, Date fromDate, Date toDate) {
		return findByUserInPeriod(user, fromDate, toDate, Collections.<Party>emptySet());
	}

	/**
	 * The same DateTimeInterval.Hql helper both writes the date clause and binds its parameters,
	 * which keeps their names in step. Results are sorted by date in ascending order.
	 */
	public List<WorkLogEntry> findByUserInPeriod(User user, Date fromDate, Date toDate, Set<Party> orgUnits) {
		DateTimeInterval dateInterval = new DateTimeInterval(fromDate, toDate);
		String dateCondition = DateTimeInterval.Hql.createDateIntervalCondition("AND", dateInterval, "date");
		Query query = getSession().createQuery(
				"SELECT e FROM WorkLogEntry e JOIN e.workstation w JOIN w.organizationUnit ou WHERE 1=1 " +
				(user == null ? "" : "AND e.user=:user ") +
				(orgUnits.isEmpty() ? "" : "AND ou IN (:orgUnits) ") +
				dateCondition +
				" ORDER BY date");
		if (user != null) {
			query.setParameter("user", user);
		}
		if (!orgUnits.isEmpty()) {
			query.setParameterList("orgUnits", orgUnits);
		}
		DateTimeInterval.Hql.setQueryParameters(query, dateInterval);
		return query.list();
	}

	/**
	 * The window runs from the given date to the next day as computed by DateUtils.getNextDay.
	 * When first is true, the ascending sort returns the earliest event in that window; when it is
	 * false, the descending sort returns the latest. The list is read directly, so an empty result
	 * gives null.
	 */
	private WorkLogEvent findUniqueEventByUserOnDate(User user, Date date, boolean first, Set<Party> orgUnits) {
		Date nextDay = DateUtils.getNextDay(date);
		DateTimeInterval dateInterval = new DateTimeInterval(date, nextDay);
		String dateCondition = DateTimeInterval.Hql.createDateIntervalCondition("AND", dateInterval, "date");
		Query query = getSession().createQuery(
				"SELECT e FROM WorkLogEvent e JOIN e.workstation w JOIN w.organizationUnit ou WHERE 1=1 " +
				(user == null ? "" : "AND e.user=:user ") +
				(orgUnits.isEmpty() ? "" : "AND ou IN (:orgUnits) ") +
				dateCondition +
				" ORDER BY date " + (first ? "ASC" : "DESC"));
		if (user != null) {
			query.setParameter("user", user);
		}
		if (!orgUnits.isEmpty()) {
			query.setParameterList("orgUnits", orgUnits);
		}
		DateTimeInterval.Hql.setQueryParameters(query, dateInterval);
		query.setMaxResults(1);
		List<WorkLogEvent> list = query.list();
		return (list.isEmpty() ? null : list.get(0));
	}

	/**
	 * Runs two grouped queries over the unit's non-deleted users. The first gets each user's
	 * latest CLOCK_OUT date. The second gets each user's latest event of any type other than
	 * EMPLOYMENT_END. A user counts as clocked in when they have no clock-out at all, or when
	 * their latest event is not that clock-out. Example: last clock-out at 17:00 and last event at
	 * 17:00 means not clocked in; a later event at 18:00 means clocked in.
	 */
	public List<IdNameSummary> findAllClockedInUsersInOrgUnit(Party orgUnit) {
		List<IdNameSummary> clockedInUsers = new ArrayList<IdNameSummary>();
		Map<Long, Date> clockedOutEvents = new HashMap<Long, Date>();

		Query clockOutEventsQuery = getSession().createQuery(
				"SELECT u.id, max(wle.date)\n" +
				"FROM WorkLogEvent wle\n" +
				"JOIN wle.workstation w \n" +
				"JOIN w.organizationUnit ou \n" +
				"JOIN wle.user u \n" +
				"WHERE wle.type = '" + WorkLogEventType.CLOCK_OUT.toString() + "' \n" +
				"AND ou.id = :orgUnitId \n" +
				"AND u.deleted = false \n" +
				"GROUP BY u.id");
		clockOutEventsQuery.setParameter("orgUnitId", orgUnit.getId());
		// For a select with several columns, iterate yields each row as an Object[] whose columns
		// follow the SELECT order.
		Iterator itt = clockOutEventsQuery.iterate();
		while (itt.hasNext()) {
			Object[] row = (Object[]) itt.next();
			clockedOutEvents.put((Long)row[0], (Date)row[1]);
		}

		Query lastEventsQuery = getSession().createQuery(
		"SELECT u.id, u.party.name, max(wle.date)\n" +
		"FROM WorkLogEvent wle\n" +
		"JOIN wle.workstation w \n" +
		"JOIN w.organizationUnit ou \n" +
		"JOIN wle.user u \n" +
		"WHERE ou.id = :orgUnitId \n" +
		"AND u.deleted = false \n" +
		"AND wle.type <> '" + WorkLogEventType.EMPLOYMENT_END.toString() + "' \n" +
		"GROUP BY u.id, u.party.name");
		lastEventsQuery.setParameter("orgUnitId", orgUnit.getId());
		Iterator itt2 = lastEventsQuery.iterate();
		while (itt2.hasNext()) {
			Object[] row = (Object[]) itt2.next();
			Long userId = (Long)row[0];
			String partyName = (String)row[1];
			Date date = (Date)row[2];

			if (clockedOutEvents.containsKey(userId)) {
				// Date.equals compares exact instants, so any difference at all in the two
				// timestamps counts as clocked in.
				if (!clockedOutEvents.get(userId).equals(date)) {
					clockedInUsers.add(new IdNameSummary(userId, partyName));
				}
			} else {
				clockedInUsers.add(new IdNameSummary(userId, partyName));
			}
		}
		return clockedInUsers;
	}

	public WorkLogEvent findFirstEventByUserOnDate(User user, Date date, Set<Party> orgUnits) {
		return findUniqueEventByUserOnDate(user, date, true, orgUnits);
	}

	public WorkLogEvent findLastEventByUserOnDate(User user, Date date, Set<Party> orgUnits) {
		return findUniqueEventByUserOnDate(user, date, false, orgUnits);
	}
	
	/**
	 * The match is exact equality on the stored timestamp, not on a calendar day.
	 */
	public WorkLogEvent findWorkLogEventOfUserInDate(User user, Date date) {
		Criteria criteria = getSession().createCriteria(WorkLogEvent.class)
				.add(Restrictions.eq("user", user))
				.add(Restrictions.eq("date", date))
				.setMaxResults(1);
		return (WorkLogEvent)criteria.uniqueResult();
	}
	
	/**
	 * The AND list of date, type and workstation filters is combined by AND with the OR list of
	 * user filters. With no criteria at all, the query has no WHERE clause and returns every
	 * event. Each parameter below is bound under the same test that added its clause, so a named
	 * parameter is never bound without its placeholder.
	 */
	public List<WorkLogEvent> findWorkLogEventsByMasterSearchData(WorkLogEventSearchData searchData){
		StringList conditionList1 = createAndHqlClause(searchData);
		StringList conditionList2 = createUserOrHqlClause(searchData);
		
		StringList allConditions = createConditionHqlClause(conditionList1, conditionList2);
		
		StringBuilder sb = new StringBuilder();
		sb.append("SELECT w FROM WorkLogEvent w JOIN w.user u");
		if(!allConditions.isEmpty()){
			sb.append(" WHERE ").append(allConditions.toString());			
		}
		
		Query q = getSession().createQuery(sb.toString());
		
		if(searchData.getFromDate() != null){ q.setTimestamp("fromDate", searchData.getFromDate()); }
		if(searchData.getToDate() != null){ q.setTimestamp("toDate", searchData.getToDate()); }
		if(searchData.getUser() != null){ q.setParameter("user", searchData.getUser()); }
		// The search text is lower-cased and passed through StringUtils.addPercentSign for the
		// LIKE pattern. The clause itself lower-cases u.username, so the match ignores case.
		if(searchData.getUsername() != null){ q.setString("username", StringUtils.addPercentSign(searchData.getUsername().toLowerCase(), false)); }
		if(searchData.getSelectedWorkLogEventTypes().size() > 0){ q.setParameterList("eventType", searchData.getSelectedWorkLogEventTypes()); }
		if(searchData.getSelectedWorkstations().size() > 0){ q.setParameterList("workstations", searchData.getSelectedWorkstations()); }
			
		return q.list();
	}

	private StringList createAndHqlClause(WorkLogEventSearchData searchData){
		StringList conditionList = new StringList(" AND", true);
		
		// fromDate is inclusive and toDate is exclusive, so adjacent searches do not return the
		// same event twice.
		if(searchData.getFromDate() != null){ conditionList.add(" w.date >= :fromDate "); }
		if(searchData.getToDate() != null){ conditionList.add(" w.date < :toDate "); }
		if(searchData.getSelectedWorkLogEventTypes().size() > 0){ conditionList.add(" w.type in (:eventType) "); }
		if(searchData.getSelectedWorkstations().size() > 0){ conditionList.add(" w.workstation in (:workstations) "); }
		
		return conditionList;
	}
	
	/**
	 * A specific user and a username pattern are alternatives: an event matches if it fits either
	 * one.
	 */
	private StringList createUserOrHqlClause(WorkLogEventSearchData searchData){
		StringList conditionList = new StringList(" OR", true);
		
		if(searchData.getUser() != null){ conditionList.add(" w.user = :user "); }
		if(searchData.getUsername() != null){ conditionList.add(" lower(u.username) LIKE :username "); }
		
		return conditionList;
	}
	
	private StringList createConditionHqlClause(StringList conditionList1, StringList conditionList2){
		StringList allConditions = new StringList(" AND");
		if(!conditionList1.isEmpty()){ allConditions.add(conditionList1.toString()); }
		if(!conditionList2.isEmpty()){ allConditions.add(conditionList2.toString()); }
		return allConditions;
	}
	
	/**
	 * The user needs a button only when they are not deleted, are shown in user lists, and their
	 * last event is an at-work type. In that case the method first reuses a button already held in
	 * the organization unit of that event's workstation, and otherwise claims an unused one there.
	 * If the unit has no free button, nothing is assigned. In every other case, all of the user's
	 * buttons are released.
	 */
	public static void ensureUserHasQuickLoginButtonIfNecessary(User user, Session session) {
		WorkLogEvent lastWorkLogEvent = getInstance(session).findLastWorkLogEvent(user);
		boolean mustHaveButton = (!user.isDeleted() && user.isDisplayInUserLists() && isClockedIn(lastWorkLogEvent));
		QuickLoginButtonDAO quickLoginButtonDAO = QuickLoginButtonDAO.getInstance(session);
		if (mustHaveButton) {
			Party organizationUnit = lastWorkLogEvent.getWorkstation().getOrganizationUnit();
			QuickLoginButton quickLoginButton = quickLoginButtonDAO.find(organizationUnit, user);
			if (quickLoginButton == null) {
				quickLoginButton = quickLoginButtonDAO.findUnused(organizationUnit);
			}
			if (quickLoginButton != null) {
				quickLoginButton.setUser(user);
				quickLoginButton.save(session);				
			}
		} else {
			removeQuickLoginButtons(user, session);
		}
	}

	/**
	 * Each button is released by setting its user to null and saving it, rather than by deleting
	 * it.
	 */
	public static void removeQuickLoginButtons(User user, Session session) {
		for (QuickLoginButton quickLoginButton : QuickLoginButtonDAO.getInstance(session).find(user)) {
			quickLoginButton.setUser(null);
			quickLoginButton.save(session);
		}
	}

	/**
	 * A user with no events at all counts as not clocked in.
	 */
	private static boolean isClockedIn(WorkLogEvent workLogEvent) {
		return (workLogEvent != null && workLogEvent.getType().isAtWork());
	}

	/**
	 * Hardcoded users are reported as not clocked in, and the method returns for them without
	 * querying.
	 */
	public static boolean isClockedIn(User user, Session session) {
		if (user.isHardcoded()) {
			return false;
		}
		return isClockedIn(getInstance(session).findLastWorkLogEvent(user));
	}

}
