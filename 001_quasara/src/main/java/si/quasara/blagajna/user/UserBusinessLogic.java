/*
 * Records employee work-log events such as clock in, clock out, lunch and business exits, checking
 * each one before it is stored. The main entry point refuses a clock-out while the user still has
 * open orders, unless the settings allow it. It then builds the event for the current workstation
 * and optionally runs checks that may show dialogs. Afterwards it saves, broadcasts and logs the
 * event. The checks compare the event with the user's previous event, enforce a rest period before
 * clock-in based on the user's employment, and on clock-out may ask for break minutes. A failed
 * check or a declined prompt ends in a UserException, so the event is not saved. A separate guard
 * stops sales by users who must clock in first.
 */
package si.quasara.blagajna.user;

import java.util.Date;
import java.util.List;

import javax.swing.JComponent;

import org.apache.log4j.Logger;
import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.order.dao.PosOrderTableEntry;
import si.quasara.blagajna.order.dao.SalesOrderDAO;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.user.dao.WorkLogEntryDAO;
import si.quasara.blagajna.user.data.Employment;
import si.quasara.blagajna.user.data.User;
import si.quasara.blagajna.user.data.WorkLogEvent;
import si.quasara.blagajna.user.data.WorkLogEventType;
import si.quasara.blagajna.user.data.WorkLogInterval;
import si.quasara.blagajna.user.data.WorkLogIntervalType;
import si.quasara.blagajna.vatchanger.VatChangeManager;
import si.quasara.common.UserException;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.mgwidget.MgOptionPaneAnswer;
import si.quasara.common.util.DateUtils;

public class UserBusinessLogic {
	public final static Logger LOG = Logger.getLogger(UserBusinessLogic.class);

	/**
	 *
	 * @param user user for whom to handle the event
	 * @param eventType event type
	 * @param session hibernate session
	 * @param owner component which will be the paren of the dialog
	 */
	public static WorkLogEvent handleWorkLogEvent(User user, WorkLogEventType eventType, Session session, JComponent owner) {
		// Delegates with checks enabled, so confirmation and input dialogs may be shown on owner.
		return handleWorkLogEvent(user, eventType, session, owner, true);
	}

	/**
	 *
	 * @param user user for whom to handle the event
	 * @param eventType event type
	 * @param session hibernate session
	 * @param owner component which will be the parent of the dialog
	 * @param checkIfClockInPossible whether the event is validated before it is saved
	 */
	public static WorkLogEvent handleWorkLogEvent(User user, WorkLogEventType eventType, Session session, JComponent owner, boolean checkIfClockInPossible) {
		// The open-order check runs first and ignores checkIfClockInPossible, so it also applies
		// when the other checks are skipped.
		if(!isClockOutAllowedRegardingOrders(eventType, user, session)) {
			throw new UserException(I18n.i18n("ClockOut.CannotClockOutBecauseOfOpenedOrders", "Please finish your opened orders before clock out!"));
		}

		WorkLogEvent event = WorkLogEvent.createEvent(user, eventType, Workstation.currentWorkstation());

		// When false, the event is saved directly, with no dialogs and no rest or break checks.
		if (checkIfClockInPossible) {
			validateEvent(user, session, owner, event);

			if (eventType.equals(WorkLogEventType.CLOCK_IN)) {
				checkCanClockIn(user, session, owner, event);
			} else if (eventType.equals(WorkLogEventType.CLOCK_OUT) && OrganizationUnitSettings.getInstance().isWorkLogTypeBreakUsedInUse()) {
				checkBreakTime(user, session, owner, event);
			}
		}

		// Saving and broadcasting happen only after every check above has passed.
		event.save(session);
		WorkLogUtils.broadcastWorkLogEvent(session, event);

		switch(eventType) {
			case CLOCK_IN:
				LOG.info("User " + user.getUsername() + " has clocked in");
				break;
			case CLOCK_OUT:
				LOG.info("User " + user.getUsername() + " has clocked out");
				break;
			case LUNCH_BEGIN:
				LOG.info("User " + user.getUsername() + " has left for lunch");
				break;
			case LUNCH_END:
				LOG.info("User " + user.getUsername() + " has come back from lunch");
				break;
			case BUSINESS_IN:
				LOG.info("User " + user.getUsername() + " has come back from bussines exit");
				break;
			case BUSINESS_OUT:
				LOG.info("User " + user.getUsername() + " has left on bussines exit");
				break;
			case OUT_BECAUSE_OF_SICKNESS:
				LOG.info("User " + user.getUsername() + " has left becase of sickness");
				break;
			case SPECIAL_WORK_BEGIN:
				LOG.info("User " + user.getUsername() + " has left on special work");
				break;
			case SPECIAL_WORK_END:
				LOG.info("User " + user.getUsername() + " has come back from special work");
				break;
			case START_WORKING_FROM_HOME:
				LOG.info("User " + user.getUsername() + " has started working from home");
				break;
			case END_WORKING_FROM_HOME:
				LOG.info("User " + user.getUsername() + " has ended working from home");
				break;
			// Each new WorkLogEventType needs a case here; the default branch throws after the
			// event has already been saved and broadcast.
			default:
				throw new IllegalArgumentException("Unknown work log event type: " + eventType);
		}

		return event;
	}

	/**
	 * Returns false only for a CLOCK_OUT when the settings forbid clocking out with open orders
	 * and the lookup finds at least one open order for the user; every other event type returns
	 * true.
	 */
	public static boolean isClockOutAllowedRegardingOrders(WorkLogEventType clockEventType, User user, Session session) {
		if (clockEventType == WorkLogEventType.CLOCK_OUT && !OrganizationUnitSettings.getInstance().isClockOutDespiteOpenedOrdersAllowed()) {
			List<PosOrderTableEntry> openOrders = SalesOrderDAO.getInstance(session).findOpenOrdersForUser(
					user, VatChangeManager.getInstance().forcePosToShowAllOpenOrders());
			if (!openOrders.isEmpty()) {
				return false;
			}
		}

		return true;
	}

	private static void validateEvent(User user, Session session, JComponent owner, WorkLogEvent event) {
		// The previous event is looked up for this user in the current organization unit; with no
		// previous event the check is skipped.
		WorkLogEvent previousWorkLogEvent = WorkLogEntryDAO.getInstance(session).findLastWorkLogEvent(user, Party.currentOrganizationUnit());

		if (previousWorkLogEvent != null && !WorkLogUtils.isEventValid(previousWorkLogEvent, event)) {
			MgOptionPaneAnswer answer = MgOptionPane.showConfirmDialog(owner,
					I18n.i18n("UserBusinessLogic.ConfirmInvalidEvent", "Event seems to be invalid. Your last event was '{0}' at {1}.\n\nDo you still want to create this worklog event?", previousWorkLogEvent.getType().toLocalizedString(), previousWorkLogEvent.getDate()),
					I18n.i18n("UserBusinessLogic.ConfirmInvalidEventTitle", "Invalid event confirmation"),
					MgOptionPane.OptionType.OK_CANCEL_OPTION,
					MgOptionPane.MessageType.WARNING_MESSAGE);

			// Any answer other than OK cancels the event.
			if (answer != MgOptionPaneAnswer.OK) {
				throw new UserException(I18n.i18n("UserBusinessLogic.EventCanceled", "Event has been canceled!"));
			}
		}
	}

	private static void checkBreakTime(User user, Session session, JComponent owner, WorkLogEvent clockOutEvent) {
		// The shift runs from the user's last CLOCK_IN to this clock-out; with no clock-in on
		// record, no break is asked for.
		WorkLogEvent clockInEvent = WorkLogEntryDAO.getInstance(session).findLastWorkLogEvent(user, WorkLogEventType.CLOCK_IN);
		if (clockInEvent == null) {
			return;
		}
		DateTimeInterval dateTimeInterval = new DateTimeInterval(clockInEvent.getDate(), clockOutEvent.getDate());

		// The user is asked only if the shift has neither a LUNCH_BEGIN event nor a BREAK_USED
		// interval.
		if(!isLunchTimeUsed(user, session, dateTimeInterval)) {
			Integer defaultValue = WorkLogUtils.getMaxLunchTime(session, user, dateTimeInterval);
			Integer inputValue = MgOptionPane.showIntegerInputDialog(owner,
					I18n.i18n("UserBusinessLogic.ConfirmBreakUsedEvent", "Did you use the time to take a break?"),
					I18n.i18n("UserBusinessLogic.ConfirmBreakUsedEventTitle", "Break time confirmation"),
					defaultValue
			);

			// A null answer records no break; the clock-out still goes ahead.
			if (inputValue != null) {

				// Entered minutes are capped at the maximum lunch time, e.g. a maximum of 30 and
				// an entry of 45 stores 30.
				if (inputValue > defaultValue) {
					inputValue = defaultValue;
				}

				// The break interval is saved in the same session, before the clock-out event
				// itself.
				WorkLogInterval workLogInterval = WorkLogInterval.createRecord(user, WorkLogIntervalType.BREAK_USED, inputValue, Workstation.currentWorkstation());
				workLogInterval.save(session);
			}

		}
	}

	private static void checkCanClockIn(User user, Session session, JComponent owner, WorkLogEvent clockInEvent) {
		Employment employment = user.getEmployment();

		// The rest check is skipped for users with no employment or with validation type NONE.
		if (employment == null || employment.getEmploymentValidationType() == Employment.EmploymentValidationType.NONE) {
			return;
		}

		Date day = clockInEvent.getDate();
		// The search window runs from the start of the clock-in's year to the configured
		// day-boundary time on the clock-in day.
		DateTimeInterval dateTimeInterval = new DateTimeInterval(
				DateUtils.truncToYear(day),
				DateUtils.applyTime(clockInEvent.getDate(), OrganizationUnitSettings.getInstance().getDayBoundary()));

		WorkLogEvent clockOutEvent = WorkLogEntryDAO.getInstance(session).findWorkLogEvent(user, dateTimeInterval, WorkLogEventType.CLOCK_OUT);
		// 660 minutes is 11 hours. E.g. a clock-out at 22:00 and a clock-in at 07:00 the next day
		// gives 540, which is under 660, so the rest is too short.
		boolean impossibleToClockIn = clockOutEvent != null && DateUtils.getMinutesDiff(clockOutEvent.getDate(), clockInEvent.getDate()) < 660;

		if (impossibleToClockIn) {

			// PREVENT_INVOICE_ISSUE rejects the clock-in outright; every other validation type
			// lets the user confirm with YES.
			if (employment.getEmploymentValidationType().equals(Employment.EmploymentValidationType.PREVENT_INVOICE_ISSUE)) {
				throw new UserException(I18n.i18n("UserBusinessLogic.RestTimeTooShort", "Rest time too short!"));
			} else {
				MgOptionPaneAnswer answer = MgOptionPane.showConfirmDialog(owner,
						I18n.i18n("UserBusinessLogic.RestTimeTooShortConfirmation", "Rest time is too short. Do you want to proceed?"),
						I18n.i18n("UserBusinessLogic.RestTimeTooShortConfirmationTitle", "Rest time confirmation"),
						MgOptionPane.OptionType.YES_NO_OPTION);

				if (answer != MgOptionPaneAnswer.YES) {
					throw new UserException(I18n.i18n("UserBusinessLogic.EventCanceled", "Event has been canceled!"));
				}
			}
		}
	}

	private static boolean isLunchTimeUsed(User user, Session session, DateTimeInterval dateTimeInterval) {
		// Two separate lookups: a lunch start event in the interval, or a recorded BREAK_USED
		// interval.
		return WorkLogEntryDAO.getInstance(session).findWorkLogEvent(user, dateTimeInterval, WorkLogEventType.LUNCH_BEGIN) != null ||
			   WorkLogEntryDAO.getInstance(session).findLastWorkLogInterval(user, dateTimeInterval, WorkLogIntervalType.BREAK_USED) != null;
	}

	public static void checkUserClockedIn() {
		// Throws only when the current user must clock in before a sale and StaticWorkLogManager
		// does not report them as clocked in.
		if (User.currentUser().isClockInRequiredBeforeSale() && !StaticWorkLogManager.getInstance().isClockedIn(User.currentUser())) {
			throw new UserException(I18n.i18n("UserBusinessLogic.MustBeClockedInError", "You are not clocked in. Please clock in."));
		}
	}
}
