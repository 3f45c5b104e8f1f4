/*
 * Builds the work log entry list for the filter form by running two HQL queries with the same
 * user, date and organization unit filters: one over WorkLogEvent, then one over WorkLogInterval
 * with an extra duration column. Event rows are added first, and interval rows fill whatever room
 * maxResults leaves. createQuery assembles the HQL so that each filter adds a clause and a bound
 * parameter only when it is non-empty.
 */
package si.quasara.blagajna.user.gui.worklog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.hibernate.Query;
import org.hibernate.Session;

import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.user.data.User;
import si.quasara.blagajna.user.data.WorkLogEventType;
import si.quasara.blagajna.user.data.WorkLogIntervalType;
import si.quasara.common.data.DateTimeInterval;

/**
 * Filter form for filtering user operation events.
 * 
 */
public class WorkLogFilterForm extends AbstractWorkLogFilterForm<WorkLogEntriesForm.WorkLogEntrySummary> {

	
	
	
	public WorkLogFilterForm() {
		super();
		hideEmploymentTypeSelectionFields();
		hideShowBalanceCheckBox();
	}

	
	
	
	@Override
	public Collection<WorkLogEntriesForm.WorkLogEntrySummary> getList(Session session, Integer maxResults) {
		List<WorkLogEntriesForm.WorkLogEntrySummary> summaries = new ArrayList<>();
		
		DateTimeInterval dateInterval = dateIntervalAndOrgUnitField.getDateInterval();
		Set<Party> orgUnits = new HashSet<>(dateIntervalAndOrgUnitField.getSelectedOrganizationUnits());
		Set<User> users = filterRoles( getUsers(), session);
		
		Query query = createQuery(session, users, dateInterval, orgUnits, "WorkLogEvent", "");
		if (maxResults != null) query.setMaxResults(maxResults);
		
		for (Object o : query.list()) {
			// Indexes follow the SELECT order in createQuery: id, date, type, party name,
			// description, workstation name, user id, last modifier, timestamp.
			Object[] row = (Object[]) o;
			WorkLogEntriesForm.WorkLogEntrySummary summary =new WorkLogEntriesForm.WorkLogEntrySummary(
					(Long) row[0], (Date) row[1], (WorkLogEventType) row[2], (String) row[3], (String) row[4], 
					(String) row[5], (Long) row[6], (String) row[7], (Date) row[8]);
			summaries.add(summary);
		}

		// The interval query runs only if events left room, for example maxResults 50 with 30
		// events runs it limited to 20 rows, while 50 events skip it entirely; a null maxResults
		// means no limit on either query.
		if (maxResults == null || summaries.size() < maxResults) {
			// need the extraColumns parameter to be able to read the duration (row[9]) properly
			query = createQuery(session, users, dateInterval,
					orgUnits, "WorkLogInterval", ", wle.duration");
			if (maxResults != null) query.setMaxResults(maxResults - summaries.size());
			
			for (Object o : query.list()) {
				Object[] row = (Object[]) o;
				WorkLogEntriesForm.WorkLogEntrySummary summary =new WorkLogEntriesForm.WorkLogEntrySummary(
						(Long) row[0], (Date) row[1], (WorkLogIntervalType) row[2], (String) row[3], (String) row[4], 
						(String) row[5], (Long) row[6], (String) row[7], (Date) row[8], (Integer) row[9]);
				summaries.add(summary);
			}
		}
		
		return summaries;
	}

	
	private Query createQuery(Session session, Set<User> users, DateTimeInterval dateInterval,
			Set<Party> orgUnits, String className, String extraColumns) {
		// WHERE 1=1 lets every optional condition, including the date condition, start with AND.
		Query query = session.createQuery(
				"SELECT wle.id, wle.date, wle.type, p.name, wle.description, w.name, u.id, "
						+ "wle.lastModifiedBy, wle.lastModifiedTimestamp " + extraColumns + " FROM " + className + " wle "
						+ "LEFT JOIN wle.user u "
						+ "LEFT JOIN u.party p "
						+ "LEFT JOIN wle.workstation w "
						+ "LEFT JOIN w.organizationUnit ou "
						+ "WHERE 1=1 " 
						+ DateTimeInterval.Hql.createDateIntervalCondition("AND", dateInterval, "wle.date")
						+ (users.isEmpty() ? "" : " AND wle.user IN (:users) ")
						+ (orgUnits.isEmpty() ? "" : " AND ou IN (:orgUnits) "));
		// Parameters are bound under the same emptiness checks that added their placeholders, so
		// each named parameter is set only when its clause is in the query.
		if (!users.isEmpty()) {
			query.setParameterList("users", users);
		}
		if (!orgUnits.isEmpty()) {
			query.setParameterList("orgUnits", orgUnits);
		}
		DateTimeInterval.Hql.setQueryParameters(query, dateInterval);
		return query;
	}

	
	
	
	
	
}
