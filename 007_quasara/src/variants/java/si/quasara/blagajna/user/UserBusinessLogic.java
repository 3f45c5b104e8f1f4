/*
 * Records a work-clock event for a user after guard checks, then announces it and logs it. A
 * clock-out is refused while the user has open orders, unless the organization-unit setting allows
 * it. The new event is compared with the user's last saved event through
 * WorkLogUtils.isEventValid, and an invalid sequence needs an explicit OK. After saving, a
 * GlobalEvent updates the local StaticWorkLogManager, and a broadcast carrying the user id lets
 * other receivers update the same user. checkUserClockedIn reads that manager's cached set.
 */
package si.quasara.blagajna.user;

import java.util.List;

import javax.swing.JComponent;

import org.apache.log4j.Logger;
import org.hibernate.Session;

import si.quasara.blagajna.common.GlobalEvents;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.BroadcastEventType;
import si.quasara.blagajna.common.event.UserWorkClockChangedEvent;
import si.quasara.blagajna.common.util.broadcast.BroadcastingSystem;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.order.dao.PosOrderTableEntry;
import si.quasara.blagajna.order.dao.SalesOrderDAO;
import si.quasara.blagajna.user.dao.WorkLogEntryDAO;
import si.quasara.blagajna.user.data.User;
import si.quasara.blagajna.user.data.WorkLogEvent;
import si.quasara.blagajna.user.data.WorkLogEventType;
import si.quasara.blagajna.vatchanger.VatChangeManager;
import si.quasara.common.UserException;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.mgwidget.MgOptionPaneAnswer;

public class UserBusinessLogic {

    public static final Logger LOG = Logger.getLogger(UserBusinessLogic.class);

    public static WorkLogEvent handleWorkLogEvent(
            User user, WorkLogEventType workLogEventType, Session session, JComponent owner) {
        // Only clock-out has the open-order guard; every other type goes straight to the validity
        // check.
        if (workLogEventType == WorkLogEventType.CLOCK_OUT) {
            if (!OrganizationUnitSettings.getInstance().isClockOutDespiteOpenedOrdersAllowed()) {
                // The second argument comes from VatChangeManager and controls which open orders
                // are returned.
                List<PosOrderTableEntry> openOrders =
                        SalesOrderDAO.getInstance(session).findOpenOrdersForUser(
                                user, VatChangeManager.getInstance().forcePosToShowAllOpenOrders());
                // A single open order is enough to block the clock-out.
                if (!openOrders.isEmpty()) {
                    throw new UserException(I18n.i18n(
                            "ClockOut.CannotClockOutBecauseOfOpenedOrders",
                            "Please finish your opened orders before clock out!"));
                }
            }
        }

        // Built before the checks but passed to save only after they pass, so a UserException
        // thrown below never reaches the save.
        WorkLogEvent event = WorkLogEvent.createEvent(user, workLogEventType, Workstation.currentWorkstation());

        // Queried before the save below, so it returns the user's previous event rather than the
        // new one.
        WorkLogEvent previousWorkLogEvent = WorkLogEntryDAO.getInstance(session).findLastWorkLogEvent(user);

        // A user with no earlier event skips the sequence check.
        if (previousWorkLogEvent != null && !WorkLogUtils.isEventValid(previousWorkLogEvent, event)) {
            MgOptionPaneAnswer answer =
                    MgOptionPane.showConfirmDialog(
                            owner,
                            I18n.i18n(
                                    "UserBusinessLogic.ConfirmInvalidEvent",
                                    "Event seems to be invalid. " +
                                    "Your last event was '{0}' at {1}.\n\n" +
                                    "Do you still want to create this worklog event?",
                                    new Object[]{previousWorkLogEvent.getType().toLocalizedString(),
                                    previousWorkLogEvent.getDate()}),
                            I18n.i18n(
                                    "UserBusinessLogic.ConfirmInvalidEventTitle",
                                    "Invalid event confirmation"),
                            MgOptionPane.OptionType.OK_CANCEL_OPTION,
                            MgOptionPane.MessageType.WARNING_MESSAGE);

            // Cancel or closing the dialog gives an answer other than OK and aborts with
            // UserException.
            if (answer != MgOptionPaneAnswer.OK) {
                throw new UserException(I18n.i18n(
                        "UserBusinessLogic.EventCanceled",
                        "Event has been canceled!"));
            }
        }

        event.save(session);

        // Updates local listeners, including StaticWorkLogManager.eventFired, at once.
        GlobalEvents.fire(new UserWorkClockChangedEvent(user, event.getType()));

        // The user id lets each receiving StaticWorkLogManager reload just this user; the sending
        // instance ignores its own broadcast.
        BroadcastingSystem.getInstance().sendEvent(
                session,
                BroadcastEventType.WORK_CLOCK_EVENT_CREATED,
                user.getId());

        // Only logs; a type not listed throws IllegalArgumentException after the event has already
        // been saved and announced.
        switch (workLogEventType) {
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
            case BACK_FROM_PRIVATE_OUT:
                LOG.info("User " + user.getUsername() + " has come back from private exit");
                break;
            case PRIVATE_OUT:
                LOG.info("User " + user.getUsername() + " has left on private exit");
                break;
            case PRIVATE_CLOCK_IN:
                LOG.info("User " + user.getUsername() + " has started presence for private reasons");
                break;
            case PRIVATE_CLOCK_OUT:
                LOG.info("User " + user.getUsername() + " has ended presence for private reasons");
                break;
            case BUSINESS_TRIP_OUT:
                LOG.info("User " + user.getUsername() + " has left on business trip");
                break;
            case OUT_BECAUSE_OF_SICKNESS:
                LOG.info("User " + user.getUsername() + " has left becase of sickness");
                break;
            default:
                throw new IllegalArgumentException("Unknown work log event type: " + workLogEventType);
        }

        return event;
    }

    /**
     * Fails only when the current user needs a clock-in before sales and is missing from the
     * cached set.
     */
    public static void checkUserClockedIn() {
        if (User.currentUser().isClockInRequiredBeforeSale() &&
                !StaticWorkLogManager.getInstance().isClockedIn(User.currentUser())) {
            throw new UserException(I18n.i18n(
                    "UserBusinessLogic.MustBeClockedInError",
                    "You are not clocked in. Please clock in."));
        }
    }

}
