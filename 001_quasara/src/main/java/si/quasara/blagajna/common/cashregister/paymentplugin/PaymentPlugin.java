/*
 * Base class for payment plugins that connect an external payment provider to the cash register.
 * Subclasses supply the method descriptor, whether the plugin is enabled, a logger, and hooks
 * around invoice issue, save, print, void and payment change. The base class creates the plugin's
 * PaymentMethod row when it is missing and looks it up by code. It also swaps a payment for a copy
 * that uses either the plugin's method or the default method. Each swap runs through
 * SessionSafePaymentOperation, which uses the caller's open session or opens its own, and then
 * through TransactionSafePaymentOperation, which owns a transaction only when none is active.
 * After a swap, a pending-status event is broadcast with the order id.
 */
package si.quasara.blagajna.common.cashregister.paymentplugin;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Set;

import javax.swing.JComponent;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.StaleObjectStateException;
import org.hibernate.Transaction;
import org.jetbrains.annotations.NotNull;

import si.quasara.blagajna.card.data.Card;
import si.quasara.blagajna.card.data.CardEvent;
import si.quasara.blagajna.card.plugin.CardsForm;
import si.quasara.blagajna.common.cashregister.PaymentMethodSelectionPlugin;
import si.quasara.blagajna.common.cashregister.Plugin;
import si.quasara.blagajna.common.data.BroadcastEventType;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.util.broadcast.BroadcastingSystem;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.order.PaymentPluginMethod;
import si.quasara.blagajna.order.data.AcceptedPayment;
import si.quasara.blagajna.order.data.ElectronicPaymentSlip;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.order.data.Payment;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.order.gui.touchscreen.PaymentMethodSelectionForm;
import si.quasara.blagajna.order.gui.touchscreen.openordersform.OpenOrdersForm;
import si.quasara.blagajna.sale.dao.PaymentMethodDAO;
import si.quasara.blagajna.sale.data.PaymentMethod;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.UserException;
import si.quasara.common.data.Language;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.StringUtils;
import si.quasara.fiscalisation.FiscalisationManagerFactory;

public abstract class PaymentPlugin implements Plugin, PaymentMethodSelectionPlugin
{
	/**
	 * Null sentinel: the default getTrialPaymentMethod returns it, so hasTrialPaymentMethod is
	 * false unless a subclass overrides getTrialPaymentMethod.
	 */
	public static final PaymentMethod NULL_PAYMENT_METHOD = null;

	public PaymentPlugin()
	{
		initializeDatabase();
	}
	
	public static void validateUserTaxNumber()
	{
		// Validation of the current user's party runs only when global settings require
		// fiscalisation; otherwise the method does nothing.
		if(GlobalSettings.getInstance().isFiscalisationNeeded())
		{
			FiscalisationManagerFactory.getInstance().validateSalesAgent(User.currentUser().getParty());
		}
	}

	@Override
	public boolean handlePaymentMethodSelection(Order order, PaymentMethod paymentMethod)
	{
		// Returns false for every order and method; a subclass overrides this when it reacts to a
		// payment method being selected.
		return false;
	}

	protected void createPaymentMethodIfNeeded()
	{
		// Does nothing for a disabled plugin, so no PaymentMethod row is created for it.
		if(isPluginEnabled())
		{
			Session session =
					HibernateUtils.createSession();

			try
			{
				PaymentMethod paymentMethod = getPaymentMethod(session);
				// getPaymentMethod returns null when no method has the plugin's code; only then is
				// a row built and saved in its own transaction, so a later call finds it and
				// inserts nothing.
				if(paymentMethod == null)
				{
					Transaction transaction = session.beginTransaction();
					paymentMethod = createPaymentMethod(getPaymentPluginMethod());
					paymentMethod.save(session);
					transaction.commit();
				}
			}
			finally
			{
				// The session is closed even if the lookup, save or commit throws.
				session.close();
			}
		}
	}

	@NotNull
	protected PaymentMethod createPaymentMethod(PaymentPluginMethod method)
	{
		// Builds a non-editable method from the descriptor's code, name, description and type.
		PaymentMethod paymentMethod = new PaymentMethod(method.getCode(), method.getName(),
				method.getDescription(), false, null, false, false);
		paymentMethod.setType(method.getMethodType());
		HashMap<Language, String> nameMap = new HashMap<>();
		Language defaultLanguage =
				GlobalSettings.getInstance().getDefaultLanguage();
		// The names map gets the descriptor's name under the default language; a subclass can
		// override setPaymentMethodName to add further languages to the same map.
		setPaymentMethodName(method.getName(), nameMap, defaultLanguage);
		paymentMethod.setNames(nameMap);
		paymentMethod.setEditable(false);
		return paymentMethod;
	}

	protected void setPaymentMethodName(String methodName,
			HashMap<Language, String> nameMap, Language defaultLanguage)
	{
		nameMap.put(defaultLanguage, methodName);
	}

	public void updateToPluginPaymentMethod(Session session,
			final Payment pluginPayment, final String providersPaymentId, final ElectronicPaymentSlip slip)
	{
		new SessionSafePaymentOperation()
		{
			@Override
			void executeOperation(Session session, Payment payment)
			{
				payment.setPending(false);
				if(slip != null)
				{
					// The slip is tagged with the plugin's code so it matches the new payment's
					// method.
					slip.setPaymentMethodCode(getPaymentPluginMethod().getCode());
				}

				// The copy takes its amounts from pluginPayment; on the own-session path the
				// reloaded payment already carries those same amounts, copied over in
				// performWithPaymentReload.
				Payment pluginPaymentCopy = payment.createCopy();
				pluginPaymentCopy.setMoneyReceivedOrPaid(pluginPayment.getMoneyReceivedOrPaid());
				pluginPaymentCopy.setMoneyPaidInOrderCurrency(pluginPayment.getMoneyPaidInOrderCurrency());
				pluginPaymentCopy.setPaymentMethod(getPaymentMethod(session));
				pluginPaymentCopy.setElectronicPaymentId(providersPaymentId);
				pluginPaymentCopy.setPending(false);
				pluginPaymentCopy.setPaymentTerminalId(payment.getPaymentTerminalId());
				pluginPaymentCopy.setSlip(slip);
				// Unlike changeToDefaultPaymentMethod, this reads the order through the invoice
				// and does not use getOrder, so the payment must have an invoice that has an
				// order.
				Order order = payment.getInvoice().getOrder();
				order.replacePayment(payment, pluginPaymentCopy, session, true, User.getMgSystemUser(session));
				pluginPaymentCopy.save(session);
				// Both payments are saved: the new copy, and the original, which is now marked not
				// pending.
				payment.save(session);

				getLogger().info("Payment method type changed to plugin payment method on payment with electronic " +
						"payment id " + payment.getElectronicPaymentId());
				broadcastChange(session, order.getId());
			}
		}.perform(session, pluginPayment);
	}

	public void changeToDefaultPaymentMethod(final Payment payment, Session session)
	{
		changeToDefaultPaymentMethod(payment, session, null);
	}

	void broadcastChange(Session session, Long orderId)
	{
		// getOrderId and getOrder can yield null, and no event is sent in that case.
		if(orderId != null)
		{
			BroadcastingSystem.getInstance().sendEvent(session,
					BroadcastEventType.PAYMENT_PENDING_STATUS_CHANGED, orderId);
		}
	}

	protected Long getOrderId(Payment payment)
	{
		Order order = getOrder(payment);
		return order == null ? null : order.getId();
	}

	/**
	 * Prefers the payment's own order and falls back to its invoice's order. Returns null when
	 * neither exists, and also on any exception, which is logged and not rethrown.
	 */
	private Order getOrder(Payment payment)
	{
		try
		{
			if(payment.getOrder() == null)
			{
				Invoice invoice = payment.getInvoice();
				if(invoice != null && invoice.getOrder() != null)
				{
					return invoice.getOrder();
				}
			}
			else
			{
				return payment.getOrder();
			}
		}
		catch(Exception ex)
		{
			getLogger().error("Failed to obtain order from payment", ex);
		}
		return null;
	}

	public void changeToDefaultPaymentMethod(final Payment payment, Session session, final ElectronicPaymentSlip slip)
	{
		new SessionSafePaymentOperation()
		{
			@Override
			void executeOperation(Session session, Payment payment)
			{
				payment.setPending(false);
				if(slip != null)
				{
					// The slip gets the plugin's code even though the replacement uses the default
					// method. The slip is set on the original payment before the copy is made.
					slip.setPaymentMethodCode(getPaymentPluginMethod().getCode());
					payment.setSlip(slip);
				}

				Payment newPayment = payment.createCopy();
				// The default method is read from the global settings bound to the current
				// session.
				newPayment.setPaymentMethod(GlobalSettings.getInstance(session).getDefaultPaymentMethod());
				Order order = getOrder(payment);
				if(order != null)
				{
					order.replacePayment(payment, newPayment, session, true, User.getMgSystemUser(session));
					newPayment.save(session);
					payment.save(session);
					broadcastChange(session, order.getId());
					getLogger().info("Payment method type changed to default payment method in payment with ID " +
							payment.getId());
				}
				else
				{
					// Throwing here rolls back a transaction begun by TransactionSafePaymentOperation.
					throw new RuntimeException("Order is null for payment " + payment.getId());
				}
			}
		}.perform(session, payment);
	}

	public void performBeforePaymentChanged(OpenOrdersForm openOrdersForm, Invoice invoice,
			Money newPluginPaymentAmount,
			List<PaymentMethodSelectionForm.MethodAndAmount> changedPayments,
			Session session, PaymentPlugin.PaymentsUpdateHandler paymentsUpdateHandler)
	{
		// The default runs the update at once; overrides can do provider work first and call
		// updateData afterwards.
		paymentsUpdateHandler.updateData();
	}

	public abstract void performBeforeInvoiceIssued(
			JComponent parent, Money orderTotalAmount, Order order, List<OrderLine> orderLines,
			List<PaymentMethodSelectionForm.MethodAndAmount> paymentsAndMethods, Session session,
			PaymentPluginCallback callback);

	public abstract void performAfterInvoiceIssued(Invoice invoice, Session session, Money orderAmountToPay);

	public abstract void performAfterInvoiceSaved(JComponent parent, Invoice invoice, Session session);

	public abstract void performAfterPaymentChanged(OpenOrdersForm openOrdersForm, Invoice invoice,
			Session session);

	public PaymentMethod getPaymentMethod(Session session)
	{
		// Finds the method whose code equals the plugin descriptor's code;
		// createPaymentMethodIfNeeded treats a null result as absent.
		return PaymentMethodDAO.getInstance(session).findByCode(getPaymentPluginMethod().getCode());
	}

	@NotNull
	public abstract PaymentPluginMethod getPaymentPluginMethod();

	/*
		Name is used to display plugin name.
	 */
	public abstract String getName();

	public abstract boolean isVoidPossible(Date printDate);

	public abstract void showElectronicPaymentVoidConfirmation(JComponent parent);

	public abstract void showIssueConfirmation(JComponent parent);

	public abstract void voidElectronicPayment(JComponent parent, Invoice invoice, Set<AcceptedPayment> toBeRepaid,
			Session session, VoidCallback voidCallback);

	@Override
	public void setPosPaymentForm(PaymentMethodSelectionForm posPaymentForm)
	{
		// Override to store POS payment form reference if needed
	}

	public Payment findPluginPayment(Set<? extends Payment> paymentSet)
	{
		return findPayment(paymentSet, getPaymentPluginMethod());
	}

	@NotNull
	protected Payment findPayment(Set<? extends Payment> paymentSet, PaymentPluginMethod pluginMethod)
	{
		// Returns the first match in the set's iteration order, so with several matching payments
		// the choice depends on the set.
		for(Payment pymnt : paymentSet)
		{
			// A null method code is compared as an empty string; each visited payment must have a
			// non-null payment method.
			if(StringUtils.emptyIfNull(pymnt.getPaymentMethod().getCode()).equals(pluginMethod.getCode()))
			{
				return pymnt;
			}
		}
		// An unmatched or empty set ends in NoSuchElementException, never in a null result.
		throw new NoSuchElementException();
	}

	public boolean hasTrialPaymentMethod()
	{
		// Reference comparison against the null sentinel, so this is true exactly when
		// getTrialPaymentMethod returns non-null.
		return getTrialPaymentMethod() != NULL_PAYMENT_METHOD;
	}

	public PaymentMethod getTrialPaymentMethod()
	{
		return NULL_PAYMENT_METHOD;
	}

	protected abstract boolean isPluginEnabled();

	public abstract void afterInvoicePrinted(
			JComponent parent, Invoice invoice, Session session);

	public abstract boolean isNegativePaymentAllowed();

	public abstract int getTransactionTimeoutSeconds();

	public void performOnVoidDocumentBeforeSaved(Order orderToVoid, SalesOrder newOrder,
			Session session)
	{
	}

	public void processPaymentForCardEvent(Card card, CardEvent e, Session session, CardsForm cForm)
	{
		// Override to process payments for card events.
	}

	public abstract Logger getLogger();

	public abstract void onApplicationStartup();

	/**
	 * performBeforePaymentChanged calls this to refresh data once the plugin is ready for the
	 * change to go ahead.
	 */
	public interface PaymentsUpdateHandler
	{
		void updateData();
	}

	/**
	 * Runs executeOperation on a payment, on either the caller's session or a private one, with
	 * transaction handling added by performInternal.
	 */
	abstract class SessionSafePaymentOperation
	{
		/**
		 * Set when the caller's open session is used; hasOwnSession reports the opposite.
		 */
		private boolean hasActiveSession = false;

		abstract void executeOperation(Session session, Payment payment);

		void perform(Session session, Payment payment)
		{
			// A null or closed caller session leads to a private session; the payment is reloaded
			// into it, and the session is closed in finally.
			if(session == null || !session.isOpen())
			{
				Session localSession = HibernateUtils.createSession();
				try
				{
					performWithPaymentReload(payment, localSession);
				}
				finally
				{
					localSession.close();
				}
			}
			else
			{
				hasActiveSession = true;
				try
				{
					performInternal(session, payment);
				}
				catch(StaleObjectStateException ex)
				{
					// A stale-state failure on the caller's session is retried once on a private
					// session with a reloaded payment; a second stale failure propagates because
					// that path has no catch.
					perform(null, payment);
				}
			}
		}

		protected boolean hasOwnSession()
		{
			return !hasActiveSession;
		}

		private void performWithPaymentReload(Payment payment, Session session)
		{
			// Reloads the payment by identity; a null result means the row is gone, and this ends
			// in a UserException.
			Payment localPayment = HibernateUtils.loadInSession(session, payment);
			if (localPayment == null) {
				throw new UserException("Payment does not exists any more.");
			}
			// Only the two amounts are carried over from the caller's instance; every other field
			// comes from the freshly loaded row.
			localPayment.setMoneyPaidInOrderCurrency(payment.getMoneyPaidInOrderCurrency());
			localPayment.setMoneyReceivedOrPaid(payment.getMoneyReceivedOrPaid());
			performInternal(session, localPayment);
		}

		private void performInternal(Session session, Payment payment)
		{
			// Wraps executeOperation so that a transaction is begun and committed only when none
			// is active on the session.
			new TransactionSafePaymentOperation()
			{
				@Override
				void execute(Session session, Payment payment)
				{
					executeOperation(session, payment);
				}
			}.perform(session, payment);
		}
	}

	abstract class TransactionSafePaymentOperation
	{
		abstract void execute(Session session, Payment payment);

		void perform(Session session, Payment payment)
		{
			// The active state is captured before anything runs; it decides both whether this code
			// commits and whether it rolls back.
			Transaction transaction = session.getTransaction();
			boolean isTransactionActive = transaction.isActive();
			// This commits only a transaction it began itself; one already active is left for its
			// owner to commit. If execute or the commit throws, a transaction begun here is rolled
			// back.
			if(!isTransactionActive)
			{
				System.out.println("TSPO STARTING TRANSACTION ON SESSION " + session);
				session.beginTransaction();
			}

			try
			{
				execute(session, payment);

				if(!isTransactionActive)
				{
					System.out.println("TSPO COMMITING TRANSACTION ON SESSION " + session);
					session.getTransaction().commit();
				}
			}
			catch(RuntimeException ex)
			{
				// Rollback is attempted only for a transaction begun here that is still active,
				// since a failed commit may already have ended it.
				if(!isTransactionActive && session.getTransaction().isActive())
				{
					session.getTransaction().rollback();
				}
				// The original exception is rethrown after any rollback, so callers still see the
				// failure.
				throw ex;
			}
		}
	}
}
