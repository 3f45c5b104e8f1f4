/*
 * Lists clock-in and clock-out pairs for the selected users. The constructor hides the
 * employment-type and balance filters and preselects every role. getList narrows the users by
 * role, then asks WorkLogUtils for each user's pairs within the chosen period and organization
 * units.
 */
package si.quasara.blagajna.user.gui.worklog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.hibernate.Session;

import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.user.WorkLogUtils;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.Pair;
import si.quasara.common.data.DateTimeInterval;

/**
 * Filter form contains filter fields for work log clock in/out form
 */
public class WorkLogClockInOutFilterForm extends AbstractWorkLogFilterForm<WorkLogClockInOutEntryRow> {

    public WorkLogClockInOutFilterForm() {
        hideEmploymentTypeSelectionFields();
        hideShowBalanceCheckBox();
        // All roles start selected, so the first search includes every user that filterRoles lets
        // through.
        roleMultiComboBox.setSelectedRoles(roleMultiComboBox.getAllItems());
    }

    @Override
    protected Collection<? extends WorkLogClockInOutEntryRow> getList(Session session, Integer maxResults) {
        DateTimeInterval dateInterval = dateIntervalAndOrgUnitField.getDateInterval();
        Set<Party> orgUnits = new HashSet<>(dateIntervalAndOrgUnitField.getSelectedOrganizationUnits());
        Set<User> users = filterRoles(getUsers(), session);
        List<WorkLogClockInOutEntryRow> workLogEntries = new ArrayList<>();
        for (User user : users) {
            List<Pair<Date, Date>> userWorkLogEntries = WorkLogUtils.getClockInOutWorkLogs(
                    user, dateInterval.getFromDate(), dateInterval.getToDate(), orgUnits, session
            );
            // Each pair becomes one row holding the party name, the pair's first date and its
            // second date, so a user can have many rows or none.
            for (Pair<Date, Date> pair : userWorkLogEntries) {
                workLogEntries.add(
                        new WorkLogClockInOutEntryRow(user.getParty().getName(), pair.getFirst(), pair.getSecond())
                );
            }
        }
        return workLogEntries;
    }

}
