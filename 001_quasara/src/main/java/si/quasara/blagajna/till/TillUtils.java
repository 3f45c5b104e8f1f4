/*
 * Static helpers for the till lifecycle of a user at the current organization unit. `acquireTill`
 * records the opening cash as a `UserAssignmentEvent`. `returnTill` covers the interval from the
 * latest such event up to now: it compares the counted amounts with payment sums per payment
 * method, stores one `InternalBalanceEvent` per entered method and can print return reports. Both
 * show a modal dialog; the OK listener does the work in the caller's session, and the result comes
 * back through a client property on the form. `checkIfTillWasAcquired` guards operations that need
 * a till, and the query helpers derive balances from these events.
 */
package si.quasara.blagajna.till;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.math.BigDecimal;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JComponent;

import org.apache.log4j.Logger;
import org.hibernate.Query;
import org.hibernate.Session;
import org.hibernate.StaleObjectStateException;
import org.hibernate.Transaction;

import si.quasara.blagajna.common.Globals;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.cashregister.TillAcquireForm;
import si.quasara.blagajna.common.cashregister.TillReturnForm;
import si.quasara.blagajna.common.cashregister.paymentplugin.PaymentPluginsHelper;
import si.quasara.blagajna.common.data.BroadcastEventType;
import si.quasara.blagajna.common.data.Currency;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.exception.UserExceptionDialog;
import si.quasara.blagajna.common.gui.FormUtils;
import si.quasara.blagajna.common.report.AbstractPrintableReportData;
import si.quasara.blagajna.common.util.broadcast.BroadcastingSystem;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.order.PaymentPluginMethodCodeHelper;
import si.quasara.blagajna.order.data.SalesOrderType;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.sale.dao.PaymentMethodDAO;
import si.quasara.blagajna.sale.dao.SalesIntervalDAO;
import si.quasara.blagajna.sale.data.PaymentMethod;
import si.quasara.blagajna.sale.data.PaymentMethodType;
import si.quasara.blagajna.sale.data.SalesInterval;
import si.quasara.blagajna.sale.gui.SalesOrderUsageReport;
import si.quasara.blagajna.till.data.event.InternalBalanceEvent;
import si.quasara.blagajna.till.data.event.UserAssignmentEvent;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.AbortActionException;
import si.quasara.common.UserException;
import si.quasara.common.ValidationException;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.gui.MgDialog;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.mgwidget.MgOptionPaneAnswer;
import si.quasara.common.gui.panel.OkCancelPanel;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.NoPrinterException;
import si.quasara.common.util.PrintingException;
import si.quasara.common.util.StringUtils;
import si.quasara.common.util.Sum;

public class TillUtils {

    public static final Logger LOG = Logger.getLogger(TillUtils.class);

    /**
     * Index handed to `SalesIntervalDAO.findSalesInterval` to pick the interval whose end date
     * bounds `getEnteredBalanceOfAllAcquiredTills`.
     */
    private static final int BEFORE_LAST_SALES_INTERVAL = 1;

    /**
     * Uses its own session, closed in `finally`. It throws `NoPrinterException` before printing
     * anything when the workstation has no POS printer. It first prints the till return report and
     * then, depending on organization unit settings, the representation and internal consumption
     * usage reports for the same user and interval.
     */
    private static void printTillReturnReport(final User user, final DateTimeInterval dateInterval,
            final Money change,
            final Map<PaymentMethod, Money> enteredAmounts,
            final Map<PaymentMethod, Money> paymentsSinceAcquire) {
        final Session session = HibernateUtils.createSession();
        try {
            final String posPrinter = Workstation.currentWorkstation().getPosPrinter();
            if (posPrinter == null) {
                throw new NoPrinterException(true);
            }
            // Adds entries to the caller's `enteredAmounts` map; `returnTill` calls this only
            // after its balance events are saved, so the added methods never produce
            // `InternalBalanceEvent`s.
            addPaymentPluginsAndExternalPayments(enteredAmounts, paymentsSinceAcquire, session);

            TillReturnReportData reportData =
                    new TillReturnReportData(change, paymentsSinceAcquire, enteredAmounts,
                            user, dateInterval);
            printReport(posPrinter, reportData);

            if (OrganizationUnitSettings.getInstance()
                    .isShowRepresentationOnTillReturnReport()) {
                SalesOrderUsageReport representationReport =
                        new SalesOrderUsageReport(dateInterval,
                                SalesOrderType.REPRESENTATION,
                                Party.currentOrganizationUnit(), user);
                printReport(posPrinter, representationReport);
            }
            if (OrganizationUnitSettings.getInstance()
                    .isShowInternalConsumptionOnTillReturnReport()) {
                SalesOrderUsageReport internalConsumptionReport =
                        new SalesOrderUsageReport(dateInterval,
                                SalesOrderType.INTERNAL_CONSUMPTION,
                                Party.currentOrganizationUnit(), user);
                printReport(posPrinter, internalConsumptionReport);
            }
        }
        finally {
            session.close();
        }
    }

    /**
     * For each non-deleted payment method the user did not enter, plugin methods are added with
     * their payment sum, or zero if they have none. One is left out only when that amount is zero
     * and the plugin is disabled, so an enabled plugin with no payments still appears with 0.
     * External payment processor methods are added only when payments exist, and every other
     * method is ignored.
     */
    private static void addPaymentPluginsAndExternalPayments(
            final Map<PaymentMethod, Money> enteredAmounts,
            final Map<PaymentMethod, Money> paymentsSinceAcquire, final Session session) {
        // Add payment plugins and external payments
        for (PaymentMethod paymentMethod : PaymentMethodDAO.getInstance(session).findNotDeleted()) {
            if (!enteredAmounts.containsKey(paymentMethod)) {
                Money amount = paymentsSinceAcquire.containsKey(paymentMethod) ?
                        paymentsSinceAcquire.get(paymentMethod) : Money.ZERO;
                if (PaymentPluginMethodCodeHelper.getInstance()
                        .isPluginCode(StringUtils.emptyIfNull(paymentMethod.getCode()))) {
                    // If there is anything to display, or plugin is currently enabled
                    if (amount.isZero() && !PaymentPluginsHelper
                            .isPaymentCodePluginEnabled(paymentMethod.getCode())) {
                        continue;
                    }
                    enteredAmounts.put(paymentMethod, amount);
                }
                else if (paymentMethod.getType() != null &&
                        paymentMethod.getType()
                                .equals(PaymentMethodType.EXTERNAL_PAYMENT_PROCESSOR) &&
                        paymentsSinceAcquire.containsKey(paymentMethod)) {
                    // The payment method is external payment method and
                    // there is payment entered
                    enteredAmounts.put(paymentMethod, amount);
                }
            }
        }
    }

    /**
     * Closes the report data even when printing throws, then lets the exception propagate.
     */
    private static void printReport(final String posPrinter,
            final AbstractPrintableReportData reportData) {
        try {
            reportData.printReport(posPrinter);
        }
        finally {
            reportData.close();
        }
    }

    /**
     * `setVisible` on the modal dialog blocks until the listener disposes it, so the return value
     * reflects what happened inside the listener. The caller owns the session and any transaction;
     * nothing is committed here.
     */
    public static boolean acquireTill(final User user, final JComponent component,
            final Session session) {
        final TillAcquireForm form = new TillAcquireForm();
        final OkCancelPanel okCancelPanel = new OkCancelPanel(form);
        final MgDialog dialog =
                new MgDialog(component, I18n.i18n("TillAcquireForm.FormTitle",
                        "Acquire a Till"), true,
                        okCancelPanel);

        okCancelPanel.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                if ("OK".equals(e.getActionCommand())) {
                    try {
                        Money acquiredCash = form.getBalanceAmount();

                        // A blank balance is recorded as an acquisition of zero cash.
                        if (acquiredCash == null) {
                            acquiredCash = new Money(BigDecimal.ZERO);
                        }

                        final UserAssignmentEvent userAssignmentEvent =
                                new UserAssignmentEvent(acquiredCash);
                        userAssignmentEvent.save(session);

                        user.acquireSpareChange(session, Party.currentOrganizationUnit());
                        BroadcastingSystem.getInstance().sendEvent(session,
                                BroadcastEventType.USER_UPDATED,
                                user.getId());
                        // Client property is the only channel back to the caller; Cancel never
                        // sets it, so `acquireTill` returns false.
                        form.putClientProperty("tillAcquired", true);
                    }
                    catch (ValidationException ex) {
                        // Validation errors keep the dialog open, and the event may already have
                        // been saved in the session before the error.
                        FormUtils.handleFormException(form, ex);
                        // form is still open, user can edit data
                        return;
                    }
                }
                // close the window
                dialog.dispose();
            }
        });

        dialog.setVisible(true);

        return form.getClientProperty("tillAcquired") == null ? false : (Boolean) form
                .getClientProperty("tillAcquired");
    }

    /**
     * `returnDate` is captured once, so the interval end, the lookup of the acquire time and every
     * saved `InternalBalanceEvent` share the same timestamp.
     */
    public static boolean returnTill(final User user, final JComponent component,
            final Session session) {
        final Date returnDate = new Date();

        // Latest acquisition strictly before the return date; null when the user has none.
        final Date acquiredDate = getAcquiredDate(user, session, returnDate);
        final DateTimeInterval dateInterval = new DateTimeInterval(acquiredDate, returnDate);
        final Map<PaymentMethod, Money> paymentsSinceAcquire =
                getSumOfPaymentsInDateInterval(user, dateInterval, session);

        // default cash amount
        PaymentMethod cashPaymentMethod =
                GlobalSettings.getInstance().getDefaultPaymentMethod();
        // Null when no payments with the default payment method fall in the interval.
        Money cashPayments = paymentsSinceAcquire.get(cashPaymentMethod);

        final TillReturnForm form =
                new TillReturnForm(getLastAcquiredChange(user, session), cashPayments);
        final OkCancelPanel okCancelPanel = new OkCancelPanel(form);
        final MgDialog dialog =
                new MgDialog(component, I18n.i18n("TillReturnForm.FormTitle",
                        "Return Till: {0}",
                        user.getPublicName()), true,
                        okCancelPanel);

        okCancelPanel.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(final ActionEvent e) {
                if ("OK".equals(e.getActionCommand())) {
                    try {
                        Map<PaymentMethod, Money> enteredAmounts = form.getEnteredAmounts();

                        // Difference is the entered amount minus the payments for that method,
                        // e.g. 120 counted against 100 paid saves 20. A method with no recorded
                        // payments saves a difference of zero, whatever amount was entered.
                        for (Map.Entry<PaymentMethod, Money> entry : enteredAmounts.entrySet()) {
                            PaymentMethod paymentMethod = entry.getKey();
                            Money enteredAmount = entry.getValue();
                            Money difference = new Money(BigDecimal.ZERO);
                            if (paymentsSinceAcquire.containsKey(paymentMethod)) {
                                difference =
                                        enteredAmount.subtract(paymentsSinceAcquire
                                                .get(paymentMethod));

                            }
                            new InternalBalanceEvent(returnDate, difference,
                                    paymentMethod).save(session);
                        }

                        user.returnSpareChange(session, Party.currentOrganizationUnit());
                        BroadcastingSystem.getInstance().sendEvent(session,
                                BroadcastEventType.USER_UPDATED,
                                user.getId());

                        // close the window
                        dialog.dispose();
                        // Dialog is disposed and success flagged before printing, so a printing
                        // failure only shows an error and the return still counts as done.
                        form.putClientProperty("tillReturned", true);

                        if (OrganizationUnitSettings.getInstance()
                                .isPrintReportWhenTillReturned()) {
                            try {
                                printTillReturnReport(user, dateInterval, form.getChange(),
                                        enteredAmounts, paymentsSinceAcquire);
                            }
                            catch (PrintingException pe) {
                                LOG.warn("Cannot print Till Return Report!", pe);
                                UserExceptionDialog
                                        .showError(I18n
                                                .i18n("TillUtils.NoPrinterError",
                                                        "There was an error while printing Till return report. Till return was succesfully\n" +
                                                                "stored in the database only the printing did not succeed because:\n" +
                                                                "{0}",
                                                        pe.getLocalizedMessage()));
                            }
                        }
                    }
                    catch (ValidationException ex) {
                        FormUtils.handleFormException(form, ex);
                        // form is still open, user can edit data
                        return;
                    }
                    catch (StaleObjectStateException ex) {
                        // An unhandled stale-object conflict is rethrown to the caller; a handled
                        // one leaves the dialog open for editing.
                        if ( !FormUtils.handleFormException(form, ex))
                            throw ex;

                        // form is still open, user can edit data
                        return;
                    }
                }
                // close the window
                if (dialog.isVisible()) {
                    dialog.dispose();
                }
            }
        });

        dialog.setVisible(true);

        return form.getClientProperty("tillReturned") == null ? false : (Boolean) form
                .getClientProperty("tillReturned");
    }

    public static void checkIfTillWasAcquired() {
        checkIfTillWasAcquired(null);
    }

    /**
     * Returns silently when tills are not used or the current user already holds one. Without a
     * parent component it throws `UserException` instead of prompting. Declining the prompt or
     * cancelling the acquire form throws `AbortActionException`, leaving the transaction
     * uncommitted before the session closes.
     */
    public static void checkIfTillWasAcquired(final JComponent parent) {
        if ( !OrganizationUnitSettings.getInstance().isUseTills()) {
            return; // we do not use tills
        }

        if (User.currentUser().hasAcquiredSpareChange(Party.currentOrganizationUnit())) {
            return; // till is acquired
        }

        final Session session = HibernateUtils.createSession();
        try {
            if (parent == null) {
                throw new UserException(I18n.i18n("OpenOrdersForm.TillNotAcquiredException",
                        "Till not acquired! The operation can only be executed with a till!"));
            }

            if (MgOptionPane
                    .showConfirmDialog(parent,
                            I18n.i18n("TillUtils.TillNotAcquiredDialog.Message",
                                    "Till is not acquired.\n\nWould you like to acquired it now?"),
                            I18n.i18n("TillUtils.TillNotAcquiredDialog.Title",
                                    "Till not acquired"),
                            MgOptionPane.OptionType.YES_NO_OPTION) != MgOptionPaneAnswer.YES) {
                throw new AbortActionException();
            }

            Transaction tx = session.beginTransaction();
            // Current user is reloaded into this session so `acquireTill` saves and updates it
            // within the same transaction that is committed below.
            if ( !acquireTill(HibernateUtils.loadInSession(session, User.currentUser()), parent, session)) {
                // till was not acquired -> stop processing
                throw new AbortActionException();
            }
            tx.commit();
            // Refreshes the globally held user after the commit so later checks see the acquired
            // status.
            Globals.getInstance().refreshUser();
        }
        finally {
            session.close();
        }
    }

    /**
     * Sums the `acquiredCash` of every `UserAssignmentEvent` whose user has no later
     * `InternalBalanceEvent`, i.e. tills acquired and not returned since, in the current
     * organization unit. Events are limited to those after the end of the sales interval picked by
     * `BEFORE_LAST_SALES_INTERVAL`; when there is none, no date limit applies.
     */
    public static Money getEnteredBalanceOfAllAcquiredTills() {
        final Session session = HibernateUtils.createSession();
        try {
            final Transaction tx = session.beginTransaction();

            final Party orgUnit = Party.currentOrganizationUnit();
            // Get previous sales interval
            SalesInterval previousSalesInterval =
                    SalesIntervalDAO.getInstance(session).findSalesInterval(orgUnit,
                            BEFORE_LAST_SALES_INTERVAL);
            final Date acquiredFromDate;
            if (previousSalesInterval == null) {
                acquiredFromDate = null;
            }
            else {
                acquiredFromDate = previousSalesInterval.getDateInterval().getToDate();
            }
            // Each optional condition ends in "AND", so the NOT EXISTS clause always completes the
            // WHERE; the organization unit filter appears only when the default party has several
            // units.
            Query query =
                    session.createQuery("SELECT uae.acquiredCash \n" +
                            "FROM UserAssignmentEvent uae\n" +
                            "WHERE " +
                            (Party.defaultParty().hasMultipleOrganizationUnits() ?
                            "uae.organizationUnit = :orgUnit AND\n" : "") +
                            (acquiredFromDate == null ? "" : "uae.timestamp > :acquiredFrom AND\n") +
                            "NOT EXISTS (SELECT 1 FROM InternalBalanceEvent ibe " +
                            "WHERE ibe.user = uae.user AND ibe.timestamp > uae.timestamp)");
            if (Party.defaultParty().hasMultipleOrganizationUnits()) {
                query.setParameter("orgUnit", orgUnit);
            }
            if (acquiredFromDate != null) {
                query.setParameter("acquiredFrom", acquiredFromDate);
            }

            Sum<Money> totalBalance = new Sum<>();
            for (Money balance : (List<Money>) query.list()) {
                totalBalance.add(balance);
            }
            tx.commit();

            return totalBalance.getValue();
        }
        finally {
            session.close();
        }
    }

    /**
     * `MAX` over no matching rows yields null, which `returnTill` then uses as the interval start;
     * a null `returnDate` drops the upper bound.
     */
    private static Date getAcquiredDate(final User user, final Session session,
            final Date returnDate) {
        Query query =
                session.createQuery("SELECT MAX(uae.timestamp) FROM UserAssignmentEvent uae " +
                        "WHERE uae.user = :user "
                        + (returnDate == null ? "" : " AND uae.timestamp < :date"));
        query.setParameter("user", user);
        if (returnDate != null) {
            query.setParameter("date", returnDate);
        }

        return (Date) query.uniqueResult();
    }

    /**
     * Takes the newest event of the user regardless of date; a user who never acquired a till gets
     * zero.
     */
    private static Money getLastAcquiredChange(final User user, final Session session) {
        Query query =
                session.createQuery("SELECT uae.acquiredCash FROM UserAssignmentEvent uae " +
                        "WHERE uae.user = :user ORDER BY uae.timestamp DESC");
        query.setParameter("user", user);
        query.setMaxResults(1);
        List list = query.list();
        if (list.isEmpty()) {
            // no acquired change found for this user
            return new Money(BigDecimal.ZERO);
        }
        else {
            return (Money) list.get(0);
        }
    }

    /**
     * Sums the user's accepted payments as sales agent for orders of the current organization unit
     * within the interval, grouped by currency and payment method id. Each method is keyed by a
     * Hibernate proxy from `session.load`. If one method has sums in several currencies, each
     * later row replaces the earlier one, so the map keeps a single sum per method.
     */
    public static Map<PaymentMethod, Money> getSumOfPaymentsInDateInterval(final User user,
            final DateTimeInterval dateInterval, final Session session) {
        Query query =
                session.createQuery("SELECT SUM(ap.moneyPaidInOrderCurrency.amount), " +
                        "ap.moneyPaidInOrderCurrency.currency, " +
                        "pm.id " +
                        "FROM AcceptedPayment ap " +
                        "JOIN ap.paymentMethod pm " +
                        "JOIN ap.order o " +
                        "WHERE o.salesAgentParty= :salesAgent AND o.vendorParty = :orgUnit " +
                        DateTimeInterval.Hql.createDateIntervalCondition("AND", dateInterval,
                                "ap.timestamp") +
                        " GROUP BY ap.moneyPaidInOrderCurrency.currency, pm.id")
                        .setParameter("salesAgent", user.getParty())
                        .setParameter("orgUnit", Party.currentOrganizationUnit());

        // Binds the parameters that `createDateIntervalCondition` placed in the query text; both
        // must use the same interval.
        DateTimeInterval.Hql.setQueryParameters(query, dateInterval);

        Map<PaymentMethod, Money> payments = new HashMap<>();
        for (Object o : query.list()) {
            final Object[] row = (Object[]) o;
            BigDecimal amount = (BigDecimal) row[0];
            Currency currency = (Currency) row[1];
            Money paid = new Money(amount, currency);
            payments
                    .put((PaymentMethod) session.load(PaymentMethod.class,
                            (Long) row[2]), paid);
        }
        return payments;
    }

    /**
     * Returns the ids of the newest `UserAssignmentEvent` of every user with at least one spare
     * change acquisition status. A user with several events sharing the newest timestamp
     * contributes all of them.
     */
    public static Set<Long> selectActiveUserAssignmentEventIds(final Session session) {
        // get active users
        Query query =
                session.createQuery("SELECT DISTINCT u.id FROM User u " +
                        "JOIN u.spareChangeAcquisitionStatuses ou");
        List<Long> usersWithChangeAcquired = query.list();
        // Returning early keeps the empty user list out of the `IN` parameter below.
        if (usersWithChangeAcquired.isEmpty()) {
            return Collections.emptySet();
        }
        // find last acquired user assignment events of active users
        query =
                session.createQuery(
                        "SELECT uae.id FROM UserAssignmentEvent uae " +
                                "JOIN uae.user u " +
                                "WHERE u.id IN (:users) AND " +
                                "uae.timestamp = " +
                                "(" +
                                "SELECT max(uae2.timestamp) " +
                                "FROM UserAssignmentEvent uae2 " +
                                "WHERE uae2.user.id = u.id" +
                                ")");
        query.setParameterList("users", usersWithChangeAcquired);
        @SuppressWarnings("unchecked")
        Set<Long> ids = new HashSet<>(query.list());

        return ids;
    }

}
