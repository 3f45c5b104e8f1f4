/*
 * Runs Hibernate queries over work-log entries and events on the Session passed to getInstance. It
 * finds a user's latest or earliest event by type, day or period, optionally limited to a set of
 * organization units reached through each event's workstation. It also builds a filtered event
 * search from search data and works out who is clocked in. A user counts as clocked in when their
 * latest event is not a clock-out, and the static helpers use that test to assign or release
 * quick-login buttons.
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
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.user.data.QuickLoginButton;
import si.quasara.blagajna.user.data.User;
import si.quasara.blagajna.user.data.WorkLogEntry;
import si.quasara.blagajna.user.data.WorkLogEvent;
import si.quasara.blagajna.user.data.WorkLogEventType;
import si.quasara.blagajna.user.gui.worklog.WorkLogEventSearchData;
import si.quasara.common.UserException;
import si.quasara.common.dao.GenericDAO;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.util.DateUtils;
import si.quasara.common.util.StringList;
import si.quasara.common.util.StringUtils;

public class WorkLogEntryDAO extends GenericDAO<WorkLogEntry, Long> {

	/**
	 * Only getInstance calls this, and it builds a new DAO on every call, so nothing is cached
	 * between sessions.
	 */
	private WorkLogEntryDAO(Session session) {
		super(WorkLogEntry.class, session);
	}

	public static WorkLogEntryDAO getInstance(Session session) {
		return new WorkLogEntryDAO(session);
	}

	public WorkLogEvent findLastWorkLogEvent(User user) {
		return findLastWorkLogEvent(user, null);
	}

	/**
	 * Sorts the user's events newest first and keeps one row, so uniqueResult gives the latest
	 * event, or null when the user has none; with eventType set, it gives the latest event of that
	 * type.
	 */
	public WorkLogEvent findLastWorkLogEvent(User user, WorkLogEventType eventType) {
		Criteria criteria = getSession().createCriteria(WorkLogEvent.class)
				.add(Expression.eq("user", user))
				.addOrder(Order.desc("date"))
				.setMaxResults(1);
		if (eventType != null) {
			criteria = criteria.add(Expression.eq("type", eventType));
		}
		return (WorkLogEvent) criteria.uniqueResult();
	}

	public WorkLogEvent findFirstEventByUserBeforeDate(User user, Date date) {
		return findFirstEventByUserBeforeDate(user, date, Collections.<Party>emptySet());
	}

	/**
	 * A null date throws a localized UserException before any query runs. A null user drops the
	 * user filter and an empty orgUnits drops the unit filter, but orgUnits itself must not be
	 * null. The result is the single latest event strictly before date, or null.
	 */
	public WorkLogEvent findFirstEventByUserBeforeDate(User user, Date date,
			Set<Party> orgUnits) {
		if (date == null) {
			throw new UserException(I18n.i18n("WorkLogEntryDAO.findFirstEventByUserBeforeDate.noDateException",
					"Please enter valid date."));
		}
		// WHERE 1=1 lets every optional clause start with AND, whichever of them are present. The
		// inner joins mean events without a workstation or organization unit are never returned,
		// even when no unit filter applies.
		Query query = getSession().createQuery(new StringBuilder()
				.append("SELECT e FROM WorkLogEvent e JOIN e.workstation w JOIN w.organizationUnit ou WHERE 1=1 ")
				.append((user == null) ? "" : "AND e.user=:user ")
				.append(orgUnits.isEmpty() ? "" : "AND ou IN (:orgUnits) ")
				.append("AND date < :date ")
				.append("ORDER BY date DESC")
				.toString());
		if (user != null) {
			query.setParameter("user", user);
		}
		if (!orgUnits.isEmpty()) {
			query.setParameterList("orgUnits", orgUnits);
		}
		// setTimestamp keeps the time of day, so events earlier on the same day still qualify.
		query.setTimestamp("date", date);
		query.setMaxResults(1);

		return (WorkLogEvent) query.uniqueResult();
	}

	public List<WorkLogEntry> findByUserInPeriod(User user, Date fromDate, Date toDate) {
		return findByUserInPeriod(user, fromDate, toDate, Collections.<Party>emptySet());
	}

	/**
	 * The interval condition and its bound values both come from DateTimeInterval.Hql for the same
	 * dateInterval object, so the placeholders in the HQL match the parameters set later. Results
	 * come back oldest first.
	 */
	public List<WorkLogEntry> findByUserInPeriod(User user, Date fromDate, Date toDate,
			Set<Party> orgUnits) {
		DateTimeInterval dateInterval = new DateTimeInterval(fromDate, toDate);
		String dateCondition = DateTimeInterval.Hql.createDateIntervalCondition("AND", dateInterval, "date");
		Query query = getSession().createQuery(new StringBuilder()
				.append("SELECT e FROM WorkLogEntry e JOIN e.workstation w JOIN w.organizationUnit ou WHERE 1=1 ")
				.append((user == null) ? "" : "AND e.user=:user ")
				.append(orgUnits.isEmpty() ? "" : "AND ou IN (:orgUnits) ")
				.append(dateCondition)
				.append(" ")
				.append("ORDER BY date")
				.toString());
		if (user != null) {
			query.setParameter("user", user);
		}
		if (!orgUnits.isEmpty()) {
			query.setParameterList("orgUnits", orgUnits);
		}
		DateTimeInterval.Hql.setQueryParameters(query, dateInterval);
		List<WorkLogEntry> entries = query.list();

		return entries;
	}

	/**
	 * Searches the window from date to DateUtils.getNextDay(date). first=true sorts ascending to
	 * get the earliest event and false sorts descending to get the latest. Checking the list for
	 * emptiness returns null when the day has no matching event.
	 */
	private WorkLogEvent findUniqueEventByUserOnDate(User user, Date date, boolean first, Set<Party> orgUnits) {
		Date nextDay = DateUtils.getNextDay(date);
		DateTimeInterval dateInterval = new DateTimeInterval(date, nextDay);
		String dateCondition = DateTimeInterval.Hql.createDateIntervalCondition("AND", dateInterval, "date");
		Query query = getSession().createQuery(new StringBuilder()
				.append("SELECT e FROM WorkLogEvent e JOIN e.workstation w JOIN w.organizationUnit ou WHERE 1=1 ")
				.append((user == null) ? "" : "AND e.user=:user ")
				.append(orgUnits.isEmpty() ? "" : "AND ou IN (:orgUnits) ")
				.append(dateCondition)
				.append(" ")
				.append("ORDER BY date ")
				.append((first ? "ASC" : "DESC"))
				.toString());
		if (user != null) {
			query.setParameter("user", user);
		}
		if (!orgUnits.isEmpty()) {
			query.setParameterList("orgUnits", orgUnits);
		}
		DateTimeInterval.Hql.setQueryParameters(query, dateInterval);
		query.setMaxResults(1);
		List<WorkLogEvent> list = query.list();

		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * Finds parties that are clocked in to some workstation in given {@code orgUnit}.
	 *
	 * @param orgUnit organization unit
	 * @return list of clocked in party names
	 */
	public List<String> findAllClockedInPartiesInOrgUnit(Party orgUnit) {

		// Uses two grouped queries, both limited to this unit and to users that are not deleted.
		// The first maps each user id to the date of their latest clock-out here. The second gives
		// each user's latest event of any type here. A user is listed when they have no clock-out
		// or their latest event date differs from it. For example, a latest clock-out at 17:00
		// with a latest event also at 17:00 means clocked out, while a later clock-in at 08:00
		// means clocked in. Events at other units are ignored.
		List<String> clockedInParties = new ArrayList<String>();

		// prepare last clockOut events mapped by user IDs
		Map<Long, Date> clockedOutEvents = new HashMap<Long, Date>();

		Query clockOutEventsQuery = getSession().createQuery(new StringBuilder()
				.append("SELECT u.id, max(wle.date)\n")
				.append("FROM WorkLogEvent wle\n")
				.append("JOIN wle.workstation w \n")
				.append("JOIN w.organizationUnit ou \n")
				.append("JOIN wle.user u \n")
				.append("WHERE wle.type = '")
				.append(WorkLogEventType.CLOCK_OUT.toString())
				.append("' \n")
				.append("AND ou.id = :orgUnitId \n")
				.append("AND u.deleted = false \n")
				.append("GROUP BY u.id")
				.toString());
		clockOutEventsQuery.setParameter("orgUnitId", orgUnit.getId());

		// Each row from iterate is an Object[] in select order, here user id and then date.
		for (Iterator clockOutIterator = clockOutEventsQuery.iterate(); clockOutIterator.hasNext();) {
			Object[] row = (Object[]) clockOutIterator.next();
			clockedOutEvents.put((Long) row[0], (Date) row[1]);
		}

		// get the last event of each user in the organization unit
		Query lastEventsQuery = getSession().createQuery(new StringBuilder()
			.append("SELECT u.id, u.party.name, max(wle.date)\n")
			.append("FROM WorkLogEvent wle\n")
			.append("JOIN wle.workstation w \n")
			.append("JOIN w.organizationUnit ou \n")
			.append("JOIN wle.user u \n")
			.append("WHERE ou.id = :orgUnitId \n")
			.append("AND u.deleted = false \n")
			.append("GROUP BY u.id, u.party.name")
			.toString());
		lastEventsQuery.setParameter("orgUnitId", orgUnit.getId());

		for (Iterator lastEventsIterator = lastEventsQuery.iterate(); lastEventsIterator.hasNext();) {
			Object[] row = (Object[]) lastEventsIterator.next();
			Long userID = (Long) row[0];
			String partyName = (String) row[1];
			Date date = (Date) row[2];
	
			// Dates are compared with equals, so only an exact match with the latest clock-out
			// counts as clocked out.
			if (clockedOutEvents.containsKey(userID)) {
				if (!clockedOutEvents.get(userID).equals(date)) {
					clockedInParties.add(partyName);
				}
			} else {
				clockedInParties.add(partyName);
			}
		}

		return clockedInParties;
	}

	/**
	 * Passes first=true, so it returns the earliest matching event on that day.
	 */
	public WorkLogEvent findFirstEventByUserOnDate(User user, Date date, Set<Party> orgUnits) {
		return findUniqueEventByUserOnDate(user, date, true, orgUnits);
	}

	/**
	 * Passes first=false, so it returns the latest matching event on that day.
	 */
	public WorkLogEvent findLastEventByUserOnDate(User user, Date date, Set<Party> orgUnits) {
		return findUniqueEventByUserOnDate(user, date, false, orgUnits);
	}

	/**
	 * Matches the date exactly, including its time, and returns one event of the user at that
	 * instant or null.
	 */
	public WorkLogEvent findWorkLogEventOfUserInDate(User user, Date date) {
		Criteria criteria = getSession().createCriteria(WorkLogEvent.class)
			.add(Restrictions.eq("user", user))
			.add(Restrictions.eq("date", date))
			.setMaxResults(1);
		
		return (WorkLogEvent) criteria.uniqueResult();
	}

	/**
	 * The WHERE clause ANDs together the AND-joined filters and the OR-joined user filters. Each
	 * parameter is bound under the same null or size check that added its placeholder. If a check
	 * differed, a placeholder would be left unbound or an absent name bound, and Hibernate rejects
	 * both.
	 */
	public List<WorkLogEvent> findWorkLogEventsByMasterSearchData(WorkLogEventSearchData searchData) {
		StringList conditionList1 = createAndHqlClause(searchData);
		StringList conditionList2 = createUserOrHqlClause(searchData);
		StringList allConditions = createConditionHqlClause(conditionList1, conditionList2);
		StringBuilder sb = new StringBuilder();
		sb.append("SELECT w FROM WorkLogEvent w JOIN w.user u");
		if (!allConditions.isEmpty()) {
			sb.append(" WHERE ").append(allConditions.toString());
		}

		Query q = getSession().createQuery(sb.toString());
		if (searchData.getFromDate() != null) {
			q.setTimestamp("fromDate", searchData.getFromDate());
		}
		if (searchData.getToDate() != null) {
			q.setTimestamp("toDate", searchData.getToDate());
		}
		if (searchData.getUser() != null) {
			q.setParameter("user", searchData.getUser());
		}
		if (searchData.getUsername() != null) {
			// The username is lowercased to match lower(u.username) and then passed through
			// StringUtils.addPercentSign to form the LIKE pattern.
			q.setString("username", StringUtils.addPercentSign(searchData.getUsername().toLowerCase(), false));
		}
		if (searchData.getSelectedWorkLogEventTypes().size() > 0) {
			q.setParameterList("eventType", searchData.getSelectedWorkLogEventTypes());
		}
		if (searchData.getSelectedWorkstations().size() > 0) {
			q.setParameterList("workstations", searchData.getSelectedWorkstations());
		}
		return q.list();
	}

	private StringList createAndHqlClause(WorkLogEventSearchData searchData) {
		// fromDate is inclusive and toDate exclusive, so consecutive searches sharing a boundary
		// never return the same event twice.
		StringList conditionList = new StringList(" AND", true);
		if (searchData.getFromDate() != null) {
			conditionList.add(" w.date >= :fromDate ");
		}
		if (searchData.getToDate() != null) {
			conditionList.add(" w.date < :toDate ");
		}
		if (searchData.getSelectedWorkLogEventTypes().size() > 0) {
			conditionList.add(" w.type in (:eventType) ");
		}
		if (searchData.getSelectedWorkstations().size() > 0) {
			conditionList.add(" w.workstation in (:workstations) ");
		}
		return conditionList;
	}

	private StringList createUserOrHqlClause(WorkLogEventSearchData searchData) {
		// Joined with OR, so an event matches when it belongs to the selected user or its user's
		// lowercased username fits the pattern.
		StringList conditionList = new StringList(" OR", true);
		if (searchData.getUser() != null) {
			conditionList.add(" w.user = :user ");
		}
		if (searchData.getUsername() != null) {
			conditionList.add(" lower(u.username) LIKE :username ");
		}
		return conditionList;
	}

	/**
	 * Only non-empty groups are added, so search data with no criteria produces no WHERE clause
	 * and returns every event.
	 */
	private StringList createConditionHqlClause(StringList conditionList1, StringList conditionList2) {
		StringList allConditions = new StringList(" AND");
		if (!conditionList1.isEmpty()) {
			allConditions.add(conditionList1.toString());
		}
		if (!conditionList2.isEmpty()) {
			allConditions.add(conditionList2.toString());
		}
		return allConditions;
	}

	/**
	 * When the user is not deleted, is shown in user lists and is clocked in, a button in the
	 * organization unit of the last event's workstation is kept or assigned. One already held
	 * there is preferred, an unused one is taken otherwise, and if neither exists nothing changes.
	 * In every other case all of the user's buttons are released. isClockedIn guarantees
	 * lastWorkLogEvent is non-null in the first branch.
	 */
	public static void ensureUserHasQuickLoginButtonIfNecessary(User user, Session session) {
		WorkLogEvent lastWorkLogEvent = getInstance(session).findLastWorkLogEvent(user);
		boolean mustHaveButton = !(user.isDeleted()) && user.isDisplayInUserLists() && isClockedIn(lastWorkLogEvent);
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

	public static void removeQuickLoginButtons(User user, Session session) {
		// Each button held by the user is detached by clearing its user and saving it.
		for (QuickLoginButton quickLoginButton : QuickLoginButtonDAO.getInstance(session).find(user)) {
			quickLoginButton.setUser(null);
			quickLoginButton.save(session);
		}
	}

	private static boolean isClockedIn(WorkLogEvent workLogEvent) {
		// A null event, meaning the user has no events, counts as not clocked in. Any type other
		// than CLOCK_OUT counts as clocked in.
		return workLogEvent != null && workLogEvent.getType() != WorkLogEventType.CLOCK_OUT;
	}

	public static boolean isClockedIn(User user, Session session) {
		// Hardcoded users always report false without querying.
		if (user.isHardcoded()) {
			return false;
		} else {
			return isClockedIn(getInstance(session).findLastWorkLogEvent(user));
		}
	}
}
