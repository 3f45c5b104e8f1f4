/*
 * Connects the Six card terminal to the transitional payment framework by naming the Six external,
 * transition and status-unknown payment methods. For both sales and voids it builds a callback
 * wired to a SixTransactionForm through MyUiHandler, queues a SixPaymentTask on SixTaskExecutor,
 * and then shows the form in a dialog. Cancelling from the dialog cancels the task and switches
 * the payment back to the default method. At startup it launches OnStartupQueueInitializer, and
 * the plugin counts as enabled only when organization unit settings report Six integration.
 */
package si.quasara.blagajna.common.cashregister.paymentplugin.six;

import java.util.Date;
import java.util.Set;

import javax.swing.JComponent;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.jetbrains.annotations.NotNull;

import si.quasara.android.actions.paymentplugin.InternalTransactionId;
import si.quasara.android.actions.paymentplugin.PaymentPluginType;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.cashregister.paymentplugin.DefaultPaymentTerminalProvider;
import si.quasara.blagajna.common.cashregister.paymentplugin.TransitionalPaymentPlugin;
import si.quasara.blagajna.common.cashregister.paymentplugin.VoidCallback;
import si.quasara.blagajna.common.cashregister.paymentplugin.bankart.gui.MessageSubstitution;
import si.quasara.blagajna.common.cashregister.paymentplugin.common.PaymentPluginTaskCallbackImpl;
import si.quasara.blagajna.common.cashregister.paymentplugin.common.PaymentPluginVoidTaskCallbackImpl;
import si.quasara.blagajna.common.cashregister.paymentplugin.common.PaymentTransactionData;
import si.quasara.blagajna.common.cashregister.paymentplugin.common.gui.TransactionFormActionListener;
import si.quasara.blagajna.common.cashregister.paymentplugin.six.gui.SixTransactionForm;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.device.cardreader.CardReaderListener;
import si.quasara.blagajna.order.PaymentPluginMethod;
import si.quasara.blagajna.order.data.AcceptedPayment;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.Payment;
import si.quasara.blagajna.order.gui.touchscreen.openordersform.OpenOrdersForm;
import si.quasara.common.UserException;
import si.quasara.common.gui.MgDialog;
import si.quasara.common.util.StringUtils;

public class SixPlugin extends TransitionalPaymentPlugin {

	private static final Logger LOG = Logger.getLogger(SixPlugin.class);

	/**
	 * Static and accessed only under the class lock, so payment method creation runs once per JVM
	 * across all plugin instances.
	 */
	private static boolean initializeDatabaseCalled = false;

	@Override
	public void initializeDatabase() {
		synchronized (SixPlugin.class) {
			if (initializeDatabaseCalled) {
				return;
			}
			// The flag is set only after this returns, so if creation throws, a later call tries
			// again.
			createPaymentMethodIfNeeded();
			initializeDatabaseCalled = true;
		}
	}

	@Override
	@NotNull
	public PaymentPluginMethod getPaymentPluginMethod() {
		return PaymentPluginMethod.SIX_EXTERNAL_PAYMENT_METHOD_CODE;
	}

	@Override
	public String getName() {
		return "Six";
	}

	/**
	 * No Six-specific check applies before altering a status-unknown payment.
	 */
	@Override
	public void validateStatusUnknownPaymentAlterationPossible(Payment statusUnknownPayment) throws UserException {
	}

	@Override
	public PaymentPluginMethod getTransitionPaymentMethod() {
		return PaymentPluginMethod.SIX_TRANSITION_PAYMENT_CODE;
	}

	@Override
	public PaymentPluginMethod getStatusUnknownPaymentMethod() {
		return PaymentPluginMethod.SIX_STATUS_UNKNOWN_PAYMENT_CODE;
	}

	@Override
	public boolean isVoidPossible(Date invoiceTimestamp) {
		// Voids are allowed whatever the invoice timestamp.
		return true;
	}

	@Override
	public CardReaderListener getPaymentMethodSelectionFormCardReaderListener() {
		return null;
	}

	@Override
	public InternalTransactionId handleAndroidTransactionAction(Invoice invoice, Payment transitionalPayment, boolean isAlterPayment) {
		// There is no Android transaction handling for Six, so no id is returned.
		return null;
	}

	@Override
	public void validateSettings() {
		// Only the terminal lookup is called; its result is not used.
		DefaultPaymentTerminalProvider.getInstance().getTerminal();
	}

	@Override
	public PaymentPluginType getAndroidPluginType() {
		return PaymentPluginType.SIX;
	}

	@Override
	public boolean isNegativePaymentAllowed() {
		return false;
	}

	@Override
	public int getTransactionTimeoutSeconds() {
		return SixPaymentTask.TIMEOUT_SECONDS;
	}

	@Override
	public void showElectronicPaymentVoidConfirmation(JComponent owner) {
	}

	@Override
	public Logger getLogger() {
		return LOG;
	}

	@Override
	public void voidTransitionalElectronicPayment(JComponent owner, Invoice invoice, Set<AcceptedPayment> paymentsToVoid, Session session, final VoidCallback callback) {
		// The task voids the plugin payment taken from paymentsToVoid, while the form and callback
		// work with the plugin payment found on the invoice itself.
		Payment paymentToVoid = findPluginPayment(paymentsToVoid);
		Payment voidingPayment = findPluginPayment(invoice.getAcceptedPayments());

		SixTransactionForm form = new SixTransactionForm(voidingPayment.getMoneyPaidInOrderCurrency());

		PaymentPluginVoidTaskCallbackImpl voidCallback = new PaymentPluginVoidTaskCallbackImpl(this, voidingPayment, session,  new MyUiHandler(form));
		// InternalTransactionId.DUMMY is passed because no Android transaction is tracked here.
		SixPaymentTask task = new SixPaymentTask(paymentToVoid, invoice, voidCallback, DefaultPaymentTerminalProvider.getInstance().getTerminal(), InternalTransactionId.DUMMY, SixPaymentTask.Action.VOID);
		// The task is queued before the dialog is created, so terminal events can reach the form
		// before it is shown.
		SixTaskExecutor.getInstance().executeTask(task);

		MgDialog dialog = createTransactionDialog(owner, form, I18n.i18n("SixPlugin.Title", "Six transakcija"));
		// The listener ties the dialog to this task and payment, so a cancel from the form cancels
		// exactly this transaction.
		form.addActionListener(new SixTransactionActionListener(dialog, task, voidingPayment, session));
		dialog.setVisible(true);
	}

	@Override
	protected boolean isPluginEnabled() {
		return OrganizationUnitSettings.getInstance().isIntegratedWithSix();
	}

	@Override
	public void afterInvoicePrinted(JComponent parent, Invoice invoice, Session session) {
		// Both this hook and performAfterPaymentChanged start a sale through the same internal
		// path.
		startTransactionInternal(parent, invoice, session, SixPaymentTask.Action.SALE);
	}

	@Override
	public void performAfterPaymentChanged(OpenOrdersForm parent, Invoice invoice, Session session) {
		startTransactionInternal(parent, invoice, session, SixPaymentTask.Action.SALE);
	}
	
	private void startTransactionInternal(final JComponent parent, final Invoice invoice, final Session session, SixPaymentTask.Action action) {
		// The transition payment's money in order currency sets both the amount shown in the form
		// and the amount the task charges.
		Payment pluginTransitionPayment = findPluginTransitionPayment(invoice.getAcceptedPayments());

		SixTransactionForm form = new SixTransactionForm(pluginTransitionPayment.getMoneyPaidInOrderCurrency());
		PaymentPluginTaskCallbackImpl callback = new PaymentPluginTaskCallbackImpl(this, pluginTransitionPayment, session, new MyUiHandler(form));
		SixPaymentTask task = new SixPaymentTask(pluginTransitionPayment, invoice, callback, DefaultPaymentTerminalProvider.getInstance().getTerminal(), InternalTransactionId.DUMMY, action);
		SixTaskExecutor.getInstance().executeTask(task);

		MgDialog dialog = createTransactionDialog(parent, form, I18n.i18n("SixPlugin.Title", "Six transakcija"));
		form.addActionListener(new SixTransactionActionListener(dialog, task, pluginTransitionPayment, session));
		dialog.setVisible(true);
	}

	@Override
	public void onApplicationStartup() {
		// Starts the background lookup of pending Six payments without waiting for it.
		new OnStartupQueueInitializer().initialize();
	}
	
	/**
	 * Form action listener whose cancel action also cancels the running Six task.
	 */
	private class SixTransactionActionListener extends TransactionFormActionListener {

		private final SixPaymentTask task;

		public SixTransactionActionListener(MgDialog dialog, SixPaymentTask task, Payment pluginTransitionPayment, Session session) {
			super(dialog, pluginTransitionPayment, session);
			this.task = task;
		}

		@Override
		protected void onCancel(Payment transitionPayment, Session session) {
			// The task is cancelled in the executor first, and the payment is then reverted to the
			// default method within the same session.
			SixTaskExecutor.getInstance().cancelTask(task);
			changeToDefaultPaymentMethod(transitionPayment, session);
		}
	}

	/**
	 * Routes the UI events of the payment callback onto the Six transaction form.
	 */
	private class MyUiHandler implements PaymentPluginTaskCallbackImpl.UiHandler {

		private SixTransactionForm form;

		public MyUiHandler(SixTransactionForm form) {
			this.form = form;
		}

		@Override
		public void onFailure(String message) {
			// An empty or null message is replaced with a generic text about a communication error
			// with the terminal.
			if (StringUtils.isEmptyOrNull(message)) {
				form.showFinalMessage("Prišlo je do napake pri komunikaciji s terminalom.");
			} else {
				form.showFinalMessage(MessageSubstitution.substituteMessage(message));
			}
		}

		@Override
		public void onSuccess(String message, int closeDelayMilliseconds) {
			// The message and close delay are ignored; the form closes immediately.
			form.close();
		}

		@Override
		public void onPendingMessage(String message) {
			form.updateStatusLabel(MessageSubstitution.substituteMessage(message));
		}

		@Override
		public void onTransactionStarted(PaymentTransactionData transactionData) {
			form.onTransactionStarted(transactionData);
		}

		@Override
		public void onTransactionVoidStarted(PaymentTransactionData transactionData) {
			form.updateStatusLabel("Stornacija transakcije v teku...");
		}

		@Override
		public void onTransactionVoided(String message) {
			form.close();
		}

		@Override
		public void onCanceled(String message) {
			form.updateStatusLabel(message);
		}

		@Override
		public void resetTimer() {			
			form.resetTimer();
		}

	}
}
