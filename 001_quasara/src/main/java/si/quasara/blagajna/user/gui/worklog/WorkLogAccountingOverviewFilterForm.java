/*
 * Builds the rows of the work log accounting overview. getList cuts the chosen period off at
 * today, counts its working and holiday days, picks active users by employment type and runs a
 * WorkLogReport over them. fillValuesFromReport then folds each user's report lines into one
 * WorkLogAccountingOverviewRow, counting allowances and routing durations into the row's sums. The
 * show-balance checkbox is read twice: once to configure the report and once to decide whether
 * each user's end balance is copied into the row.
 */
package si.quasara.blagajna.user.gui.worklog;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.hibernate.Session;

import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.person.Person;
import si.quasara.blagajna.user.data.Employment;
import si.quasara.blagajna.user.data.User;
import si.quasara.blagajna.user.data.WorkLogStateType;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.util.DateUtils;
import si.quasara.common.util.StringUtils;

/**
 * Filter form contains filter fields for work log accounting overview form
 */
public class WorkLogAccountingOverviewFilterForm extends AbstractWorkLogFilterForm<WorkLogAccountingOverviewRow> {

    /**
     * This overview filters by employment type rather than by user or role, so the user and role
     * pickers are hidden.
     */
    public WorkLogAccountingOverviewFilterForm() {
        hideUserSelectionFields();
        hideRoleSelectionFields();
    }

    @Override
    protected Collection<? extends WorkLogAccountingOverviewRow> getList(Session session, Integer maxResults) {
        DateTimeInterval dateInterval = dateIntervalAndOrgUnitField.getDateInterval();
        // A period that ends in the future is cut at the end of today, so days that have not
        // happened yet are not reported. For example, a period from the 1st to the 31st viewed on
        // the 10th runs from the 1st to the end of the 10th.
        DateTimeInterval reportDateInterval = dateInterval.getToDate().after(DateUtils.today()) ?
                new DateTimeInterval(dateInterval.getFromDate(), DateUtils.getEndOfTheDay(new Date())) : dateInterval;
        Set<Party> orgUnits = new HashSet<>(dateIntervalAndOrgUnitField.getSelectedOrganizationUnits());
        List<WorkLogAccountingOverviewRow> workLogEntries = new ArrayList<>();
        // The end is pulled back by the organization unit's day boundary, passed to
        // subtractMillis, before anything is counted. The working-day count, the holiday count and
        // the report all use this shortened interval rather than reportDateInterval.
        DateTimeInterval daysDateInterval = new DateTimeInterval(reportDateInterval.getFromDate(),
                DateUtils.subtractMillis(reportDateInterval.getToDate(),
                        OrganizationUnitSettings.getInstance().getDayBoundary()));
        int workingDays = DateUtils.getNumberOfWorkingDays(daysDateInterval);
        int holidayDays = DateUtils.getNumberOfHolidayDays(daysDateInterval.getFromDate(), daysDateInterval.getToDate());
        List<User> users = getFilteredUsers();
        WorkLogReport workLogReport = new WorkLogReport(users, daysDateInterval, false, false,
                false, orgUnits);
        workLogReport.setShowBalance(getShowBalanceCheckBox().isSelected());
        WorkLogReport.WorkLogReportDataSource balanceDataSource = (WorkLogReport.WorkLogReportDataSource) workLogReport.getDataSource();
        for (User user : users) {
            Collection<WorkLogReportLine> workLogLines = balanceDataSource.getUserWorkLogReportLines(user);
            // Users with no report lines in the period get no row at all.
            if (workLogLines.isEmpty()) {
                continue;
            }
            Person person = (Person) user.getParty();
            WorkLogAccountingOverviewRow workLogAccountingOverviewRow = new WorkLogAccountingOverviewRow(
                    StringUtils.build(" ", person.getLastName(), person.getFirstName()),
                    person.getDisplayName(),
                    user.getWorkingTimeObligation(),
                    workingDays,
                    holidayDays
            );
            fillValuesFromReport(user, workLogAccountingOverviewRow, workLogLines);
            // Without the checkbox, workTimeBalance keeps its default of zero.
            if (getShowBalanceCheckBox().isSelected()) {
                workLogAccountingOverviewRow.setWorkTimeBalance(balanceDataSource.getUserEndBalance(user));
            }
            workLogEntries.add(workLogAccountingOverviewRow);
        }
        return workLogEntries;
    }

    /**
     * Returns every active user when no employment type is selected. Otherwise it keeps only users
     * whose employment is set and whose type is among the selected ones, so users without an
     * employment drop out as soon as any type is chosen.
     */
    private List<User> getFilteredUsers() {
        List<User> activeUsers = (List<User>) getAllActiveUsers();
        Set<Employment.EmploymentType> employmentTypes = getSelectedEmploymentTypes();
        if (employmentTypes.isEmpty()) {
            return activeUsers;
        }
        List<User> users = new ArrayList<>();
        for (User user : activeUsers) {
            if (user.getEmployment() != null && employmentTypes.contains(user.getEmployment().getType())) {
                users.add(user);
            }
        }
        return users;
    }

    /**
     * Each report line counts once toward the allowances. A line with an AT_WORK entry earns one
     * transport allowance unless the user is marked as not receiving it. A line with AT_WORK or
     * WORK_FROM_HOME earns one meal allowance when the two together reach 240: 180 at work plus 60
     * from home qualifies, while 239 in total does not.
     */
    private void fillValuesFromReport(User user, WorkLogAccountingOverviewRow workLogAccountingOverviewRow, Collection<WorkLogReportLine> reportLines) {
        for (WorkLogReportLine workLogReportLine : reportLines) {
            if (!user.getAdditionalProperties().isNotReceiveTransportAllowance() &&
                    workLogReportLine.getDailySums().getDailySums().containsKey(WorkLogStateType.AT_WORK)) {
                workLogAccountingOverviewRow.incrementTransportAllowance();
            }
            if ((workLogReportLine.getDailySums().getDailySums().containsKey(WorkLogStateType.AT_WORK) ||
                    workLogReportLine.getDailySums().getDailySums().containsKey(WorkLogStateType.WORK_FROM_HOME)) &&
                    getWorkDuration(workLogReportLine.getDailySums()) >= 240) {
                workLogAccountingOverviewRow.incrementMealAllowance();
            }
            // The AT_WORK total itself is never added. Instead, the line's per-presence-type sums
            // go to addWorkPresenceDuration, which splits them into regular, night, holiday and
            // New Year's Eve time. Because map keys are unique, that split is added at most once
            // per line, and every other state goes to addDuration.
            for (Map.Entry<WorkLogStateType, Long> entry : workLogReportLine.getDailySums().getDailySums().entrySet()) {
                if (entry.getKey().equals(WorkLogStateType.AT_WORK)) {
                    for (Map.Entry<WorkPresenceType, Long> workPresenceEntry : workLogReportLine.getDailySums().getDailySumsByType().entrySet()) {
                        workLogAccountingOverviewRow.addWorkPresenceDuration(workPresenceEntry.getKey(), workPresenceEntry.getValue());
                    }
                } else {
                    workLogAccountingOverviewRow.addDuration(entry.getKey(), entry.getValue());
                }
            }
        }
    }

    /**
     * A missing state counts as zero, so a line with only WORK_FROM_HOME still yields its home
     * duration.
     */
    private long getWorkDuration(WorkLogReportLineSum workLogReportLineSum) {
        long duration = 0;
        duration += workLogReportLineSum.getDailySums().getOrDefault(WorkLogStateType.AT_WORK, 0L);
        duration += workLogReportLineSum.getDailySums().getOrDefault(WorkLogStateType.WORK_FROM_HOME, 0L);
        return duration;
    }

}
