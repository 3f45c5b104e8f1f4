/*
 * Integrates Bankart card terminals as an electronic payment method. A sale starts after the
 * invoice is printed or after the payment is changed, and a void starts from
 * voidElectronicPayment. Each path builds an EnhancedRequestTransactionMessage using the
 * terminal's next sequence number and wraps it in a CommunicationWrapperTask with a
 * PaymentPluginTaskCallbackImpl. The task goes to the shared BankartTaskExecutor, and then a modal
 * dialog opens whose form MyUiHandler updates as callback events arrive. Cancelling the dialog
 * cancels the task and reverts the payment to the default method. The Android path sends the same
 * kind of task with a dummy UI handler and no dialog.
 */
package si.quasara.blagajna.common.cashregister.paymentplugin.bankart;

import java.util.Date;
import java.util.Set;

import javax.swing.JComponent;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.jetbrains.annotations.NotNull;

import si.quasara.android.actions.paymentplugin.InternalTransactionId;
import si.quasara.android.actions.paymentplugin.InternalTransactionIdGenerator;
import si.quasara.android.actions.paymentplugin.PaymentPluginType;
import si.quasara.bankart.protocol.PrinterFlag;
import si.quasara.bankart.protocol.TransactionType;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.cashregister.paymentplugin.TransitionalPaymentPlugin;
import si.quasara.blagajna.common.cashregister.paymentplugin.VoidCallback;
import si.quasara.blagajna.common.cashregister.paymentplugin.bankart.gui.BankartTransactionForm;
import si.quasara.blagajna.common.cashregister.paymentplugin.bankart.gui.MessageSubstitution;
import si.quasara.blagajna.common.cashregister.paymentplugin.common.PaymentPluginTaskCallbackImpl;
import si.quasara.blagajna.common.cashregister.paymentplugin.common.PaymentTransactionData;
import si.quasara.blagajna.common.cashregister.paymentplugin.common.gui.TransactionFormActionListener;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.device.cardreader.CardReaderListener;
import si.quasara.blagajna.order.PaymentPluginMethod;
import si.quasara.blagajna.order.data.AcceptedPayment;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.Payment;
import si.quasara.blagajna.order.gui.touchscreen.openordersform.OpenOrdersForm;
import si.quasara.common.AbortActionException;
import si.quasara.common.gui.MgDialog;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.mgwidget.MgOptionPaneAnswer;
import si.quasara.common.util.StringUtils;

public class BankartPlugin extends TransitionalPaymentPlugin {
	private static final Logger LOG = Logger.getLogger(BankartPlugin.class);
	/**
	 * Used by the desktop sale and void paths; the Android path passes PRINTED_BY_POS_TERMINAL
	 * instead.
	 */
	public static final PrinterFlag PRINTER_FLAG = PrinterFlag.PRINTED_BY_ECR;
	private static boolean initializeDatabaseCalled = false;

	@Override
	public void initializeDatabase() {
		// The class lock plus the static flag make the payment-method creation run at most once
		// per class loader, even across several plugin instances. If createPaymentMethodIfNeeded
		// throws, the flag stays false and the next call tries again.
		synchronized (BankartPlugin.class) {
			if (initializeDatabaseCalled) {
				return;
			}
			createPaymentMethodIfNeeded();
			initializeDatabaseCalled = true;
		}
	}

	@Override
	public PaymentPluginMethod getPaymentPluginMethod() {
		return PaymentPluginMethod.BANKART_EXTERNAL_PAYMENT_METHOD_CODE;
	}

	@Override
	public String getName() {
		return "Bankart";
	}

	@Override
	public PaymentPluginMethod getTransitionPaymentMethod() {
		return PaymentPluginMethod.BANKART_TRANSITION_PAYMENT_CODE;
	}

	@Override
	public PaymentPluginMethod getStatusUnknownPaymentMethod() {
		return PaymentPluginMethod.BANKART_STATUS_UNKNOWN_PAYMENT_CODE;
	}

	@Override
	public InternalTransactionId handleAndroidTransactionAction(Invoice invoice, Payment transitionalPayment) {
		LOG.info("HandleAndroidTransactionAction invoked for invoice " + invoice.getNumber());
		InternalTransactionId internalTransactionId = InternalTransactionIdGenerator.getId();
		BankartTerminal terminal = TerminalProvider.getTerminal();
		int sequenceNumber = SequenceGenerator.getInstance().getNextValue(terminal);
		EnhancedRequestTransactionMessage requestTransactionMessage = new EnhancedRequestTransactionMessage(sequenceNumber, TransactionType.SALE, PrinterFlag.PRINTED_BY_POS_TERMINAL, transitionalPayment.getMoneyPaidInOrderCurrency().getAmount(), invoice);
		PaymentPluginTaskCallbackImpl callback = new PaymentPluginTaskCallbackImpl(this, transitionalPayment, new PaymentPluginTaskCallbackImpl.DummyUiHandler());
		CommunicationWrapperTask task = new CommunicationWrapperTask(transitionalPayment, callback, requestTransactionMessage, terminal, internalTransactionId);
		BankartTaskExecutor.getInstance().executeTask(task);
		return internalTransactionId;
	}

	@Override
	public void validateSettings() {
	}

	@Override
	public PaymentPluginType getAndroidPluginType() {
		return PaymentPluginType.BANKART;
	}

	@Override
	public void showElectronicPaymentMethodChangeConfirmation(JComponent owner) {
	}

	@Override
	public void voidElectronicPayment(final JComponent owner, Invoice invoice, Set<AcceptedPayment> paymentsToVoid, Session session, VoidCallback callback) {
		// isVoidPossible always returns true in this class, so this branch is always taken.
		if (isVoidPossible(new Date())) {
			MgOptionPaneAnswer answer = MgOptionPane.showConfirmDialog(owner, I18n.i18n("BankartPlugin.VoidingPaymentMessage", "Bankart payment will be voided now."),
					I18n.i18n("BankartPlugin.VoidingPaymentTitle", "Bankart payment void"), MgOptionPane.OptionType.OK_OPTION, MgOptionPane.MessageType.INFORMATION_MESSAGE);
			// Any answer other than OK, such as closing the dialog, aborts the whole void action.
			if (answer != MgOptionPaneAnswer.OK) {
				throw new AbortActionException();
			}
			Payment pluginPaymentToVoid = findPluginPayment(paymentsToVoid);

			BankartTerminal terminal = TerminalProvider.getTerminal(pluginPaymentToVoid.getPaymentTerminalId(), session);
			Money toVoidAmount = pluginPaymentToVoid.getMoneyPaidInOrderCurrency();
			BankartTransactionForm form = new BankartTransactionForm(toVoidAmount);
			// The void message carries the original transaction's electronic payment id, converted
			// with new Integer. A non-numeric id throws NumberFormatException here, before any
			// task is submitted.
			EnhancedRequestTransactionMessage voidMessage = new EnhancedRequestTransactionMessage(SequenceGenerator.getInstance().getNextValue(terminal), TransactionType.VOID_TRANSACTION,
					PRINTER_FLAG, new Integer(pluginPaymentToVoid.getElectronicPaymentId()), toVoidAmount.getAmount(), invoice);
			PaymentPluginTaskCallbackImpl pluginTaskCallback = new PaymentPluginTaskCallbackImpl(this, pluginPaymentToVoid, session, new MyUiHandler(form));
			CommunicationWrapperTask task = new CommunicationWrapperTask(pluginPaymentToVoid, pluginTaskCallback, voidMessage, terminal, InternalTransactionId.DUMMY);
			// The task is already running when the dialog is built. The listener is attached
			// before the modal setVisible call blocks, so the cancel button can reach the task.
			BankartTaskExecutor.getInstance().executeTask(task);
			MgDialog dialog = createTransactionDialog(owner, form, I18n.i18n("BankartPlugin.VoidingPaymentTitle", "Bankart payment void"));
			form.addActionListener(new BankartTransactionActionListener(dialog, task, pluginPaymentToVoid, session));
			dialog.setVisible(true);
		}
	}

	@Override
	protected boolean isPluginEnabled() {
		return OrganizationUnitSettings.getInstance().isIntegratedWithBankart();
	}

	@Override
	public boolean isVoidPossible(Date invoiceTimestamp) {
		return true;
	}

	@Override
	public void afterInvoicePrinted(JComponent parent, Invoice invoice, Session session) {
		startTransactionInternal(parent, invoice, session);
	}

	/**
	 * Shared by afterInvoicePrinted and performAfterPaymentChanged. The amount, the terminal id
	 * and the payment that the callback updates all come from the invoice's transitional plugin
	 * payment.
	 */
	private void startTransactionInternal(JComponent parent, Invoice invoice, Session session) {
		Payment pluginTransitionPayment = findPluginTransitionPayment(invoice.getAcceptedPayments());
		BankartTransactionForm form = new BankartTransactionForm(pluginTransitionPayment.getMoneyPaidInOrderCurrency());

		String paymentTerminalId = pluginTransitionPayment.getPaymentTerminalId();
		BankartTerminal terminal = TerminalProvider.getTerminal(paymentTerminalId, session);
		EnhancedRequestTransactionMessage requestTransactionMessage = new EnhancedRequestTransactionMessage(SequenceGenerator.getInstance().getNextValue(terminal), TransactionType.SALE, PRINTER_FLAG, pluginTransitionPayment.getMoneyPaidInOrderCurrency().getAmount(), invoice);
		PaymentPluginTaskCallbackImpl callback = new PaymentPluginTaskCallbackImpl(this, pluginTransitionPayment, session, new MyUiHandler(form));
		CommunicationWrapperTask task = new CommunicationWrapperTask(pluginTransitionPayment, callback, requestTransactionMessage, terminal, InternalTransactionId.DUMMY);
		BankartTaskExecutor.getInstance().executeTask(task);
		MgDialog dialog = createTransactionDialog(parent, form, I18n.i18n("BankartPlugin.Title", "Bankart transakcija"));
		form.addActionListener(new BankartTransactionActionListener(dialog, task, pluginTransitionPayment, session));
		dialog.setVisible(true);
	}

	@Override
	public boolean isNegativePaymentAllowed() {
		return false;
	}

	@Override
	public int getTransactionTimeoutSeconds() {
		// 140 seconds.
		return 140;
	}

	@Override
	public Logger getLogger() {
		return LOG;
	}

	@Override
	public void performAfterPaymentChanged(OpenOrdersForm parent, Invoice invoice, Session session) {
		startTransactionInternal(parent, invoice, session);
	}

	@NotNull
	private MgDialog createTransactionDialog(JComponent parent, BankartTransactionForm form, String title) {
		MgDialog dialog = new MgDialog(parent, title, true, form);
		dialog.setResizable(false);
		return dialog;
	}

	@Override
	public CardReaderListener getPaymentMethodSelectionFormCardReaderListener() {
		return null;
	}

	/**
	 * Ties the dialog's cancel action to this particular task. Cancelling frees the terminal in
	 * the executor first, then switches the transitional payment back to the default method.
	 */
	private class BankartTransactionActionListener extends TransactionFormActionListener {
		private final CommunicationWrapperTask task;

		public BankartTransactionActionListener(MgDialog dialog, CommunicationWrapperTask task, Payment pluginTransitionPayment, Session session) {
			super(dialog, pluginTransitionPayment, session);
			this.task = task;
		}

		@Override
		protected void onCancel(Payment transitionPayment, Session session) {
			BankartTaskExecutor.getInstance().cancelTask(task);
			BankartPlugin.this.changeToDefaultPaymentMethod(transitionPayment, session);
		}

	}

	/**
	 * Routes callback events into the transaction form. Success and a completed void close the
	 * form, and a failure leaves a final message on screen. An empty or null failure message is
	 * replaced by a fixed Slovenian communication-error text.
	 */
	private class MyUiHandler implements PaymentPluginTaskCallbackImpl.UiHandler {
		private BankartTransactionForm form;

		public MyUiHandler(BankartTransactionForm form) {
			this.form = form;
		}

		@Override
		public void onFailure(String message) {
			if (StringUtils.isEmptyOrNull(message)) {
				form.showFinalMessage("Prišlo je do napake pri komunikaciji s terminalom.");
			} else {
				form.showFinalMessage(MessageSubstitution.substituteMessage(message));
			}
		}

		@Override
		public void onSuccess(String message) {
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

	}

}
