/*
 * Checks whether a user has gone over the allowed minutes at work in the current business day, and
 * turns an overrun into either a hard stop or a yes/no prompt. validate measures time at work
 * since the latest day boundary. On an overrun it throws EmploymentValidatorException, which
 * carries whether the action must be aborted and the limit in hours. validateAndHandleException
 * turns that into a UserException, a confirmation dialog, or an AbortActionException when the
 * answer is NO.
 */
package si.quasara.blagajna.user;

import java.util.Date;

import javax.swing.JComponent;

import org.hibernate.Session;
import org.joda.time.TimeOfDay;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.user.data.Employment;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.AbortActionException;
import si.quasara.common.UserException;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.mgwidget.MgOptionPaneAnswer;
import si.quasara.common.util.DateUtils;

public class EmploymentValidator {
    /**
     * Default limit of 780 minutes (13 hours), used for every employment type other than
     * PART_TIME.
     */
    private static final int MAX_MINUTES_AT_WORK = 13 * 60;
    private static EmploymentValidator instance;

    private EmploymentValidator() {};

    /**
     * Lazily creates the single instance on the first call.
     */
    public static EmploymentValidator getInstance() {
        if (instance == null) {
            instance = new EmploymentValidator();
        }
        return instance;
    }

    public void validateAndHandleException(User user, Session session, JComponent parent) {
        try {
            getInstance().validate(user, session);
        } catch (EmploymentValidatorException e) {
            // Validation type PREVENT_INVOICE_ISSUE sets abortAction, so the receipt is blocked
            // outright and the user gets no choice.
            if (e.isAbortAction()) {
                throw new UserException(I18n.i18n("IssueReceiptProcess.EmploymentWorkTimeExceeded",
                        "You have exceeded your work time for current period.",
                        e.getMaxHours()));
            } else {
                MgOptionPaneAnswer answer = MgOptionPane.showConfirmDialog(parent,
                        I18n.i18n("IssueReceiptProcess.EmploymentWorkTimeExceededConfirmation",
                                "You have exceeded your work time for current period.\nWould yoz like to issue receipt anyway?",
                                e.getMaxHours()),
                        "",
                        MgOptionPane.OptionType.YES_NO_OPTION);

                // Only an explicit NO cancels; any other answer returns normally and lets the
                // caller go on.
                if (answer.equals(MgOptionPaneAnswer.NO)) {
                    throw new AbortActionException();
                }
            }
        }
    }

    public void validate(User user, Session session) throws EmploymentValidatorException {
        Employment employment = user.getEmployment();
        // Users with no employment record, or with validation type NONE, are never checked.
        if (employment != null && employment.getEmploymentValidationType() != Employment.EmploymentValidationType.NONE) {
            TimeOfDay dayBoundary = OrganizationUnitSettings.getInstance().getDayBoundary();

            Date endDate = DateUtils.now();
            // The period starts at today's day boundary, or at yesterday's if now is still before
            // it; with a 04:00 boundary and the time now 02:30, the period starts at yesterday
            // 04:00.
            Date startDate = DateUtils.applyTime(DateUtils.today(), dayBoundary);
            if (startDate.after(endDate)) {
                startDate = DateUtils.applyTime(DateUtils.yesterday(), dayBoundary);
            }

            // Part-time staff are limited by their own working-time obligation in minutes;
            // everyone else gets the 13-hour cap.
            int maxMinutes = employment.getType().equals(Employment.EmploymentType.PART_TIME)
                    ? user.getWorkingTimeObligation() : MAX_MINUTES_AT_WORK;

            // The comparison is strict, so time at work exactly equal to the limit passes.
            if (WorkLogUtils.getMinutesAtWork(session, user, new DateTimeInterval(startDate, endDate)) > maxMinutes) {
                // The hours are integer-divided, so a 450-minute limit is reported as 7 hours.
                throw new EmploymentValidatorException(employment.getEmploymentValidationType()
                        == Employment.EmploymentValidationType.PREVENT_INVOICE_ISSUE, maxMinutes / 60);
            }
        }
    }

    /**
     * Non-static inner class, so each instance is tied to an enclosing EmploymentValidator.
     */
    public class EmploymentValidatorException extends Exception {
        private boolean abortAction = false;
        private int maxHours = MAX_MINUTES_AT_WORK;

        public EmploymentValidatorException(boolean abortAction, int maxHours) {
            this.abortAction = abortAction;
            this.maxHours = maxHours;
        }

        public boolean isAbortAction() {
            return abortAction;
        }

        public int getMaxHours() {
            return maxHours;
        }
    }
}
