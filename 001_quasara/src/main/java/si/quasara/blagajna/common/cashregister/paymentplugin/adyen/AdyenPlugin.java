/*
 * Runs card payments for invoices, voids and card events on a payment terminal, and adds
 * terminal-specific rules to the TransitionalPaymentPlugin base. For a desktop sale the card
 * amount is first held under a transition payment method. After the invoice is printed or a
 * payment is changed, startTransactionInternal builds an AdyenTerminalTransactionTask, gives it to
 * AdyenTaskExecutor and shows a dialog whose form MyUiHandler updates. Android clients go through
 * handleAndroidTransactionAction, which returns an InternalTransactionId at once and runs the task
 * now, after printing, or later. Two static flags shared by all instances guard one-time database
 * setup and the nested void of a linked tip invoice.
 */
package si.quasara.blagajna.common.cashregister.paymentplugin.adyen;

import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import javax.swing.JComponent;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.jetbrains.annotations.NotNull;
import org.joda.time.TimeOfDay;

import si.quasara.adyen.terminal.common.network.ReachabilityCheckService;
import si.quasara.android.actions.paymentplugin.InternalTransactionId;
import si.quasara.android.actions.paymentplugin.InternalTransactionIdGenerator;
import si.quasara.android.actions.paymentplugin.PaymentPluginType;
import si.quasara.android.pos.service.AndroidPosVersion;
import si.quasara.blagajna.AdvantikModule;
import si.quasara.blagajna.card.data.Card;
import si.quasara.blagajna.card.data.CardEvent;
import si.quasara.blagajna.card.plugin.CardsForm;
import si.quasara.blagajna.common.Application;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.cashregister.paymentplugin.DefaultPaymentTerminalProvider;
import si.quasara.blagajna.common.cashregister.paymentplugin.PaymentPluginCallback;
import si.quasara.blagajna.common.cashregister.paymentplugin.TerminalNotFoundException;
import si.quasara.blagajna.common.cashregister.paymentplugin.TransitionalPaymentPlugin;
import si.quasara.blagajna.common.cashregister.paymentplugin.VoidCallback;
import si.quasara.blagajna.common.cashregister.paymentplugin.adyen.gui.AdyenTransactionForm;
import si.quasara.blagajna.common.cashregister.paymentplugin.common.PaymentPluginCardEventTaskCallback;
import si.quasara.blagajna.common.cashregister.paymentplugin.common.PaymentPluginTaskCallback;
import si.quasara.blagajna.common.cashregister.paymentplugin.common.PaymentPluginTaskCallbackImpl;
import si.quasara.blagajna.common.cashregister.paymentplugin.common.PaymentTransactionData;
import si.quasara.blagajna.common.cashregister.paymentplugin.common.gui.AbstractTransactionForm;
import si.quasara.blagajna.common.cashregister.paymentplugin.common.gui.TransactionFormActionListener;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.common.workstation.data.PaymentTerminal;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.device.cardreader.CardReaderListener;
import si.quasara.blagajna.order.OrderPrintUtils;
import si.quasara.blagajna.order.PaymentPluginMethod;
import si.quasara.blagajna.order.dao.SalesOrderDAO;
import si.quasara.blagajna.order.data.AcceptedPayment;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.order.data.Payment;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.order.gui.touchscreen.PaymentMethodSelectionForm;
import si.quasara.blagajna.order.gui.touchscreen.openordersform.OpenOrdersForm;
import si.quasara.blagajna.order.gui.touchscreen.openordersform.VoidOrderProcess;
import si.quasara.blagajna.order.gui.touchscreen.openordersform.VoidOrderProcessFactory;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.common.AbortActionException;
import si.quasara.common.UserException;
import si.quasara.common.gui.MgDialog;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.gui.mgwidget.MgOptionPaneAnswer;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.hibernate.TransactionSafeOperation;
import si.quasara.common.util.DateUtils;

public class AdyenPlugin extends TransitionalPaymentPlugin
{
	@SuppressWarnings("UnusedDeclaration")
	private static final Logger LOG = Logger.getLogger(AdyenPlugin.class);

	/**
	 * Value returned by getTransactionTimeoutSeconds, in seconds: 420 s is seven minutes.
	 */
	public static final int TRANSACTION_TIMEOUT = 420;

	/**
	 * Identifier that goes with the passphrase chosen by getEncryptionKeyPassphrase.
	 */
	public static final String ENCRYPTION_KEY_IDENTIFIER = "MgPOS";
	public static final String ENCRYPTION_KEY_PASSPHRASE = "<ENCRYPTION_KEY_PASSPHRASE>";
	public static final String DEMO_ENCRYPTION_KEY_PASSPHRASE = "<DEMO_ENCRYPTION_KEY_PASSPHRASE>";

	/**
	 * Compared with compareTo, so 0.2 and 0.20 count as equal. The user message in
	 * performBeforeInvoiceIssued also hard-codes 0.20 EUR, so the two must change together.
	 */
	private static final BigDecimal MIN_PAYMENT_AMOUNT = new BigDecimal("0.20");

	/**
	 * Static, so it holds across all instances for the life of the JVM. It is only read and
	 * written while holding the class lock in initializeDatabase.
	 */
	private static boolean initializeDatabaseCalled = false;
	/**
	 * Set to true while performOnVoidDocumentBeforeSaved voids a linked tip order. While it is
	 * true, showElectronicPaymentVoidConfirmation shows no dialog.
	 */
	private static boolean voidOrderProcessInProgress = false;

	/**
	 * Passes no terminal id, so the result is always the default of 25 seconds.
	 */
	public static int getCancelButtonDisabledTimeoutSeconds()
	{
		return getCancelButtonDisabledTimeoutSeconds(null);
	}

	/**
	 * Ids starting with "S1E2L-" or "S1F2-" get 180 seconds. Any other id, or null, gets 10
	 * seconds plus 15 allowed for resolving the terminal's IP, giving 25.
	 */
	public static int getCancelButtonDisabledTimeoutSeconds(String terminalId)
	{
		if (terminalId != null && (terminalId.startsWith("S1E2L-") || terminalId.startsWith("S1F2-")))
			return 180;

		int potentialIpResolvingTimeout = 15;
		return 10 + potentialIpResolvingTimeout;
	}

	/**
	 * Chooses the demo passphrase only when the default party is a demo fiscalisation party.
	 */
	public static String getEncryptionKeyPassphrase()
	{
		return Party.defaultParty().isDemoFiscalisationParty() ? AdyenPlugin.DEMO_ENCRYPTION_KEY_PASSPHRASE : AdyenPlugin.ENCRYPTION_KEY_PASSPHRASE;
	}

	@Override
	public void initializeDatabase()
	{
		// The class-level lock and the static flag let createPaymentMethodIfNeeded run at most
		// once per JVM, even with several instances or threads. The flag is set only after the
		// call returns, so if the call throws, a later call tries again.
		synchronized (AdyenPlugin.class)
		{
			if (AdyenPlugin.initializeDatabaseCalled)
				return;

			createPaymentMethodIfNeeded();
			initializeDatabaseCalled = true;
		}
	}

	@Override
	public String getName()
	{
		return "Adyen";
	}

	@Override
	public boolean supportTips()
	{
		return true;
	}

	@Override
	public boolean issueTipInvoice()
	{
		// Both conditions must hold: the TIPS module is enabled globally, and the organization
		// unit asks for a tip invoice when the tip is entered on the terminal.
		return GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.TIPS) && OrganizationUnitSettings.getInstance().isIssueTipInvoiceForTipOnPosTerminal();
	}

	@Override
	@NotNull
	public PaymentPluginMethod getPaymentPluginMethod()
	{
		return PaymentPluginMethod.ADYEN_EXTERNAL_PAYMENT_METHOD_CODE;
	}

	@Override
	public PaymentPluginMethod getTransitionPaymentMethod()
	{
		return PaymentPluginMethod.ADYEN_TRANSITION_PAYMENT_CODE;
	}

	@Override
	public PaymentPluginMethod getStatusUnknownPaymentMethod()
	{
		return PaymentPluginMethod.ADYEN_STATUS_UNKNOWN_PAYMENT_CODE;
	}

	@Override
	public PaymentPluginType getAndroidPluginType()
	{
		return PaymentPluginType.ADYEN;
	}

	/**
	 * Returns the transaction id without waiting for the result. There is no Swing form here, so
	 * the callback gets a DummyUiHandler. The last task argument is true for a non-VAT invoice, or
	 * for an initializing VAT invoice when TIPS_ON_ORIGINAL_INVOICES is enabled.
	 */
	@Override
	public InternalTransactionId handleAndroidTransactionAction(Invoice invoice, final Payment transitionalPayment, boolean isAlterPayment)
	{
		LOG.info("HandleAndroidTransactionAction invoked for invoice " + invoice.getNumber());

		InternalTransactionId internalTransactionId = InternalTransactionIdGenerator.getId();
		PaymentPluginTaskCallbackImpl callback = new PaymentPluginTaskCallbackImpl(this, transitionalPayment, new PaymentPluginTaskCallbackImpl.DummyUiHandler());
		PaymentTerminal terminal = DefaultPaymentTerminalProvider.getInstance().getTerminal();
		AdyenTerminalTransactionTask task = new AdyenTerminalTransactionTask(transitionalPayment, invoice, callback, terminal, internalTransactionId, true, null, !invoice.isVatInvoice() ||
				(GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.TIPS_ON_ORIGINAL_INVOICES) && invoice.isInitializingVatInvoice()));
		// A terminal that is the workstation device itself needs special ordering. A separate
		// terminal goes straight to the executor in the else branch below.
		if (terminal.isSameDeviceAsWorkstationItself())
		{
			String applicationVersion = Workstation.currentWorkstation().getApplicationVersion();
			// A null application version counts as not capable, so that client uses the delayed
			// path.
			boolean isClientCapableOfNewS1F2Flow = applicationVersion != null && new AndroidPosVersion(applicationVersion).isGreaterThan(new AndroidPosVersion("1.89"));

			if (terminal.isS1F2() && (Application.isDevelopmentMode() || isClientCapableOfNewS1F2Flow))
			{
				try
				{
					//pri electronic payment change ne tiskamo
					if (!isAlterPayment)
					{
						//invoice tiskamo v POS modu
						OrderPrintUtils.printDocumentInPOSMode(null, invoice, false, true, null);
						//dodamo zakasnitev printerja
						TimeUnit.SECONDS.sleep(1);
					}
				}
				catch(Exception e)
				{
					// A printing failure is only logged. The finally block still starts the task,
					// so the card payment goes ahead even when nothing was printed.
					LOG.error("Error while printing invoice", e);
				}
				finally
				{
					//zazenemo process
					AdyenTaskExecutor.getInstance().executeTask(task);
				}
			}
			else
			{
				// The task is parked under the same id that is returned to the client, so it can
				// be found again later by that id.
				AdyenDelayedTaskExecutor.getInstance().delayTask(internalTransactionId, task);
			}
		}
		else
		{
			AdyenTaskExecutor.getInstance().executeTask(task);
		}

		return internalTransactionId;
	}

	/**
	 * Left empty, so this plugin never blocks changes to a status-unknown payment.
	 */
	@Override
	public void validateStatusUnknownPaymentAlterationPossible(Payment statusUnknownPayment) throws UserException
	{
		//status unknown case ne rabim za Adyen-a
	}

	@Override
	public void performBeforeInvoiceIssued(JComponent parent, Money pluginPaymentAmount, Order order, List<OrderLine> orderLines, List<PaymentMethodSelectionForm.MethodAndAmount> selectedPayments, Session session, PaymentPluginCallback callback)
	{
		// Example: 0.19 is rejected and 0.20 passes. The check runs before the super call, so the
		// base class does nothing for a rejected amount.
		if (pluginPaymentAmount.getAmount().compareTo(MIN_PAYMENT_AMOUNT) < 0) //ce je plugin transitional payment amount manjsi od minimalnega potem ne dovolimo transakcije
			throw new UserException(I18n.i18n("AdyenPlugin.MinOrderAmountMessage", "Minimal card payment amount is 0.20 EUR"));

		// Date.getDay counts Sunday as 0, so 4 means Thursday, in the JVM's default time zone. The
		// condition covers 23:58:50 up to 23:59:59: 23:58:49 passes, 23:58:50 is rejected.
		Date currentDateTime = new Date();
		TimeOfDay currentTime = DateUtils.dateToTimeOfDay(currentDateTime);

		//v cetrtek med 23:58:50 in 23:59:59 izdajanje racunov ni dovoljeno
		if (currentDateTime.getDay() == 4 && currentTime.getHourOfDay() == 23 && (currentTime.getMinuteOfHour() == 59 || currentTime.getMinuteOfHour() == 58 && currentTime.getSecondOfMinute() >= 50))
			throw new UserException(I18n.i18n("AdyenPlugin.InvoiceIssueNotAllowedMessage", "Issuing invoices is not allowed on Thursday between 23:58:50 and 23:59:59"));

		super.performBeforeInvoiceIssued(parent, pluginPaymentAmount, order, orderLines, selectedPayments, session, callback);
	}

	@Override
	public void validateSettings()
	{
		// The returned terminal is thrown away. The call is made only so that getTerminal can fail
		// when no usable terminal is set up.
		DefaultPaymentTerminalProvider.getInstance().getTerminal();
	}

	@Override
	public void performAfterPaymentChanged(OpenOrdersForm parent, Invoice invoice, Session session)
	{
		// Same flow as after printing, with no payments to void.
		startTransactionInternal(parent, invoice, session, null);
	}

	@Override
	public boolean isVoidPossible(Date invoiceTimestamp)
	{
		return true;
	}

	private boolean isVoidPossible()
	{
		return isVoidPossible(new Date());
	}

	@Override
	public void showElectronicPaymentVoidConfirmation(JComponent owner)
	{
		// Any answer other than OK throws AbortActionException, which stops the void.
		if(isVoidPossible() && !voidOrderProcessInProgress)
		{
			MgOptionPaneAnswer answer = MgOptionPane.showConfirmDialog(owner,
					I18n.i18n("AdyenPlugin.VoidingPaymentMessage",
							"Payment will be canceled via POS terminal\n" +
							"The money will be returned to the payment card.\n" +
							"The POS terminal must be turned on for a successful procedure,\n" +
							"no pressing any keys or credit cards will need to be presented.\n" +
							"When the cancellation is complete, it will not be possible to get back the money without a payment card.\n" +
							"Press Confirm to complete the cancellation."),
					I18n.i18n("AdyenPlugin.VoidingPaymentTitle", "Card payment void"),
					MgOptionPane.OptionType.OK_CANCEL_OPTION,
					MgOptionPane.MessageType.INFORMATION_MESSAGE);

			if(answer != MgOptionPaneAnswer.OK)
				throw new AbortActionException();
		}
	}

	@Override
	public void performOnVoidDocumentBeforeSaved(Order orderToVoid, SalesOrder newOrder, Session session)
	{
		// The base class runs first. Then the new order's plugin payment moves to the transition
		// method, so the terminal void can settle it later.
		super.performOnVoidDocumentBeforeSaved(orderToVoid, newOrder, session);

		if(isVoidPossible())
		{
			Payment pluginPayment = findPluginPayment(newOrder.getPayments());
			changeToTransitionPaymentMethod(pluginPayment, session, false);
			// Pending as a sale's transition payment, so a void left open is checked at the next start.
			pluginPayment.setPending(true);

			// Only a void order without a tip gets a fresh void id. It also voids the tip order
			// linked to the original payment.
			if(!newOrder.hasTip())
			{
				String voidId = UUID.randomUUID().toString();
				pluginPayment.setElectronicPaymentId(voidId);
				//preverjamo, ce obstaja tudi tipovski racun originalnega racuna
				Payment voidedOrderPluginPayment = findPluginPayment(orderToVoid.getPayments());
				// Tip orders are found by the original plugin payment's electronic payment id.
				// Null means the original invoice had no tip invoice.
				SalesOrder tipOrder = SalesOrderDAO.getInstance(session).findTipOrder(voidedOrderPluginPayment.getElectronicPaymentId());

				if(tipOrder != null)
				{
					// The flag surrounds only the nested voidOrder call. It is cleared again once
					// the tip order's storno payments are relinked.
					voidOrderProcessInProgress = true;
					VoidOrderProcess voidOrderProcess = VoidOrderProcessFactory.createVoidOrderProcess(tipOrder, null, null);
					voidOrderProcess.voidOrder(newOrder.getAmendReason(), session, false, true);

					//placila storna tipovskega racuna povezemo z voidom preko electronicPaymentId in terminala
					for(Payment payment : tipOrder.getReplacedByOrder().getPayments())
					{
						payment.setElectronicPaymentId(voidId);
						payment.setPaymentTerminalId(voidedOrderPluginPayment.getPaymentTerminalId());
					}
					voidOrderProcessInProgress = false;
				}
			}
		}
	}

	@Override
	public void voidTransitionalElectronicPayment(JComponent parent, Invoice invoice, Set<AcceptedPayment> paymentsToVoid, Session session, VoidCallback callback)
	{
		if(!isVoidPossible())
			return;

		// Cleared before the terminal void starts, so later void confirmations are shown again.
		voidOrderProcessInProgress = false;
		startTransactionInternal(parent, invoice, session, paymentsToVoid);
	}

	@Override
	protected boolean isPluginEnabled()
	{
		return OrganizationUnitSettings.getInstance().isIntegratedWithAdyen();
	}

	@Override
	public void afterInvoicePrinted(JComponent parent, Invoice invoice, Session session)
	{
		startTransactionInternal(parent, invoice, session, null);
	}

	/**
	 * Shared by afterInvoicePrinted, performAfterPaymentChanged and
	 * voidTransitionalElectronicPayment. paymentsToVoid is null except for voids. The form exists
	 * before the task so the callback can update it. The task starts before the dialog is shown,
	 * and the cancel listener is attached once the dialog exists.
	 */
	private void startTransactionInternal(JComponent parent, Invoice invoice, Session session, Set<AcceptedPayment> paymentsToVoid)
	{
		Payment pluginTransitionPayment = findPluginTransitionPayment(invoice.getAcceptedPayments());

		try
		{
			PaymentTerminal paymentTerminal = getPaymentTerminal(session, paymentsToVoid);
			AdyenTransactionForm form = new AdyenTransactionForm(pluginTransitionPayment.getMoneyPaidInOrderCurrency());
			PaymentPluginTaskCallback callback = getCallback(session, pluginTransitionPayment, form, paymentsToVoid);
			AdyenTerminalTransactionTask task = new AdyenTerminalTransactionTask(pluginTransitionPayment, invoice, callback, paymentTerminal, InternalTransactionIdGenerator.getId(), false,
					getPluginPaymentToVoid(paymentsToVoid), !invoice.isVatInvoice() || (GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.TIPS_ON_ORIGINAL_INVOICES) && invoice.isInitializingVatInvoice()));
			AdyenTaskExecutor.getInstance().executeTask(task);

			MgDialog dialog = createTransactionDialog(parent, form, I18n.i18n("AdyenPlugin.Title", "Card transaction in process"));
			form.addActionListener(new AdyenTransactionActionListener(dialog, task, pluginTransitionPayment, session));

			dialog.setVisible(true);
		}
		catch(TerminalNotFoundException e)
		{
			// The payment is moved back to the default method so the invoice does not stay on the
			// transition method. The message then reaches the user as a UserException.
			LOG.warn(e.getMessage());
			changeToDefaultPaymentMethod(pluginTransitionPayment, session);
			throw new UserException(e, e.getMessage());
		}
	}

	@NotNull
	private PaymentPluginTaskCallback getCallback(Session session, Payment pluginTransitionPayment, AdyenTransactionForm form, Set<AcceptedPayment> paymentsToVoid)
	{
		return new PaymentPluginTaskCallbackImpl(this, pluginTransitionPayment, session, new MyUiHandler(form));
	}

	private PaymentTerminal getPaymentTerminal(Session session, Set<AcceptedPayment> paymentsToVoid) throws TerminalNotFoundException
	{
		// A sale uses the default terminal. A void looks up the terminal by the id stored on the
		// payment being voided, so the refund goes to the same device.
		if(paymentsToVoid == null || paymentsToVoid.isEmpty())
			return DefaultPaymentTerminalProvider.getInstance().getTerminal();

		//dobimo plugin placilo za void
		Payment pluginTransitionPaymentToVoid = findPluginPayment(paymentsToVoid);
		if(pluginTransitionPaymentToVoid == null)
			throw new RuntimeException("No plugin payment to void provided");

		return DefaultPaymentTerminalProvider.getInstance().getTerminal(pluginTransitionPaymentToVoid.getPaymentTerminalId(), session);
	}

	/**
	 * The plugin payment passed to the task as the one to void, or null for a plain sale.
	 */
	private Payment getPluginPaymentToVoid(Set<AcceptedPayment> paymentsToVoid)
	{
		if(paymentsToVoid == null || paymentsToVoid.isEmpty())
			return null;

		return findPluginPayment(paymentsToVoid);
	}

	@Override
	public boolean isNegativePaymentAllowed()
	{
		return false;
	}

	@Override
	public int getTransactionTimeoutSeconds()
	{
		return TRANSACTION_TIMEOUT;
	}

	@Override
	public Logger getLogger()
	{
		return LOG;
	}

	@Override
	public void onApplicationStartup()
	{
		// Order of startup: the queue initializer first, then the environment provider's static
		// settings, then the reachability checks.
		QueueInitializerService.getInstance().start();

		AdyenEnvironmentProvider.getInstance(); //trigger loading static settings
		initTerminalsReachabilityCheck();
	}

	private void initTerminalsReachabilityCheck()
	{
		// Uses its own session and closes it in the finally block, whatever happens inside.
		Session session = HibernateUtils.createSession();
		try
		{
			for(PaymentTerminal terminal : DefaultPaymentTerminalProvider
					.getInstance().getAllManageableTerminals(Workstation.currentWorkstation(session), session))
			{
				if(terminal.isReachabilityCheckScheduled())
				{
					try
					{
						// Each scheduled terminal's IP is resolved on its own. An unknown host is
						// logged and skipped, and the remaining terminals are still scheduled.
						ReachabilityCheckService.getInstance().scheduleCheck(InetAddress.getByName(terminal.getIp()));
					}
					catch(UnknownHostException e)
					{
						LOG.error("Exception while scheduling terminal reachability check for IP " + terminal.getIp(), e);
					}
				}
			}
		}
		finally
		{
			session.close();
		}
	}

	@Override
	public void processPaymentForCardEvent(final Card card, final CardEvent event, Session session, final CardsForm cardsForm)
	{
		// The event is saved under the transition method in its own transaction before the
		// terminal task starts.
		new TransactionSafeOperation<Void>()
		{
			@Override
			protected Void performOperation(Session session)
			{
				event.setPaymentMethod(getTransitionPaymentMethod(session));
				event.save(session);
				return null;
			}
		}.execute(session);

		AdyenTransactionForm form = new AdyenTransactionForm(event.getMonetaryChange());
		AdyenTerminalCardEventTask task = new AdyenTerminalCardEventTask(card, event, new PaymentPluginCardEventTaskCallback(this, session, new MyUiHandler(form), event, card),
				DefaultPaymentTerminalProvider.getInstance().getTerminal());
		// Runs on a new plain thread, not through AdyenTaskExecutor. Its cancel handler below does
		// nothing, so the dialog cannot stop it.
		new Thread(task).start();

		MgDialog dialog = createTransactionDialog(cardsForm, form, I18n.i18n("AdyenPlugin.Title", "Card transaction in process"));
		form.addActionListener(new TransactionFormActionListener(dialog, null, session)
		{
			@Override
			protected void onCancel(Payment transitionPayment, Session session)
			{
				//preklic ni podprt
			}
		});

		dialog.setVisible(true);
	}

	@Override
	public CardReaderListener getPaymentMethodSelectionFormCardReaderListener()
	{
		// No card reader listener for the payment method selection form.
		return null;
	}

	@Override
	public int getAutoCloseDelayMilliseconds()
	{
		// 3000 ms, or 3 seconds.
		return 3000;
	}

	/**
	 * Cancels through AdyenTaskExecutor the same task instance that startTransactionInternal
	 * started.
	 */
	private class AdyenTransactionActionListener extends TransactionFormActionListener
	{
		private final AdyenTerminalTransactionTask task;

		public AdyenTransactionActionListener(MgDialog dialog, AdyenTerminalTransactionTask task, Payment pluginTransitionPayment, Session session)
		{
			super(dialog, pluginTransitionPayment, session);
			this.task = task;
		}

		@Override
		protected void onCancel(Payment transitionPayment, Session session)
		{
			AdyenTaskExecutor.getInstance().cancelTask(task);
		}
	}

	/**
	 * Passes callback events to the transaction form.
	 */
	private class MyUiHandler implements PaymentPluginTaskCallbackImpl.UiHandler
	{
		private AdyenTransactionForm form;

		public MyUiHandler(AdyenTransactionForm form)
		{
			this.form = form;
		}

		@Override
		public void onFailure(String message)
		{
			form.onFailure(message);
		}

		@Override
		public void onSuccess(String message, int closeDelayMilliseconds)
		{
			form.showFinalMessage(message, AbstractTransactionForm.CLOSE_BUTTON_ICON.OK);

			try
			{
				// Blocks the calling thread for the delay before closing. If the thread is
				// interrupted, a RuntimeException is thrown and form.close is not reached.
				Thread.sleep(closeDelayMilliseconds); //z delay-om pred zapiranjem forme
			}
			catch(InterruptedException e)
			{
				throw new RuntimeException(e);
			}

			form.close();
		}

		@Override
		public void onPendingMessage(String message)
		{
			form.updateStatusLabel(message);
		}

		@Override
		public void onTransactionStarted(PaymentTransactionData transactionData)
		{
			form.onTransactionStarted(transactionData);
		}

		@Override
		public void onTransactionVoidStarted(PaymentTransactionData transactionData)
		{
			// A void start uses the same form method as a sale start.
			form.onTransactionStarted(transactionData);
		}

		@Override
		public void onTransactionVoided(String message)
		{
			// Closes at once without a final message, unlike onSuccess.
			form.close();
		}

		@Override
		public void onCanceled(String message)
		{
			// Shows the message with no OK icon and leaves the form open.
			form.showFinalMessage(message, AbstractTransactionForm.CLOSE_BUTTON_ICON.NONE);
		}

		@Override
		public void resetTimer()
		{
			form.resetTimer();
		}
	}
}
