/*
 * Checks whether a user's logged at-work minutes exceed the allowance for their employment type,
 * and turns an overrun into either a hard stop or a yes/no prompt. validate picks an interval
 * (month to date for full time, today only for part time), fills a report map through
 * WorkLogUtils.calculateWorkLog, sums the AT_WORK minutes and compares them with
 * calculateAllowedMinutes. validateAndHandleException maps the resulting exception to UI outcomes.
 * The singleton keeps no state between calls.
 */
package si.quasara.blagajna.user;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JComponent;

import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.user.data.Employment;
import si.quasara.blagajna.user.data.User;
import si.quasara.blagajna.user.data.WorkLogStateType;
import si.quasara.blagajna.user.gui.worklog.WorkLogReportLine;
import si.quasara.blagajna.user.gui.worklog.WorkLogReportLineKey;
import si.quasara.common.AbortActionException;
import si.quasara.common.UserException;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.mgwidget.MgOptionPaneAnswer;
import si.quasara.common.util.DateUtils;

public class EmploymentValidator {

    private static EmploymentValidator instance;

    private EmploymentValidator() {
    }

    public static EmploymentValidator getInstance() {
        if (instance == null) {
            instance = new EmploymentValidator();
        }

        return instance;
    }

    /**
     * Outcomes: no overrun returns normally; an overrun with abortAction set throws UserException;
     * otherwise the user is asked, and NO throws AbortActionException.
     */
    public void validateAndHandleException(User user, Session session, JComponent parent) {
        try {
            getInstance().validate(user, session);
        } catch (EmploymentValidator.EmploymentValidatorException e) {
            // abortAction is true only when the validation type is PREVENT_INVOICE_ISSUE.
            if (e.isAbortAction()) {
                throw new UserException(I18n.i18n(
                        "IssueReceiptProcess.EmploymentWorkTimeExceeded",
                        "You have exceeded your work time for current period."));
            } else {
                MgOptionPaneAnswer answer =
                        MgOptionPane.showConfirmDialog(
                                parent,
                                I18n.i18n(
                                        "IssueReceiptProcess.EmploymentWorkTimeExceededConfirmation",
                                        "You have exceeded your work time for current period.\n" +
                                                "Would yoz like to issue receipt anyway?"),
                                "",
                                MgOptionPane.OptionType.YES_NO_OPTION);
                // Any answer other than NO lets the caller continue.
                if (answer.equals(MgOptionPaneAnswer.NO)) {
                    throw new AbortActionException();
                }
            }
        }
    }

    public void validate(User user, Session session) throws EmploymentValidatorException {
        Employment employment = user.getEmployment();

        // Missing employment, validation type NONE, no type and STUDENT all skip the check; this
        // also keeps STUDENT out of the switches below.
        if (employment == null ||
                employment.getEmploymentValidationType() == Employment.EmploymentValidationType.NONE ||
                employment.getType() == null ||
                employment.getType() == Employment.EmploymentType.STUDENT) {
            // no validation needed
            return;
        }

        Date beginningOfToday = DateUtils.today();

        // Full-time work is counted from the first day of the month, and part-time work from
        // midnight today.
        DateTimeInterval dateIntervalForCalculation = getDateIntervalForCalculation(employment.getType(), beginningOfToday);

        HashMap<WorkLogReportLineKey, WorkLogReportLine> dataMap = new HashMap<WorkLogReportLineKey, WorkLogReportLine>();
        WorkLogUtils.calculateWorkLog(
                user,
                dateIntervalForCalculation.getFromDate(),
                dateIntervalForCalculation.getToDate(),
                dataMap,
                session);

        // sum all worked minutes
        Long minutesAtWork = 0L;
        // Report lines that have no AT_WORK entry add nothing to the sum.
        for (WorkLogReportLine line : dataMap.values()) {
            Map<WorkLogStateType, Long> dailySums = line.getDailySums().getDailySums();
            if (dailySums.containsKey(WorkLogStateType.AT_WORK)) {
                minutesAtWork += dailySums.get(WorkLogStateType.AT_WORK);
            }
        }

        // allow certain amount of overwork
        if (minutesAtWork > calculateAllowedMinutes(employment, beginningOfToday)) {
            // Thrown only when the sum is strictly greater than the allowance, so an exact match
            // passes.
            throw new EmploymentValidatorException(
                    employment.getEmploymentValidationType() == Employment.EmploymentValidationType.PREVENT_INVOICE_ISSUE);
        }
    }

    private long calculateAllowedMinutes(Employment employment, Date beginningOfToday) throws EmploymentValidatorException {
        switch (employment.getType()) {
            case FULL_TIME:
                // Overtime allowed on top of the monthly norm (1200 minutes is 20 hours).
                int allowedExtendedMinutes = 1200;
                // Example: 22 working days give 22*8*60 = 10560 minutes, plus 1200, which is 11760
                // minutes.
                return DateUtils.getNumberOfWorkingDaysInMonth(beginningOfToday) * 8 * 60 + allowedExtendedMinutes;
            case PART_TIME:
                // Missing working hours are reported the same way as an overrun, with the same
                // abortAction flag.
                if (employment.getWorkingHours() == null) {
                    throw new EmploymentValidatorException(
                            employment.getEmploymentValidationType() == Employment.EmploymentValidationType.PREVENT_INVOICE_ISSUE);
                }
                // Hours are converted to minutes and compared with today's minutes only; for
                // example, 4 gives 240.
                return employment.getWorkingHours().intValue() * 60;
            default:
                throw new IllegalArgumentException("Unknown employment type " + employment);
        }
    }

    private DateTimeInterval getDateIntervalForCalculation(Employment.EmploymentType employmentType, Date beginningOfToday) {
        // The month start is truncated from the end of today, which falls on the same calendar day
        // as the beginning of today.
        Date endOfToday = DateUtils.getEndOfTheDay(beginningOfToday);
        Date beginningOfMonth = DateUtils.truncToMonth(endOfToday);

        switch (employmentType) {
            case FULL_TIME:
                return new DateTimeInterval(beginningOfMonth, endOfToday);
            case PART_TIME:
                return new DateTimeInterval(beginningOfToday, endOfToday);
            default:
                throw new IllegalArgumentException("Unknown employment type " + employmentType);
        }
    }

    /**
     * Non-static inner class; its only payload is whether the action must be aborted without
     * asking.
     */
    public class EmploymentValidatorException extends Exception {
        private boolean abortAction = false;

        public EmploymentValidatorException(boolean abortAction) {
            this.abortAction = abortAction;
        }

        public boolean isAbortAction() {
            return abortAction;
        }
    }
}
