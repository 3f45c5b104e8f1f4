/*
 * Checks whether a user's minutes at work in the current period exceed what their employment
 * allows, and turns an overrun into either a hard stop or a yes/no confirmation. validate picks
 * the period and allowance by employment type, sums AT_WORK minutes from the work-log calculation,
 * and throws EmploymentValidatorException carrying whether the action must be aborted.
 * validateAndHandleException maps that flag to a UserException or a dialog. One shared instance is
 * created on the first getInstance call.
 */
package si.quasara.blagajna.user;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JComponent;

import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.user.data.Employment;
import si.quasara.blagajna.user.data.Employment.EmploymentType;
import si.quasara.blagajna.user.data.Employment.EmploymentValidationType;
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

/**
 * Validates if specified employment is valid.
 * 
 */
public class EmploymentValidator {

	private static EmploymentValidator instance;

	private EmploymentValidator() {}

	public static EmploymentValidator getInstance() {
		if (instance == null) {
			instance = new EmploymentValidator();
		}
		return instance;
	}

	/**
	 * An aborting overrun always ends in a UserException; a non-aborting one stops the action only
	 * when the user answers NO, and any other answer lets the caller continue.
	 */
	public void validateAndHandleException(User user, Session session, JComponent parent) {
		try {
			EmploymentValidator.getInstance().validate(user, session);
		} catch (EmploymentValidatorException e) {
			if (e.isAbortAction()) {
				throw new UserException(I18n.i18n("IssueReceiptProcess.EmploymentWorkTimeExceeded", "You have exceeded your work time for current period."));
			} else {
				MgOptionPaneAnswer answer = MgOptionPane.showConfirmDialog(parent, I18n.i18n("IssueReceiptProcess.EmploymentWorkTimeExceededConfirmation",
						"You have exceeded your work time for current period.\nWould yoz like to issue receipt anyway?"), "", MgOptionPane.OptionType.YES_NO_OPTION);
				if (answer.equals(MgOptionPaneAnswer.NO)) {
					throw new AbortActionException();
				}
			}
		}
	}

	public void validate(User user, Session session) throws EmploymentValidatorException {
		Employment employment = user.getEmployment();
		// Users without employment, with validation type NONE, with no type or with STUDENT are
		// never checked; any type other than PART_TIME or FULL_TIME reaches the switches below and
		// gets an IllegalArgumentException.
		if (employment == null || employment.getEmploymentValidationType() == EmploymentValidationType.NONE || employment.getType() == null
				|| employment.getType() == EmploymentType.STUDENT) {
			// nothing to validate -> do nothing
			return;
		}
		Date beginningOfToday = DateUtils.today();
		DateTimeInterval dateIntervalForCalculation = getDateIntervalForCalculation(employment.getType(), beginningOfToday);
		// calculateWorkLog fills dataMap; each line's AT_WORK daily sum is then added up, and
		// lines without that key count as zero.
		HashMap<WorkLogReportLineKey, WorkLogReportLine> dataMap = new HashMap<>();
		WorkLogUtils.calculateWorkLog(user, dateIntervalForCalculation.getFromDate(), dateIntervalForCalculation.getToDate(), dataMap, session);
		Long minutesAtWork = 0l;
		for (WorkLogReportLine line : dataMap.values()) {
			Map<WorkLogStateType, Long> dailySums = line.getDailySums().getDailySums();
			if (dailySums.containsKey(WorkLogStateType.AT_WORK)) {
				minutesAtWork += dailySums.get(WorkLogStateType.AT_WORK);
			}
		}

		// The exception's flag is true only for PREVENT_INVOICE_ISSUE, so other validation types
		// produce an overrun the user can confirm.
		if (minutesAtWork > calculateAllowedMinutes(employment, beginningOfToday)) {
			throw new EmploymentValidatorException(employment.getEmploymentValidationType() == EmploymentValidationType.PREVENT_INVOICE_ISSUE);
		}
	}



	/**
	 * PART_TIME allows workingHours * 60 minutes for today alone, e.g. 4 hours gives 240.
	 * FULL_TIME allows 8 hours per working day of the current month plus 1200 extra minutes, e.g.
	 * 22 working days give 22 * 480 + 1200 = 11760.
	 */
	private long calculateAllowedMinutes(Employment employment, Date beginningOfToday) {
		switch (employment.getType()) {
			case PART_TIME:
				return employment.getWorkingHours() * 60;
			case FULL_TIME:
				int allowedExtendedMinutes = 1200;
				return DateUtils.getNumberOfWorkingDaysInMonth(beginningOfToday) * 8 * 60 + allowedExtendedMinutes;
			default:
				throw new IllegalArgumentException("Unknown employment type " + employment);
		}
	}



	/**
	 * PART_TIME is measured over today only and FULL_TIME from the start of this month to the end
	 * of today, matching the allowances computed in calculateAllowedMinutes.
	 */
	private DateTimeInterval getDateIntervalForCalculation(EmploymentType employmentType, Date beginningOfToday) {
		Date endOfToday = DateUtils.getEndOfTheDay(beginningOfToday);
		Date beginningOfMonth = DateUtils.truncToMonth(endOfToday);
		switch (employmentType) {
			case PART_TIME:
				return new DateTimeInterval(beginningOfToday, endOfToday);
			case FULL_TIME:
				return new DateTimeInterval(beginningOfMonth, endOfToday);
			default:
				throw new IllegalArgumentException("Unknown employment type " + employmentType);
		}
	}



	/**
	 * Declared as an inner class, so it is created from within a validator instance; abortAction
	 * tells validateAndHandleException whether to refuse outright or ask.
	 */
	public class EmploymentValidatorException extends Exception {

		private boolean abortAction = false;

		public EmploymentValidatorException(boolean abortAction) {
			super();
			this.abortAction = abortAction;
		}

		/**
		 * @return the abortAction
		 */
		public boolean isAbortAction() {
			return abortAction;
		}

	}
}
