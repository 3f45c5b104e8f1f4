/*
 * Turns meal registrations into sales orders with dispatch documents, after the user confirms in a
 * dialog. One entry point takes a date interval and finds the registrations in it that have no
 * order yet; the other takes an explicit list and rejects it if any entry is already consumed.
 * Both paths go through askForConfirmation and then createDispatchDocuments.
 * createDispatchDocuments builds an order for each registration, issues its dispatch document and
 * links the registration to the order, all in one transaction on the caller's session.
 * Registration queries go through a MealRegistrationsManager bound to the organization unit.
 */
package si.quasara.blagajna.mealregistration;

import java.math.BigDecimal;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.inventory.util.InventoryUtils;
import si.quasara.blagajna.order.data.DispatchDocument;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.common.PartySummary;
import si.quasara.blagajna.registration.data.MealRegistration;
import si.quasara.common.AbortActionException;
import si.quasara.common.BusinessException;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.mgwidget.MgOptionPaneAnswer;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.i18n.I18n;
import si.quasara.common.util.DateUtils;
import si.quasara.integration.ServerIntegration;

public class MealRegistrationsDispatcher {

    private static Logger LOG = Logger.getLogger(MealRegistrationsDispatcher.class);

    /**
     * Only its query methods are used here, and this class never sets the manager's party.
     */
    private MealRegistrationsManager manager;

    public MealRegistrationsDispatcher(Party orgUnit) {

        this.manager = new MealRegistrationsManager(orgUnit);
    }

    /**
     * checkPreconditions must run before truncateInterval, which reads the interval's end date.
     * The query runs before the dialog, and the dialog shows the truncated bounds. If nothing
     * matches, the user is still asked and the dialog reports zero documents.
     */
    public void dispatch(Session session, DateTimeInterval dateTimeInterval) {

        checkPreconditions(dateTimeInterval);
        dateTimeInterval = truncateInterval(dateTimeInterval);
        // The extra condition restricts the query to registrations not yet linked to an order.
        List<MealRegistration> mealRegistrations = manager.getRegistrations(session,
                                                                            dateTimeInterval,
                                                                            "AND r.order IS NULL ");

        String message = I18n.i18n(
            "MealRegistrationsDispatcher.AreYouSureDialog.Content",
            "Are you sure you want to issue dispatch document for interval from {0} to {1}",
            new Object[] {
                I18n.i18n(dateTimeInterval.getFromDate(), DateFormatKey.SHORT_DATETIME),
                I18n.i18n(dateTimeInterval.getToDate(), DateFormatKey.SHORT_DATETIME)
            }
        );
        askForConfirmation(message);

        LOG.info("Creating dispatch documents for unconsumed meal mealRegistrations in interval " + dateTimeInterval);
        createDispatchDocuments(session, mealRegistrations);
    }

    /**
     * No interval check applies here. The whole list is rejected with a BusinessException, before
     * any dialog, as soon as one registration is consumed.
     */
    public void dispatch(Session session, List<MealRegistration> mealRegistrations) {

        for (MealRegistration mealRegistration : mealRegistrations) {

            if (mealRegistration.isConsumed()) {

                String msg = I18n.i18n(
                    "MealRegistrationsDispatcher.AlreadyConsumed",
                    "Meal mealRegistrations {0} is already consumed.",
                    new Object[] { mealRegistration }
                );
                throw new BusinessException(msg);
            }
        }

        String message = I18n.i18n(
            "MealRegistrationsDispatcher.AreYouSureDialogSelected.Content",
            "Are you sure you want to issue dispatch document for selected meal mealRegistrations?"
        );
        askForConfirmation(message);

        LOG.info("Creating dispatch documents for selected meal mealRegistrations.");
        createDispatchDocuments(session, mealRegistrations);
    }

    /**
     * Only an explicit NO aborts, by throwing AbortActionException. Any other answer lets
     * dispatching go ahead.
     */
    private void askForConfirmation(String message) {

        MgOptionPaneAnswer answer = MgOptionPane.showConfirmDialog(
            null, message,
            I18n.i18n("MealRegistrationsDispatcher.AreYouSureDialog.Title", "Issuing dispatch documents"),
            MgOptionPane.OptionType.YES_NO_OPTION,
            MgOptionPane.MessageType.QUESTION_MESSAGE,
            MgOptionPaneAnswer.YES
        );

        if (answer == MgOptionPaneAnswer.NO) {

            throw new AbortActionException();
        }
    }

    /**
     * A null interval, or one whose isAlways() is true, is rejected so that dispatching cannot
     * cover an unbounded range.
     */
    private void checkPreconditions(DateTimeInterval dateTimeInterval) {

        if (dateTimeInterval == null || dateTimeInterval.isAlways()) {

            String msg = I18n.i18n(
                "MealRegistrationsDispatcher.NoDateInterval",
                "You have to choose date interval."
            );
            throw new BusinessException(msg);
        }
    }

    /**
     * All registrations are handled in one transaction. One failure rolls back every order,
     * dispatch document and registration link made in this call. The caller then gets a
     * BusinessException with a general message, while the original error is only printed.
     */
    private void createDispatchDocuments(Session session, List<MealRegistration> mealRegistrations) {

        Transaction tx = session.beginTransaction();
        try {
            int count = 0;
            for (MealRegistration mealRegistration : mealRegistrations) {

                LOG.info("Creating sales order for meal mealRegistration " + mealRegistration);

                // Called again before each order is created, inside the same transaction.
                InventoryUtils.disableInventoryTriggers(session);
                SalesOrder salesOrder = createOrder(session, mealRegistration);

                LOG.info("Issuing dispatch document for meal mealRegistration " + mealRegistration);
                DispatchDocument dispatchDocument = salesOrder.issueDispatchDocument(session);

                // Overrides the document time with the same noon-of-registration-day value used
                // for the order, so the document is dated to the meal rather than to when it was
                // issued.
                dispatchDocument.setDocumentTimestamp(getOrderDate(mealRegistration));

                // Linking the order marks the registration as handled, so later interval
                // dispatches, which filter on a missing order, skip it.
                mealRegistration.setOrder(salesOrder);

                dispatchDocument.save();
                salesOrder.save();
                mealRegistration.save();

                count += 1;
            }

            tx.commit();
            // Shown only after a successful commit, so the count is the number of registrations
            // actually dispatched.
            showDispatchDocumentsGeneratedDialog(count);
        }
        catch (Throwable t) {

            tx.rollback();
            t.printStackTrace();

            String msg = I18n.i18n(
                "MealRegistrationsDispatcher.DispatchingError",
                "There is an error issuing some dispatch documents.\nDocuments are not generated."
            );
            throw new BusinessException(msg);
        }
    }

    private void showDispatchDocumentsGeneratedDialog(int count) {

        MgOptionPane.showConfirmDialog(
            null,
            I18n.i18n(
                "MealRegistrationsDispatcher.DispatchedDocumentsDialog.Content",
                "{0} dispatch documents has been generated.",
                new Object[] { count }
            ),
            I18n.i18n(
                "MealRegistrationsDispatcher.DispatchedDocumentsDialog.Title",
                "Issuing dispatch documents"
            ),
            MgOptionPane.OptionType.OK_OPTION,
            MgOptionPane.MessageType.INFORMATION_MESSAGE
        );
    }

    /**
     * Builds an order with one line of quantity one for the registration's product, dated at noon
     * of the registration day. The registered party becomes the delivery receiver. A purchaser is
     * set only when that party has a payer.
     */
    private SalesOrder createOrder(Session session, MealRegistration mealRegistration) {

        Date timestamp = getOrderDate(mealRegistration);
        Party payer = mealRegistration.getParty().getPayer();

        OrderLine line = ServerIntegration.createNewOrderLine(
            session, mealRegistration.getCatalogProduct().getId(), BigDecimal.ONE
        );

        SalesOrder salesOrder = ServerIntegration.createSalesOrder(session, null);
        salesOrder.setCreatedTimestamp(timestamp);
        salesOrder.setDateReceived(timestamp);
        salesOrder.setDeliveryReceiver(PartySummary.create(mealRegistration.getParty()));
        salesOrder.setSalesAgentToCurrentUser();
        salesOrder.getOrderLines().add(line);
        if (payer != null) {

            salesOrder.setPurchaser(PartySummary.create(payer));
        }

        return salesOrder;
    }

    /**
     * Sets the hour to 12 and truncates to the hour, so a registration at 08:45 gives 12:00 on the
     * same day.
     */
    private Date getOrderDate(MealRegistration mealRegistration) {

        return DateUtils.truncToHour(DateUtils.setHoursOfDay(mealRegistration.getDate(), 12));
    }

    /**
     * Shortens the interval when it ends after now and does not start today. Its end then becomes
     * one millisecond before DateUtils.today(). For example, an interval from three days ago to
     * next week ends just before today, while one that starts today keeps its future end.
     */
    private DateTimeInterval truncateInterval(DateTimeInterval dateTimeInterval) {

        boolean shouldTruncate = dateTimeInterval.getToDate().after(new Date()) &&
                ! DateUtils.isToday(dateTimeInterval.getFromDate());

        return shouldTruncate
                ? new DateTimeInterval(
                    dateTimeInterval.getFromDate(),
                    DateUtils.addMiliseconds(DateUtils.today(), - 1)
                )
                : dateTimeInterval;
    }
}
