/*
 * Guards user actions that need a valid sales interval, and aborts them by throwing
 * AbortActionException. checkIfSaleInProgress offers to start selling when none is running.
 * checkIfSalesIntervalTooOld finishes an expired interval and then aborts the action anyway. The
 * finishing runs through a task that clocks out users, stops the interval in a transaction, prints
 * a Z report or a short notice, and starts a new interval. Both checks are skipped when the
 * organization unit setting marks a sales interval checking exception.
 */
package si.quasara.blagajna.sale.gui;

import java.util.Date;
import java.util.List;

import javax.swing.JComponent;

import org.hibernate.Session;
import org.hibernate.Transaction;
import org.hibernate.exception.GenericJDBCException;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.order.dao.PosOrderTableEntry;
import si.quasara.blagajna.order.dao.SalesOrderDAO;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.sale.data.SalesInterval;
import si.quasara.blagajna.sale.data.SalesIntervalManager;
import si.quasara.blagajna.sale.report.ZReport;
import si.quasara.blagajna.user.UserBusinessLogic;
import si.quasara.blagajna.user.dao.UserDAO;
import si.quasara.blagajna.user.data.NullUser;
import si.quasara.blagajna.user.data.Privilege;
import si.quasara.blagajna.user.data.User;
import si.quasara.blagajna.user.data.WorkLogEventType;
import si.quasara.blagajna.vatchanger.VatChangeManager;
import si.quasara.common.AbortActionException;
import si.quasara.common.gui.LongRunningTaskUtils;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.util.DateUtils;

public class SalesIntervalGuiUtils {

    public static void checkIfSaleInProgress(JComponent owner) {
        if (isSalesIntervalCheckingException()) {
            return;
        }
        if (!SalesIntervalManager.isSellingInProgress(null)) {
            // The Yes button carries the BEGIN_SALE privilege, unlike the No button.
            MgButton yesButton = new MgButton(I18n.widgetI18n("SalesIntervalManager.SalesNotStarted.YesButton", "&Yes", "Begin selling and perform action."), Privilege.BEGIN_SALE);
            MgButton noButton = new MgButton(I18n.widgetI18n("SalesIntervalManager.SalesNotStarted.NoButton", "&No", "Don't do anything."));
            MgButton selectedButton = MgOptionPane.showDialog(owner, I18n.i18n("SalesIntervalManager.SalesNotStarted.Message",
                    "Selling hasn't been started yet and needs to be to perform this operation.\nWould you like to start selling?"),
                    I18n.i18n("SaleSIntervalManager.SalesNotStarted.Title", "Selling not started"),
                    MgOptionPane.MessageType.WARNING_MESSAGE, yesButton, yesButton, noButton);
            // Any result other than Yes, including No or closing the dialog, aborts the action.
            if (selectedButton != yesButton) {
                throw new AbortActionException();
            }
            // After selling starts the method returns normally, so the caller's action continues.
            SalesIntervalManager.startSelling();

        }
    }

    public static void checkIfSalesIntervalTooOld(JComponent owner) {
        if (isSalesIntervalCheckingException()) {
            return;
        }
        if (!SalesIntervalManager.isSalesIntervalDurationValid()) {
            handleSalesIntervalTooOld(owner);
            // The action is aborted even after the interval has been handled, so the caller never
            // runs on top of the old interval.
            throw new AbortActionException();
        }
    }

    public static void handleSalesIntervalTooOld(final JComponent owner) {
        // Hardcoded users skip the whole handling, but checkIfSalesIntervalTooOld still aborts
        // their action.
        if (User.currentUser().isHardcoded()) {
            return;
        }

        // This session serves only the message and the open-order check. The finishing task opens
        // its own session, and this one is closed in the finally block.
        Session session = HibernateUtils.createSession();
        try {
            if (OrganizationUnitSettings.getInstance().isRequestConfirmationToHandleTooOldSalesInterval()) {
                // The dialog offers only OK, so it informs the user but cannot cancel the
                // finishing.
                MgOptionPane.showConfirmDialog(owner, getSalesIntervalTooOldMessage(session),
                        I18n.i18n("SalesIntervalManager.SalesTooOld.Title", "Selling in progress"), MgOptionPane.OptionType.OK_OPTION, MgOptionPane.MessageType.WARNING_MESSAGE);
            }
            // Both checks can throw AbortActionException before the task is started, so nothing is
            // stopped or clocked out when they fail.
            checkIfOpenOrders(session, owner);
            checkIfUserLoggedIn(owner);

            LongRunningTaskUtils.runTask(owner, new FinishSalesIntervalTask() {
                @Override
                protected void performFinish() {
                    Session session = HibernateUtils.createSession();
                    try {
                        clockOutUsers(session, owner);
                        // The current interval is read before it is stopped, so the report printed
                        // below covers the interval that was just finished.
                        SalesInterval currentSalesInterval = SalesIntervalManager.getCurrentSalesInterval(session);

                        // Only stopping the interval runs inside this transaction. Clocking out
                        // happens before it begins.
                        Transaction tx = session.beginTransaction();
                        finishCurrentSalesInterval(session, currentSalesInterval);
                        tx.commit();
                        if (OrganizationUnitSettings.getInstance().isPrintZReportAtEndOfSale()) {
                            ZReport.print(currentSalesInterval);
                        } else {
                            ZReport.printSalesFinishedInformation(currentSalesInterval);
                        }
                        // A new interval is started only after the commit and the printing, so
                        // selling continues on a fresh interval.
                        SalesIntervalManager.startSelling();
                    }
                    catch(GenericJDBCException ex) {
                        // On a JDBC error, any open transaction is rolled back. The error handling
                        // is then delegated, and no report is printed and no new interval is
                        // started.
                        if (session.getTransaction().isActive()) {
                            session.getTransaction().rollback();
                        }
                        SalesIntervalManager.handleSalesIntervalConstraintsException(ex);
                        return;
                    }
                    finally {
                        session.close();
                    }
                }
            });
        } finally {
            session.close();
        }
    }

    private static void checkIfUserLoggedIn(JComponent owner) {
        // The flag is true when the current user is the NullUser instance. In that case a message
        // is shown and the action is aborted.
        boolean isLoggedIn = User.currentUser() == NullUser.getInstance();
        if (isLoggedIn) {
            MgOptionPane.showMessageDialog(owner, I18n.i18n("SalesInterval.MustBeLoggedInToPerformAction", "You must be logged in to perform this action."));
            throw new AbortActionException();
        }
    }

    private static String getSalesIntervalTooOldMessage(Session session) {
        Date beginTimestamp = SalesIntervalManager.getCurrentSalesInterval(session).getBeginTimestamp();
        // The extra clock-out sentence is added to the message only when someone in the current
        // organization unit is still clocked in.
        boolean areUsersClockedIn = !UserDAO.getInstance(session).findClockedIn(Party.currentOrganizationUnit()).isEmpty();
        // An interval begun yesterday gets wording without a date. Older intervals put the begin
        // date, formatted as a zero-padded short date, into {0} of both sentences.
        if (DateUtils.isYesterday(beginTimestamp)) {
            return I18n.i18n("SalesIntervalManager.SalesTooOld.YesterdayMessage",
                    "Selling from yesterday was not finished.\nApplication will finish it now.")
                    +
                    (areUsersClockedIn ? "\n" +
                            I18n.i18n("SalesIntervalManager.SalesTooOld.YesterdayUsersWillBeClockedOut",
                                    "All clocked in users from yesterday will be clocked out.") : "");
        } else {
            return I18n.i18n("SalesIntervalManager.SalesTooOld.Message",
                    "Selling from {0} was not finished.\nApplication will finish it now.",
                    I18n.i18n(beginTimestamp, DateFormatKey.SHORT_DATE_ZEROPAD))
                    +
                    (areUsersClockedIn ? "\n" +
                            I18n.i18n("SalesIntervalManager.SalesTooOld.UsersWillBeClockedOut",
                                    "All clocked in users from {0} will be clocked out.",
                                    I18n.i18n(beginTimestamp, DateFormatKey.SHORT_DATE_ZEROPAD)) : "");
        }
    }

    private static void clockOutUsers(Session session, JComponent form) {
        List<User> clockedInUsers = UserDAO.getInstance(session).findClockedIn(Party.currentOrganizationUnit());
        for (User user : clockedInUsers) {
            // Each user found clocked in gets a CLOCK_OUT work log event, using the task's session
            // and the given component.
            UserBusinessLogic.handleWorkLogEvent(user, WorkLogEventType.CLOCK_OUT, session, form);
        }
    }

    private static void finishCurrentSalesInterval(Session session, SalesInterval currentSalesInterval) {
        Date stockUpdateTimestamp = SalesIntervalManager.getStockUpdateTimestamp(currentSalesInterval);
        // The stop time comes from the calculated possible finish time of the current interval,
        // not from the current clock. The stock update time is taken from the interval being
        // finished.
        SalesIntervalManager.stopSelling(session, SalesIntervalManager.calculatePossibleFinishTimeOfCurrentSalesInterval(session), stockUpdateTimestamp);
    }

    private static void checkIfOpenOrders(Session session, JComponent owner) {
        // When finishing despite open orders is allowed, open orders are not looked up at all.
        if (!OrganizationUnitSettings.getInstance().isSaleFinishDespiteOpenedOrdersAllowed()) {
            // The VatChangeManager flag decides whether the lookup is forced to include all open
            // orders.
            List<PosOrderTableEntry> openOrders = SalesOrderDAO.getInstance(session).findAllOpenOrders(VatChangeManager.getInstance().forcePosToShowAllOpenOrders());
            if (!openOrders.isEmpty()) {
                MgOptionPane.showMessageDialog(owner, I18n.i18n("CashRegisterForm.CannotFinishSalesBecauseOfOpenOrders", "Some open orders are preventing sale to finish."));
                throw new AbortActionException();
            }
        }
    }

    private static boolean isSalesIntervalCheckingException() {
        return OrganizationUnitSettings.getInstance().isSalesIntervalCheckingException();
    }
}
