/*
 * Builds the list of work-log summaries for the current filter settings. It reads the date
 * interval, the selected organization units and the role-filtered users from the inherited filter
 * fields. It then runs one HQL projection over events and, if the cap is not yet reached, a second
 * one over intervals, wrapping each row in a summary. With a cap, intervals only fill what events
 * leave: maxResults 50 with 30 events leaves room for 20 intervals. createQuery supplies the
 * select list and joins shared by both passes.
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
import si.quasara.blagajna.user.gui.worklog.WorkLogEntriesForm.WorkLogEntrySummary;
import si.quasara.common.data.DateTimeInterval;

public class WorkLogFilterForm extends AbstractWorkLogFilterForm<WorkLogEntrySummary> {

	@Override
	public Collection<WorkLogEntrySummary> getList(Session session, Integer maxResults) {
		List<WorkLogEntrySummary> summaries = new ArrayList<>();
        DateTimeInterval dateInterval = dateIntervalAndOrgUnitField.getDateInterval();
        // Copying into a HashSet collapses duplicate units; an empty set adds no organization-unit
        // condition in createQuery.
        Set<Party> orgUnits = new HashSet<>(dateIntervalAndOrgUnitField.getSelectedOrganizationUnits());
        Set<User> users = filterRoles(getUsers(), session);
		Query query;
		// WorkLogEvent
		query = createQuery(session, users, dateInterval, orgUnits, "WorkLogEvent", "");
		if (maxResults != null) {
			query.setMaxResults(maxResults);
		}
		for (Object o: query.list()) {
			// Row indexes follow the SELECT order in createQuery (id, date, type, party name,
			// description, workstation name, user id, last modified by, timestamp), so changing
			// that list means changing both constructor calls.
			Object[] row = (Object[]) o;
			WorkLogEntrySummary summary = new WorkLogEntrySummary(
					(Long)row[0], (Date)row[1],
                    (WorkLogEventType)row[2], (String)row[3],
                    (String)row[4], (String)row[5],
                    (Long)row[6],
                    (String)row[7], (Date)row[8]);
			summaries.add(summary);
		}
		if (maxResults == null || summaries.size() < maxResults) {
            // WorkLogInterval
            query = createQuery(session, users, dateInterval, orgUnits, "WorkLogInterval", ", wle.duration");
            if (maxResults != null) {
                query.setMaxResults(maxResults - summaries.size());
            }
            for (Object o : query.list()) {
                Object[] row = (Object[]) o;
                WorkLogEntrySummary summary = new WorkLogEntrySummary(
                        (Long) row[0], (Date) row[1],
                        (WorkLogIntervalType) row[2], (String) row[3],
                        (String) row[4], (String) row[5],
                        (Long) row[6],
                        (String) row[7], (Date) row[8],
                        (Integer) row[9]);
                summaries.add(summary);
            }
        }
		return summaries;
	}

    private Query createQuery(Session session, Set<User> users, DateTimeInterval dateInterval, Set<Party> orgUnits, String className, String extraColumns) {
        // "WHERE 1=1" lets every optional condition start with AND. The LEFT JOINs keep entries
        // that have no user, party or workstation, but an organization-unit filter then drops
        // entries without a workstation unit.
        Query query = session.createQuery(
                "SELECT wle.id, wle.date, wle.type, p.name, wle.description, w.name, u.id, wle.lastModifiedBy, wle.lastModifiedTimestamp "
                        + extraColumns
                        + " FROM " + className + " wle"
                        + " LEFT JOIN wle.user u"
                        + " LEFT JOIN u.party p"
                        + " LEFT JOIN wle.workstation w"
                        + " LEFT JOIN w.organizationUnit ou"
                        + " WHERE 1=1 "
                        + DateTimeInterval.Hql.createDateIntervalCondition("AND", dateInterval, "wle.date")
                        + (users.isEmpty() ? "" : " AND wle.user IN (:users) ")
                        + (orgUnits.isEmpty() ? "" : " AND ou IN (:orgUnits) ")
        );
        // Parameters are bound only when their condition was appended above, so the bindings match
        // the names in the query text.
        if (! users.isEmpty()) {
            query.setParameterList("users", users);
        }
        if (! orgUnits.isEmpty()) {
            query.setParameterList("orgUnits", orgUnits);
        }
        DateTimeInterval.Hql.setQueryParameters(query, dateInterval);
        return query;
    }

}
