/*
 * Static helpers that guard POS actions on the state of the current sales interval.
 * checkIfSaleInProgress offers to start selling when none is running, and
 * checkIfSalesIntervalTooOld handles an interval whose duration is no longer valid. Both return at
 * once when the organization unit marks sales interval checking as an exception, and both stop the
 * caller's action by throwing AbortActionException. handleSalesIntervalTooOld runs the finishing
 * path: an optional notice, open-order and login checks, then a long-running task. The task clocks
 * out users, stops the interval in a transaction, prints a Z report or a summary and starts a new
 * interval.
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
import si.quasara.common.BusinessException;
import si.quasara.common.gui.LongRunningTaskUtils;
import si.quasara.common.gui.mgwidget.MgButton;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.util.DateUtils;

public class SalesIntervalGuiUtils {

    /**
     * If selling is not in progress, asks the user if it should be started; if the user agrees,
     * selling is started, otherwise the action is aborted.
     *
     * @param owner the parent component of the dialog
     */
    public static void checkIfSaleInProgress(final JComponent owner) {
        if (isSalesIntervalCheckingException()) {
            return;
        }

        if (!SalesIntervalManager.isSellingInProgress(null)) {
            MgButton yesButton = new MgButton(I18n.widgetI18n("SalesIntervalManager.SalesNotStarted.YesButton",
                    "&Yes", "Begin selling and perform action."),
                    Privilege.BEGIN_SALE);
            MgButton noButton = new MgButton(I18n.widgetI18n("SalesIntervalManager.SalesNotStarted.NoButton",
                    "&No", "Don't do anything."));
            MgButton selectedButton = MgOptionPane.showDialog(
                    owner,
                    I18n.i18n("SalesIntervalManager.SalesNotStarted.Message",
                            "Selling hasn't been started yet and needs to be to perform this operation.\nWould you like to start selling?"),
                    I18n.i18n("SaleSIntervalManager.SalesNotStarted.Title", "Selling not started"),
                    MgOptionPane.MessageType.WARNING_MESSAGE,
                    yesButton,
                    yesButton, noButton);
            // Any selection other than the yes button aborts the caller's action; yes starts
            // selling and lets the action go on.
            if (selectedButton == yesButton) {
                SalesIntervalManager.startSelling();
            } else {
                throw new AbortActionException();
            }
        }
    }

    /**
     * If the current sales interval is too old, it is handled and the action is aborted.
     * The check is skipped if sales interval checking is disabled for the organization unit.
     */
    public static void checkIfSalesIntervalTooOld(JComponent owner) {
        if (isSalesIntervalCheckingException()) {
            return;
        }

        // The action is aborted whatever handling did, including for a hardcoded user, for whom
        // handling returns without doing anything.
        if (!SalesIntervalManager.isSalesIntervalDurationValid()) {
            handleSalesIntervalTooOld(owner);
            throw new AbortActionException();
        }
    }

    /**
     * Finishes the current sales interval (clocking out the users) and starts a new one.
     * Does nothing for a hardcoded user.
     */
    public static void handleSalesIntervalTooOld(JComponent owner) {
        if (User.currentUser().isHardcoded()) {
            return;
        }

        // This session serves only the notice text and the open-order check and is closed in
        // finally; the task opens its own session.
        Session session = HibernateUtils.createSession();
        try {
            // The dialog offers only OK and its result is ignored, so it informs the user rather
            // than asking.
            if (OrganizationUnitSettings.getInstance().isRequestConfirmationToHandleTooOldSalesInterval()) {
                MgOptionPane.showConfirmDialog(owner, getSalesIntervalTooOldMessage(session),
                        I18n.i18n("SalesIntervalManager.SalesTooOld.Title", "Selling in progress"),
                        MgOptionPane.OptionType.OK_OPTION,
                        MgOptionPane.MessageType.WARNING_MESSAGE);
            }
            // Open orders or the login check abort with AbortActionException before the task is
            // started, so nothing is changed.
            checkIfOpenOrders(session, owner);
            checkIfUserLoggedIn(owner);
            LongRunningTaskUtils.runTask(owner, new FinishSalesIntervalTask() {
                @Override
                protected void performFinish() {
                    Session session = HibernateUtils.createSession();
                    try {
                        // Users are clocked out before the current interval is looked up and
                        // before the transaction below begins.
                        clockOutUsers(session, owner);
                        final SalesInterval currentSalesInterval = SalesIntervalManager.getCurrentSalesInterval(session);
                        if (currentSalesInterval == null) {
                            throw new BusinessException("Sale not in progress.");
                        }

                        // Only finishing the interval runs in this transaction; printing and
                        // starting the next interval come after the commit.
                        Transaction tx = session.beginTransaction();
                        finishCurrentSalesInterval(session, currentSalesInterval);
                        tx.commit();
                        if (OrganizationUnitSettings.getInstance().isPrintZReportAtEndOfSale()) {
                            ZReport.print(currentSalesInterval);
                        } else {
                            ZReport.printSalesFinishedInformation(currentSalesInterval);
                        }
                        SalesIntervalManager.startSelling();
                    } catch (GenericJDBCException ex) {
                        // Rolls back only if the transaction is still active, because the
                        // exception may be raised after the commit.
                        if (session.getTransaction().isActive()) {
                            session.getTransaction().rollback();
                        }
                        // The manager deals with the constraint failure, and return ends the task
                        // without starting a new interval.
                        SalesIntervalManager.handleSalesIntervalConstraintsException(ex);
                        return;
                    } finally {
                        session.close();
                    }
                }
            });
        } finally {
            session.close();
        }
    }

    private static void checkIfUserLoggedIn(JComponent owner) {
        // The flag is true when the current user is the NullUser singleton, and in that case the
        // action is aborted with a message.
        boolean isLoggedIn = User.currentUser() == NullUser.getInstance();
        if (isLoggedIn) {
            MgOptionPane.showMessageDialog(owner, I18n.i18n("SalesInterval.MustBeLoggedInToPerformAction",
                    "You must be logged in to perform this action."));
            throw new AbortActionException();
        }
    }

    private static String getSalesIntervalTooOldMessage(Session session) {
        Date beginTimestamp =
                SalesIntervalManager.getCurrentSalesInterval(session).getBeginTimestamp();
        boolean areUsersClockedIn = !UserDAO.getInstance(session).findAllClockedInUsers(
                Party.currentOrganizationUnit()).isEmpty();
        // A start on the previous day gets wording without a date. Any other day names the start
        // date as a zero-padded short date. In both cases the clock-out sentence is appended only
        // when some users of the organization unit are still clocked in.
        if (DateUtils.isYesterday(beginTimestamp)) {
            // Sales interval started yesterday
            return I18n.i18n("SalesIntervalManager.SalesTooOld.YesterdayMessage",
                    "Selling from yesterday was not finished.\nApplication will finish it now.")
                    + (areUsersClockedIn ? ("\n" + I18n.i18n("SalesIntervalManager.SalesTooOld.YesterdayUsersWillBeClockedOut",
                    "All clocked in users from yesterday will be clocked out.")) : "");
        } else {
            return I18n.i18n("SalesIntervalManager.SalesTooOld.Message",
                    "Selling from {0} was not finished.\nApplication will finish it now.",
                    new Object[]{I18n.i18n(beginTimestamp, DateFormatKey.SHORT_DATE_ZEROPAD)})
                    + (areUsersClockedIn ? ("\n" + I18n.i18n("SalesIntervalManager.SalesTooOld.UsersWillBeClockedOut",
                    "All clocked in users from {0} will be clocked out.",
                    new Object[]{I18n.i18n(beginTimestamp, DateFormatKey.SHORT_DATE_ZEROPAD)})) : "");
        }
    }

    private static void clockOutUsers(Session session, JComponent form) {
        // Each user still clocked in for the current organization unit gets a CLOCK_OUT work-log
        // event recorded through the given session.
        List<User> clockedInUsers = UserDAO.getInstance(session).findAllClockedInUsers(Party.currentOrganizationUnit());
        for (User user : clockedInUsers) {
            UserBusinessLogic.handleWorkLogEvent(user, WorkLogEventType.CLOCK_OUT, session,
                    form, false);
        }
    }

    private static void finishCurrentSalesInterval(Session session, SalesInterval currentSalesInterval) {
        // The stock update timestamp is taken from the interval before it is stopped, then passed
        // to stopSelling together with the computed finish time.
        Date stockUpdateTimestamp =
                SalesIntervalManager.getStockUpdateTimestamp(currentSalesInterval);
        SalesIntervalManager.stopSelling(session,
                SalesIntervalManager.calculatePossibleFinishTimeOfCurrentSalesInterval(session),
                stockUpdateTimestamp);
    }

    private static void checkIfOpenOrders(Session session, JComponent owner) {
        // When finishing with open orders is not allowed, any open order shows a message and
        // aborts; the VAT change manager decides whether the search covers all open orders.
        if (!OrganizationUnitSettings.getInstance().isSaleFinishDespiteOpenedOrdersAllowed()) {
            // Prevent sale from finishing if there are any open orders
            List<PosOrderTableEntry> openOrders = SalesOrderDAO.getInstance(session).
                    findAllOpenOrders(VatChangeManager.getInstance().forcePosToShowAllOpenOrders());
            if (!openOrders.isEmpty()) {
                MgOptionPane.showMessageDialog(owner, I18n.i18n("CashRegisterForm.CannotFinishSalesBecauseOfOpenOrders",
                        "Some open orders are preventing sale to finish."));
                throw new AbortActionException();
            }
        }
    }

    private static boolean isSalesIntervalCheckingException() {
        return OrganizationUnitSettings.getInstance().isSalesIntervalCheckingException();
    }
}
