package si.quasara.blagajna.common.cashregister.paymentplugin;

import java.util.List;
import java.util.Set;

import javax.swing.JComponent;

import org.hibernate.Session;
import org.hibernate.Transaction;
import org.jetbrains.annotations.NotNull;

import si.quasara.android.actions.paymentplugin.InternalTransactionId;
import si.quasara.android.actions.paymentplugin.PaymentPluginType;
import si.quasara.blagajna.AdvantikModule;
import si.quasara.blagajna.common.cashregister.paymentplugin.bankart.BankartTerminal;
import si.quasara.blagajna.common.cashregister.paymentplugin.common.PaymentTransactionData;
import si.quasara.blagajna.common.cashregister.paymentplugin.common.gui.AbstractTransactionForm;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.inventory.util.InventoryUtils;
import si.quasara.blagajna.order.PaymentPluginMethod;
import si.quasara.blagajna.order.dao.SalesOrderDAO;
import si.quasara.blagajna.order.data.AcceptedPayment;
import si.quasara.blagajna.order.data.ElectronicPaymentSlip;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.order.data.OrderLineCopyList;
import si.quasara.blagajna.order.data.OrderLineList;
import si.quasara.blagajna.order.data.Payment;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.order.gui.touchscreen.PaymentMethodSelectionForm;
import si.quasara.blagajna.order.gui.touchscreen.openordersform.OpenOrdersForm;
import si.quasara.blagajna.order.gui.touchscreen.orderform.IssueReceiptForTipProcess;
import si.quasara.blagajna.product.data.HardcodedProductsManager;
import si.quasara.blagajna.sale.dao.PaymentMethodDAO;
import si.quasara.blagajna.sale.data.PaymentMethod;
import si.quasara.blagajna.statistics.TipCalculations;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.UserException;
import si.quasara.common.gui.MgDialog;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.hibernate.TransactionSafeOperation;
import si.quasara.common.util.StringUtils;
import si.quasara.fiscalisation.DummyFiscalisationErrorHandler;
import si.quasara.fiscalisation.FiscalisationManagerFactory;

/**
 * Base class for all payment plugins that use transition payment method. This base class is needed for compatibility
 * with Android portion of Advantik.
 *
 */
public abstract class TransitionalPaymentPlugin extends PaymentPlugin {

	/**
	 * Creates initial transition payment methods in the database.
	 */
	@Override
	protected void createPaymentMethodIfNeeded() {
		// The base method runs first. Both transition methods are then created only if no method
		// with their code exists yet, in one transaction that commits only if both steps succeed.
		super.createPaymentMethodIfNeeded();

		if (isPluginEnabled()) {
			Session s = HibernateUtils.createSession();
			try {
				Transaction tx = s.beginTransaction();

				PaymentMethod transitionPaymentMethod = getTransitionPaymentMethod(s);
				if (transitionPaymentMethod == null) {
					transitionPaymentMethod = createTransitionPaymentMethod();
					transitionPaymentMethod.save(s);
				}
				PaymentMethod statusUnknownPaymentMethod = getStatusUnknownPaymentMethod(s);
				if (statusUnknownPaymentMethod == null) {
					statusUnknownPaymentMethod = createStatusUnknownPaymentMethod();
					statusUnknownPaymentMethod.save(s);
				}

				tx.commit();
			} finally {
				// The session is closed even when creation fails. In that case the transaction is
				// never committed.
				s.close();
			}
		}
	}

	protected void saveTerminalIdToPayment(Session session, Payment pluginTransitionPayment, final BankartTerminal terminal) {
		new SessionSafePaymentOperation() {
			@Override
			void executeOperation(Session session, Payment payment) {
				payment.setPaymentTerminalId(terminal.getTid());
				payment.save(session);
			}
		}.perform(session, pluginTransitionPayment);
	}

	public void saveTransactionDataToPayment(final Session session, Payment payment, 
			final PaymentTransactionData transactionData) {
		new SessionSafePaymentOperation() {
			@Override
			void executeOperation(Session session, Payment payment) {
				payment.setElectronicPaymentId(transactionData.getTransactionId());
				// The terminal id is overwritten only when the transaction data carries one;
				// otherwise the existing id stays.
				if (transactionData.isTerminalSet()) {
					payment.setPaymentTerminalId(transactionData.getTerminalId());
				}
				payment.save(session);
			}
		}.perform(session, payment);
	}

	/**
	 * Finds payment with payment method set to plugin's transition payment method.
	 *
	 * @param payments	Set of payments that will be searched.
	 *
	 * @return			Payment with transition payment method.
	 */
	public Payment findPluginTransitionPayment(Set<? extends Payment> payments) {
		return findPayment(payments, getTransitionPaymentMethod());
	}

	private PaymentMethod createTransitionPaymentMethod() {
		return createPaymentMethod(getTransitionPaymentMethod());
	}

	private PaymentMethod createStatusUnknownPaymentMethod() {
		return createPaymentMethod(getStatusUnknownPaymentMethod());
	}

	public PaymentMethod getTransitionPaymentMethod(Session s) {
		return PaymentMethodDAO.getInstance(s).findByCode(getTransitionPaymentMethod().getCode());
	}

	public PaymentMethod getStatusUnknownPaymentMethod(Session s) {
		return PaymentMethodDAO.getInstance(s).findByCode(getStatusUnknownPaymentMethod().getCode());
	}

	/**
	 * Marks all payments with pendable payment method as pending.
	 *
	 * @param invoice		Persisted invoice.
	 * @param session
	 * @param pluginPaymentAmount
	 */
	@Override
	public void performAfterInvoiceIssued(Invoice invoice, Session session, Money pluginPaymentAmount) {
		for (AcceptedPayment payment : invoice.getAcceptedPayments()) {
			// Only payments whose method is pendable become pending; the rest keep their current
			// state.
			if (payment.getPaymentMethod().isPendable()) {
				payment.setPending(true);
			}
		}
	}

	/**
	 * Does by default nothing, since there is nothing to do after invoice was saved.
	 *
	 * @param parent
	 * @param invoice	Invoice that was modified.
	 * @param session
	 */
	@Override
	public void performAfterInvoiceSaved(JComponent parent, Invoice invoice, Session session) {
		// Nothing to do after invoice was saved
	}

	/**
	 * By default, this method just checks if the configuration parameters validate. If you wish to execute more than
	 * that before the payment is processed, override this method.
	 *
	 * @param parent
	 * @param pluginPaymentAmount
	 * @param order
	 * @param orderLines
	 * @param selectedPayments
	 * @param session
	 * @param callback
	 */
	@Override
	public void performBeforeInvoiceIssued(JComponent parent, Money pluginPaymentAmount, Order order, List<OrderLine> orderLines,
			List<PaymentMethodSelectionForm.MethodAndAmount> selectedPayments, Session session, PaymentPluginCallback callback) {
		validateSettings();
		callback.onSuccess();
	}

	/**
	 * By default, this method just checks if the configuration parameters validate. If you wish to execute more than
	 * that before the payment is processed, override this method.
	 *
	 * @param parent
	 * @param invoice
	 * @param pluginPaymentAmount
	 * @param selectedPayments
	 * @param session
	 * @param paymentsUpdateHandler
	 */
	@Override
	public void performBeforePaymentChanged(OpenOrdersForm parent, Invoice invoice, Money pluginPaymentAmount,
			List<PaymentMethodSelectionForm.MethodAndAmount> selectedPayments, Session session, PaymentsUpdateHandler paymentsUpdateHandler) {
		validateSettings();
		super.performBeforePaymentChanged(parent, invoice, pluginPaymentAmount, selectedPayments, session, paymentsUpdateHandler);
	}

	/**
	 * Sets given payment to have status unknown payment method.
	 *
	 * @param transitionPayment
	 * @param session
	 */
	public void changeToStatusUnknownPaymentMethod(Payment transitionPayment, Session session) {
		new SessionSafePaymentOperation() {
			@Override
			void executeOperation(Session s, Payment payment) {
				// After the method change is saved, the change is broadcast for the payment's
				// order.
				changePaymentMethodInPersistentManner(s, payment, getStatusUnknownPaymentMethod(s));
				getLogger().info("Payment method type changed to status unknown payment method on payment with ID " +
						payment.getElectronicPaymentId());
				broadcastChange(s, getOrderId(payment));
			}
		}.perform(session, transitionPayment);
	}

	/**
	 * Changes the payment to be default electronic payment method. 
	 *
	 * <p>
	 * Additionally, finalizes VAT invoice.
	 * </p>
	 * 
	 * @param payment
	 * @param session
	 */
	@Override
	public void changeToDefaultPaymentMethod(Payment payment, Session session) {
		// The order is taken before the super call, so finalization works on the order the payment
		// belonged to when this was called.
		Order order = payment.getOrder();
		super.changeToDefaultPaymentMethod(payment, session);
		finalizeVatInvoice(order, session);
	}

	/**
	 * Changes the payment to be default electronic payment method. 
	 *
	 * <p>
	 * Additionally, finalizes VAT invoice.
	 * </p>
	 * 
	 * @param payment
	 * @param session
	 * @param slip
	 */
	@Override
	public void changeToDefaultPaymentMethod(Payment payment, Session session, ElectronicPaymentSlip slip) {
		// The order is taken before the super call, so finalization works on the order the payment
		// belonged to when this was called.
		Order order = payment.getOrder();
		super.changeToDefaultPaymentMethod(payment, session, slip);
		finalizeVatInvoice(order, session);
	}

	/**
	 * Sets payment to have plugin dependent payment method and sets electronic payment id to providers payment id.
	 *
	 * <p>
	 * Additionally, handles issuing receipt for tip if invoice supports tips. If VAT invoice is still in progress,
	 * performs finalization of invoice.
	 * </p>
	 *
	 * @param session
	 * @param pluginPayment
	 * @param providersPaymentId		Electronic payment id that semantically comes from the provider.
	 * @param slip						Slip created for receipt.
	 */
	@Override
	public void updateToPluginPaymentMethod(final Session session, Payment pluginPayment, 
			final String providersPaymentId, final ElectronicPaymentSlip slip) {

		final Order order = pluginPayment.getOrder();
		// Captured before the operation runs, because the super call below replaces the payment's
		// electronic payment id with providersPaymentId; the tip order for a refund is looked up
		// by this earlier id.
		final String paymentId = pluginPayment.getElectronicPaymentId();
		// Read from the order as it stands before finalizeVatInvoice runs, so the tip branch below
		// is decided by the state on entry.
		final boolean isVatInvoice = order.getValidInvoice().isVatInvoice();

		new SessionSafePaymentOperation() {
			@Override
			void executeOperation(Session session, Payment payment) {
				Order safeOrder = getOrReloadOrder(session);

				// Finalization runs before the payment is switched to the plugin method. It
				// returns early when it has nothing to do, so calling it here and from
				// changeToDefaultPaymentMethod does not add the tip twice.
				finalizeVatInvoice(safeOrder, session);
				TransitionalPaymentPlugin.super.updateToPluginPaymentMethod(session, payment, providersPaymentId, slip);

				if (supportTips() && !isVatInvoice) {
					// A negative gross total marks a refund. The tip order's payments then get the
					// plugin method and the provider's id instead of a new tip being handled.
					boolean isRefund = safeOrder.getGrossTotal().compareTo(Money.ZERO) < 0;
					if (isRefund) {
						handlePaymentOnTipRefundOrder(session, providersPaymentId, paymentId);
					} else if (TipCalculations.hasTip(safeOrder.getValidInvoice())) {
						handleTip(safeOrder, session);
					}
				}
			}

			private Order getOrReloadOrder(Session session) {
				Transaction transaction = session.getTransaction();
				boolean isTransactionActive = transaction.isActive();
				// In the caller's session with an active transaction, the captured order is used
				// as is. Otherwise it is loaded into this session and refreshed, so it is attached
				// and reflects the database before it is changed.
				if (!hasOwnSession() && isTransactionActive) {
					return order;
				} else {
					Order reloadedOrder = HibernateUtils.loadInSession(session, order);
					session.refresh(reloadedOrder);
					return reloadedOrder;
				}
			}
		}.perform(session, pluginPayment);
	}

	private void handlePaymentOnTipRefundOrder(Session session, final String providersPaymentId, final String paymentId) {
		new TransactionSafeOperation<Void>() {
			@Override
			protected Void performOperation(Session session) {
				SalesOrder tipOrder = SalesOrderDAO.getInstance(session).findTipOrder(paymentId);
				if (tipOrder != null) {
					for (Payment tipPayment : tipOrder.getPayments()) {
						tipPayment.setPaymentMethod(getPaymentMethod(session));
						tipPayment.setElectronicPaymentId(providersPaymentId);
						tipPayment.save(session);
					}
				}
				return null;
			}
		}.execute(session);
	}

	/**
	 * Sets payment method on payment to transition payment method.
	 * 
	 * @param pluginPayment
	 * @param session
	 * @param shouldSave Should the operation perform save on the payment or not.
	 */
	public void changeToTransitionPaymentMethod(Payment pluginPayment, Session session, boolean shouldSave) {
		// The method is looked up in the given session in both branches. Without shouldSave it is
		// only set in memory, and the caller has to save the payment.
		final PaymentMethod transitionPaymentMethod = getTransitionPaymentMethod(session);
		if (shouldSave) {
			new SessionSafePaymentOperation() {
				@Override
				void executeOperation(Session s, Payment payment) {
					changePaymentMethodInPersistentManner(s, payment, transitionPaymentMethod);
					getLogger().info("Payment method type changed to transition payment method on payment with ID " +
							payment.getElectronicPaymentId());
				}
			}.perform(session, pluginPayment);
		} else {
			pluginPayment.setPaymentMethod(transitionPaymentMethod);
			getLogger().info("Payment method type changed to transition payment method on payment with ID " 
					+ pluginPayment.getElectronicPaymentId() + " (without being saved).");
		}
	}

	/**
	 * If tips are allowed and invoice that our payment belongs to is VAT invoice, then does following:
	 * <ul>
	 * <li> Creates order line for tip and adds it to order.
	 * <li> Redispatches all products that were already dispatched.
	 * <li> Reopens and closes order.
	 * </ul>
	 * <p>After performing operations from above, fiscalisation is called.
	 *
	 * @param order				Order we are performing operations on.
	 * @param session
	 */
	private void finalizeVatInvoice(final Order order, final Session session) {
		if (!supportTips()) {
			return;
		}
		if (!GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.TIPS_ON_ORIGINAL_INVOICES)) {
			return;
		}
		final Invoice invoice = order.getValidInvoice();

		// Only VAT invoices without a protected tax reference are changed. An invoice that already
		// has one is left as it is.
		if (!invoice.isVatInvoice() || !StringUtils.isEmptyOrNull(invoice.getProtectedTaxReference())) {
			return;
		}

		// A tip product line already on the order means the tip was added before; this guard keeps
		// repeated calls from adding another tip line.
		if (hasTipProduct(order)) {
			return;
		}

		new TransactionSafeOperation<Void>(true) {
			@Override
			protected Void performOperation(Session session) {
				// The tip is added only when the invoice has one, but fiscalisation below runs in
				// either case.
				if (TipCalculations.hasTip(invoice)) {
					Money tip = TipCalculations.getTipAmount(invoice);

					order.reopen("Dodajanje napitnine");

					OrderLineList orderLines = order.getOrderLines();
					// The lines are copied, the tip line is appended to the copies, and the copies
					// then replace the originals. The order discount is passed so the tip line is
					// created with it.
					OrderLineCopyList orderLinesCopies = orderLines.createCopies();
					orderLinesCopies.add(IssueReceiptForTipProcess.createOrderLineForTip(tip, session, order.getDiscount()));
					orderLinesCopies.replaceOriginalsWithCopies(orderLines);
					// After the lines change, dispatched products are dispatched again and totals
					// recalculated before the order is closed and saved.
					order.redispatch(true);
					order.recalculateTotals();
					order.close();
					order.save(session, false);

					// The invoice lines are synced with the changed order, and inventory is
					// recalculated because redispatching affects stock.
					invoice.updateOrderLines((SalesOrder) order);
					InventoryUtils.recalculateInventory(session);
				}

				FiscalisationManagerFactory.getInstance().performAfterOrderSaved(session, invoice);

				return null;
			}
		}.execute(session);

		// Invoice decoration runs in its own transaction, after the tip and fiscalisation step
		// above has run in the first one.
		new TransactionSafeOperation<Void>(true) {
			@Override
			protected Void performOperation(Session session) {
				FiscalisationManagerFactory.getInstance().decorateInvoice(invoice, new DummyFiscalisationErrorHandler());
				return null;
			}
		}.execute(session);
	}

	private boolean hasTipProduct(Order order) {
		for (OrderLine orderLine : order.getOrderLines()) {
			if (HardcodedProductsManager.isHardcoded(orderLine.getProductType(), HardcodedProductsManager.TIP_PRODUCT)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Plugin specific handling of tips from card payment is done here.
	 *
	 * @param order				Order pointing to invoice that has tip already set.
	 * @param session
	 */
	private void handleTip(final Order order, Session session) {
		// Callers check supportTips() first, so reaching this means a subclass called it without
		// tip support.
		if (!supportTips()) {
			throw new RuntimeException("Tips are not supported for plugin " + getName() + ".");
		}

		new TransactionSafeOperation<Void>() {
			@Override
			protected Void performOperation(Session session) {
				final Payment payment = findPluginPayment(order.getPayments());
				Invoice invoice = payment.getInvoice();
				final Money tip = TipCalculations.getTipAmount(invoice);

				// Only positive tips are handled; a zero or negative tip amount leaves the order
				// unchanged.
				if (tip.isPositive()) {
					if (issueTipInvoice()) {
						new IssueReceiptForTipProcess(payment, tip).execute(session);
					} else {
						// Create cash payment with tip amount to be subtracted from invoice balance
						getLogger().info("Handling tip for payment with electronic payment id " + payment.getElectronicPaymentId());
						// Books the tip as a negative default-method payment marked as tip, so it
						// is taken off the invoice balance. Example: a tip of 2.00 becomes a
						// payment of -2.00.
						new TransactionSafeOperation() {
							@Override
							protected Object performOperation(Session session) {
								Order order = payment.getOrder();
								PaymentMethod defaultPaymentMethod = GlobalSettings.getInstance(session).getDefaultPaymentMethod();
								Money negatedTip = Money.negate(tip);
								AcceptedPayment cashPaymentForTip = new AcceptedPayment(order, payment.getUser(), payment.getInvoice(),
										defaultPaymentMethod, negatedTip, null, negatedTip,
										payment.getWorkstation(), payment.getTimestamp());
								cashPaymentForTip.setIsTip(true);
								order.addPayment(cashPaymentForTip, session, true, User.getMgSystemUser(session));
								order.close();
								order.save(session);

								return null;
							}
						}.execute(session);
					}
				}

				return null;
			}
		}.execute(session);
	}

	/**
	 * Sets the new payment method on the payment and saves it.
	 *
	 * @param session
	 * @param payment
	 * @param newMethod
	 */
	protected void changePaymentMethodInPersistentManner(Session session, Payment payment, PaymentMethod newMethod) {
		payment.setPaymentMethod(newMethod);
		payment.save(session);
	}

	/**
	 * Creates dialog for transaction form of the plugin
	 *
	 * @param parent
	 * @param form
	 * @param title
	 *
	 * @return
	 */
	@NotNull
	protected MgDialog createTransactionDialog(JComponent parent, AbstractTransactionForm form, String title) {
		MgDialog dialog = new MgDialog(parent, title, true, form);
		// Set size so that the starting view fits immediately no matter if we later resize the dialog
		dialog.pack();
		return dialog;
	}

	@Override
	@Deprecated
	public void voidElectronicPayment(JComponent owner, Invoice invoice, Set<AcceptedPayment> paymentsToVoid, Session session,
			VoidCallback callback) {
		// This entry point always throws; transitional plugins must be voided through
		// voidTransitionalElectronicPayment.
		throw new RuntimeException("Call voidTransitionalElectronicPayment()");
	}

	@Override
	public void afterInvoicePrinted(JComponent parent, Invoice invoice, Session session) {
	}

	public abstract void voidTransitionalElectronicPayment(JComponent owner, Invoice invoice, Set<AcceptedPayment> paymentsToVoid,
			Session session, VoidCallback callback);

	public abstract void validateStatusUnknownPaymentAlterationPossible(Payment payment) throws UserException;

	public abstract PaymentPluginMethod getTransitionPaymentMethod();
	public abstract PaymentPluginMethod getStatusUnknownPaymentMethod();

	public abstract InternalTransactionId handleAndroidTransactionAction(Invoice invoice, Payment transitionPayment, boolean issueTipInvoice);

	public abstract void validateSettings();

	public abstract PaymentPluginType getAndroidPluginType();

	/**
	 * If this returns {@code true},  tip can be handled and VAT invoice can be
	 * modified after the original invoice using {@link Order#reopen(String)},
	 * {@link Order#redispatch(boolean)} and {@link Order#close()}.
	 *
	 * @return {@code true} if we want the plugin to support tips, {@code false} otherwise.
	 */
	public boolean supportTips() {
		// Tips are off by default. With false, finalizeVatInvoice returns at once and no tip
		// handling runs in updateToPluginPaymentMethod.
		return false;
	}

	/**
	 * If this returns {@code true}, then invoice will be issued for tip. Valid only if tips are supported.
	 *
	 * @return Should invoice be issued for tip?
	 */
	public boolean issueTipInvoice() {
		// Consulted only in handleTip, so it has no effect unless supportTips() returns true. With
		// false, a tip becomes a negative cash payment instead of a tip invoice.
		return false;
	}

	public PaymentPlugin getPaymentPlugin() {
		return this;
	}

	@Override
	public void showIssueConfirmation(JComponent owner) {
	}

	public int getAutoCloseDelayMilliseconds() {
		return 0;
	}
}
