/*
 * Turns meal registrations into sales orders with dispatch documents. The registrations come
 * either from a date interval, limited to rows where r.zzLong1 IS NULL, or from an explicit list
 * that must contain no consumed entries. Both paths ask the user to confirm and then call
 * createDispatchDocuments. For each registration it builds an order with one line of quantity one,
 * dated at noon on the registration day, issues the dispatch document, links the order to the
 * registration and saves all three. All of this runs in one transaction on the caller's session.
 * Any failure rolls everything back and is rethrown as a BusinessException.
 */
package si.quasara.blagajna.mealregistration;

import static si.quasara.common.i18n.I18n.i18n;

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
import si.quasara.blagajna.registration.data.Registration;
import si.quasara.common.AbortActionException;
import si.quasara.common.BusinessException;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.mgwidget.MgOptionPane.MessageType;
import si.quasara.common.gui.mgwidget.MgOptionPane.OptionType;
import si.quasara.common.gui.mgwidget.MgOptionPaneAnswer;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.util.DateUtils;
import si.quasara.integration.ServerIntegration;

public class MealRegistrationsDispatcher
{
	private static Logger LOG = Logger.getLogger(MealRegistrationsDispatcher.class);

	private MealRegistrationsManager manager;

	public MealRegistrationsDispatcher(Party orgUnit)
	{
		this.manager = new MealRegistrationsManager(orgUnit);
	}

	public void dispatch(Session session, DateTimeInterval dateTimeInterval)
	{
		// A null or "always" interval is rejected before any query runs or any dialog is shown.
		checkPreconditions(dateTimeInterval);
		DateTimeInterval interval = truncateInterval(dateTimeInterval);

		// The query runs before the confirmation dialog, so declining reads data but writes
		// nothing.
		List<Registration> registrations = manager.getRegistrations(session, interval, "AND r.zzLong1 IS NULL ");

		askForConfirmation(i18n(
			"MealRegistrationsDispatcher.AreYouSureDialog.Content",
			"Are you sure you want to issue dispatch document for interval from {0} to {1}",
			new Object[] { i18n(interval.getFromDate(), DateFormatKey.SHORT_DATETIME),
				i18n(interval.getToDate(), DateFormatKey.SHORT_DATETIME) }));

		LOG.info("Creating dispatch documents for unconsumed meal registrations in interval " + interval);
		createDispatchDocuments(session, registrations);
	}

	public void dispatch(Session session, List<Registration> registrations)
	{
		for (Registration registration : registrations)
		{
			// Every entry is checked before the dialog opens, so a single consumed registration
			// rejects the whole list without creating anything.
			if (registration.isConsumed())
			{
				throw new BusinessException(i18n("MealRegistrationsDispatcher.AlreadyConsumed",
					"Meal registrations {0} is already consumed.", new Object[] { registration }));
			}
		}

		askForConfirmation(i18n("MealRegistrationsDispatcher.AreYouSureDialogSelected.Content",
			"Are you sure you want to issue dispatch document for selected meal registrations?"));
		LOG.info("Creating dispatch documents for selected meal registrations.");
		createDispatchDocuments(session, registrations);
	}

	private void askForConfirmation(String message)
	{
		MgOptionPaneAnswer answer = MgOptionPane.showConfirmDialog(null, message,
			i18n("MealRegistrationsDispatcher.AreYouSureDialog.Title", "Issuing dispatch documents"),
			OptionType.YES_NO_OPTION, MessageType.QUESTION_MESSAGE, MgOptionPaneAnswer.YES);
		// Only an explicit NO aborts. Any other answer, including the default YES, lets
		// dispatching go ahead.
		if (answer == MgOptionPaneAnswer.NO)
		{
			throw new AbortActionException();
		}
	}

	private void checkPreconditions(DateTimeInterval dateTimeInterval)
	{
		if (dateTimeInterval != null && !dateTimeInterval.isAlways())
		{
			return;
		}

		throw new BusinessException(i18n("MealRegistrationsDispatcher.NoDateInterval",
			"You have to choose date interval."));
	}

	private void createDispatchDocuments(Session session, List<Registration> registrations)
	{
		Transaction tx = session.beginTransaction();
		try
		{
			// Counts only registrations that were fully saved. It is shown only after the commit
			// succeeds.
			int count = 0;
			for (Registration registration : registrations)
			{
				LOG.info("Creating sales order for meal registration " + registration);
				InventoryUtils.disableInventoryTriggers(session);
				SalesOrder salesOrder = createOrder(session, registration);

				LOG.info("Issuing dispatch document for meal registration " + registration);
				DispatchDocument dispatchDocument = salesOrder.issueDispatchDocument(session);
				// The document timestamp is set to the order's noon date, not to the time the
				// dispatch is actually made.
				dispatchDocument.setDocumentTimestamp(getOrderDate(registration));

				registration.setOrder(salesOrder);

				dispatchDocument.save();
				salesOrder.save();
				registration.save();
				count++;
			}

			tx.commit();
			showDispatchDocumentsGeneratedDialog(count);
		}
		catch (Throwable t)
		{
			tx.rollback();
			t.printStackTrace();
			throw new BusinessException(i18n("MealRegistrationsDispatcher.DispatchingError",
				"There is an error issuing some dispatch documents.\nDocuments are not generated."));
		}
	}

	private void showDispatchDocumentsGeneratedDialog(int count)
	{
		MgOptionPane.showConfirmDialog(
			null,
			i18n(
				"MealRegistrationsDispatcher.DispatchedDocumentsDialog.Content",
				"{0} dispatch documents has been generated.",
				new Object[] { count }),
			i18n("MealRegistrationsDispatcher.DispatchedDocumentsDialog.Title", "Issuing dispatch documents"),
			OptionType.OK_OPTION, MessageType.INFORMATION_MESSAGE);
	}

	private SalesOrder createOrder(Session session, Registration registration)
	{
		Date timestamp = getOrderDate(registration);

		// The payer may be null, in which case no purchaser is set on the order.
		Party payer = registration.getParty().getPayer();

		OrderLine line = ServerIntegration.createNewOrderLine(session, registration.getCatalogProduct().getId(),
			BigDecimal.ONE);

		SalesOrder salesOrder = ServerIntegration.createSalesOrder(session, null);
		salesOrder.setCreatedTimestamp(timestamp);
		salesOrder.setDateReceived(timestamp);
		salesOrder.setDeliveryReceiver(PartySummary.create(registration.getParty()));
		salesOrder.setSalesAgentToCurrentUser();
		salesOrder.getOrderLines().add(line);
		if (payer != null)
		{
			salesOrder.setPurchaser(PartySummary.create(payer));
		}

		return salesOrder;
	}

	private Date getOrderDate(Registration registration)
	{
		// Moves the registration time to hour 12 and then drops the smaller fields. For example,
		// 08:45:30 becomes 12:45:30 and then 12:00:00 on the same day.
		return DateUtils.truncToHour(DateUtils.setHoursOfDay(registration.getDate(), 12));
	}

	private DateTimeInterval truncateInterval(DateTimeInterval dateTimeInterval)
	{
		// The end is cut back only when it lies in the future and the start is not today. For
		// example, an interval from three days ago to tomorrow ends one millisecond before
		// DateUtils.today(). An interval starting today, or one already in the past, is returned
		// unchanged.
		boolean shouldTruncate = dateTimeInterval.getToDate().after(new Date())
			&& !DateUtils.isToday(dateTimeInterval.getFromDate());
		return shouldTruncate ? new DateTimeInterval(dateTimeInterval.getFromDate(), DateUtils.addMiliseconds(
			DateUtils.today(), -1)) : dateTimeInterval;
	}
}
