/*
 * Records a work-log event for a user after two gates: clocking out can be refused while the user
 * has open orders, and an event that WorkLogUtils judges inconsistent with the user's last event
 * needs an explicit OK. The event is then passed to save on the caller's session, and a log line
 * naming the event type is written. No transaction is begun or committed here, so the caller owns
 * it.
 */
package si.quasara.blagajna.user;

import java.util.List;

import javax.swing.JComponent;

import org.apache.log4j.Logger;
import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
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

    /**
     * Both refusals surface as UserException before save is reached, so nothing is stored when the
     * user is blocked or cancels.
     */
    public static WorkLogEvent handleWorkLogEvent(User user, WorkLogEventType workLogEventType, Session session, JComponent owner) {
        if (workLogEventType == WorkLogEventType.CLOCK_OUT) {
            // The open-order check applies only to CLOCK_OUT and only when the organization unit
            // setting does not allow clocking out despite open orders; the VatChangeManager flag
            // is passed to the order lookup unchanged.
            if (!OrganizationUnitSettings.getInstance().isClockOutDespiteOpenedOrdersAllowed()) {
                List<PosOrderTableEntry> openOrders = SalesOrderDAO.getInstance(session).findOpenOrdersForUser(user, VatChangeManager.getInstance().forcePosToShowAllOpenOrders());
                if (!openOrders.isEmpty()) {
                    throw new UserException(I18n.i18n("ClockOut.CannotClockOutBecauseOfOpenedOrders", "Please finish your opened orders before clock out!"));
                }
            }
        }

        WorkLogEvent event = WorkLogEvent.createEvent(user, workLogEventType, Workstation.currentWorkstation());
        // With no previous event, such as a user's first clock-in, the validity check and dialog
        // are skipped.
        WorkLogEvent previousWorkLogEvent = WorkLogEntryDAO.getInstance(session).findLastWorkLogEvent(user);
        if (previousWorkLogEvent != null) {
            if (!WorkLogUtils.isEventValid(previousWorkLogEvent, event)) {
                MgOptionPaneAnswer answer = MgOptionPane.showConfirmDialog(owner, I18n.i18n("UserBusinessLogic.ConfirmInvalidEvent",
                        "Event seems to be invalid. Your last event was '{0}' at {1}.\n\nDo you still want to create this worklog event?",
                        previousWorkLogEvent.getType().toLocalizedString(), previousWorkLogEvent.getDate()),
                        I18n.i18n("UserBusinessLogic.ConfirmInvalidEventTitle", "Invalid event confirmation"), MgOptionPane.OptionType.OK_CANCEL_OPTION, MgOptionPane.MessageType.WARNING_MESSAGE);
                // Any answer other than OK, including CANCEL, cancels the event.
                if (answer != MgOptionPaneAnswer.OK) {
                    throw new UserException(I18n.i18n("UserBusinessLogic.EventCanceled", "Event has been canceled!"));
                }
            }

        }
        event.save(session);
        // Each listed type gets its own info line after saving; a type missing from these cases
        // reaches the default branch, which throws after save has already been called.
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

}
