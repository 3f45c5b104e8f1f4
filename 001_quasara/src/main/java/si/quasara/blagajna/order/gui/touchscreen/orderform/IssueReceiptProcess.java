/*
 * Runs the whole receipt-issuing sequence for one sales order. execute first shows the payment
 * plugin's confirmation and runs the pre-issue checks, then hands a callback to the payment
 * plugin. On success, that callback issues or reuses the invoice, adds payments, closes and saves
 * the order, and runs the fiscalisation, voucher and meal registration hooks inside one Hibernate
 * transaction. After the commit it notifies the plugins, prints the documents and a ticket, and
 * calls performOnFinish even if printing fails. Subclasses change single steps through the
 * protected hooks, and getInvoice, isInvoiceIssued and wasOrderClosed read the state left by the
 * callback.
 */
package si.quasara.blagajna.order.gui.touchscreen.orderform;

import java.util.Collections;
import java.util.List;

import javax.swing.JComponent;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.Transaction;

import si.quasara.blagajna.AdvantikModule;
import si.quasara.blagajna.card.plugin.CardPlugin;
import si.quasara.blagajna.card.plugin.CardPluginFactory;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.cashregister.externalinvoicing.ExternalInvoicingPluginFactory;
import si.quasara.blagajna.common.cashregister.paymentplugin.DummyPaymentPlugin;
import si.quasara.blagajna.common.cashregister.paymentplugin.PaymentPlugin;
import si.quasara.blagajna.common.cashregister.paymentplugin.PaymentPluginCallback;
import si.quasara.blagajna.common.cashregister.paymentplugin.TransitionalPaymentPlugin;
import si.quasara.blagajna.common.cashregister.vouchers.VoucherPluginFactory;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.mainwindow.ApplicationBlockedDialog;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.device.posdisplay.PosDisplay;
import si.quasara.blagajna.device.scale.WeightScale;
import si.quasara.blagajna.device.vending.favero.FaveroHandler;
import si.quasara.blagajna.inventory.util.InventoryUtils;
import si.quasara.blagajna.order.TicketPrinter;
import si.quasara.blagajna.order.WorkstationValidator;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.order.data.OrderStatus;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.order.gui.touchscreen.PaymentMethodSelectionForm;
import si.quasara.blagajna.sale.gui.SalesIntervalGuiUtils;
import si.quasara.blagajna.till.TillUtils;
import si.quasara.blagajna.user.EmploymentValidator;
import si.quasara.blagajna.user.data.User;
import si.quasara.blagajna.vatchanger.VatChangeManager;
import si.quasara.common.AbortActionException;
import si.quasara.common.UserException;
import si.quasara.common.util.DateUtils;
import si.quasara.fiscalisation.FiscalisationManagerFactory;

/**
 * Process of issuing the receipt.
 */
public abstract class IssueReceiptProcess extends AbstractIssueReceiptProcess {

	private static final Logger LOG = Logger.getLogger(IssueReceiptProcess.class);

	private Session session;
	private SalesOrder order;
	private PaymentPlugin paymentPlugin;
	/**
	 * Amount passed to each payment plugin call; it is Money.ZERO when the three-argument
	 * constructor is used.
	 */
	private Money paymentPluginAmount;
	private List<PaymentMethodSelectionForm.MethodAndAmount> selectedPayments;
	private JComponent parent;

	/**
	 * Set only by closeOrderIfNeeded during a successful callback; it is not reset when the
	 * transaction is rolled back.
	 */
	private boolean orderWasClosed;
	/**
	 * Null until issueInvoice runs inside the success callback; isVatInvoiceWithPossibleTip,
	 * performOnFinish and the fiscalisation calls dereference it, so they must run only after
	 * issueInvoice.
	 */
	private Invoice invoice;

	public IssueReceiptProcess(
		JComponent parent,
		Session session,
		SalesOrder order
	) {
		// Without a payment plugin the process uses a DummyPaymentPlugin, a zero amount and an
		// empty list of selected payments.
		this(parent, session, order, new DummyPaymentPlugin(), Money.ZERO, Collections.emptyList());
	}

	public IssueReceiptProcess(
		JComponent parent,
		Session session,
		SalesOrder order,
		PaymentPlugin paymentPlugin,
		Money paymentPluginAmount,
		List<PaymentMethodSelectionForm.MethodAndAmount> selectedPayments
	) {
		this.parent = parent;
		this.session = session;
		this.order = order;
		this.paymentPlugin = paymentPlugin;
		this.paymentPluginAmount = paymentPluginAmount;
		this.selectedPayments = selectedPayments;
	}

	/**
	 * Empty hook, run inside the transaction before the invoice is issued, so that subclasses can
	 * modify the order first.
	 */
	protected void updateOrder() {
	}

	/**
	 * If needed call fiscalization manager
	 */
	protected void performAfterOrderSaved() {
		// VAT invoices that may still get a tip skip fiscalisation here; performAfterCommit and
		// printing receive the same flag after the commit.
		if (isVatInvoiceWithPossibleTip()) {
			return;
		}
		if (GlobalSettings.getInstance().isFiscalisationNeeded()) {
			FiscalisationManagerFactory.getInstance().performAfterOrderSaved(session, invoice);
		}
	}

	public void execute() {
		// The confirmation and initial checks run before the payment plugin is called and before
		// any transaction exists, so a failing check stops the process with nothing issued.
		paymentPlugin.showIssueConfirmation(parent);
		performInitialChecks();
		// The payment plugin decides whether onSuccess or onError runs; invoices are issued and
		// saved only in onSuccess.
		paymentPlugin.performBeforeInvoiceIssued(parent, paymentPluginAmount, getOrder(), getOrderLines(), selectedPayments, session, new PaymentPluginCallback() {
			@Override
			public void onSuccess() {
				// Everything up to tx.commit shares this transaction. An AbortActionException
				// rolls it back and ends quietly, and any other RuntimeException rolls it back and
				// is rethrown.
				Transaction tx = session.beginTransaction();
				try {
					// The handler is fetched first because its two calls bracket the saving:
					// discounts are updated after the invoice and payments exist, and the
					// registration is saved after the order is saved.
					var mealRegistrationHandler = MealRegistrationHandlerFactory.getHandler(getOrder(), session);
					InventoryUtils.disableInventoryTriggers(session);
					updateOrder();
					FaveroHandler.handlePoolProducts(getOrder());
					handleSpecialPaymentMethods(getOrder());
					// Sets the invoice field that every later step in this block and after the
					// commit relies on.
					issueInvoice();
					addPayments();
					paymentPlugin.performAfterInvoiceIssued(invoice, session, paymentPluginAmount);
					mealRegistrationHandler.updateDiscountAndGetMealRegistration(getOrderLines());
					showOrderTotalOnPosDisplay();
					// Saves the order, and the invoice too when fiscalisation is on, before
					// performAfterOrderSaved passes that invoice to the fiscalisation manager.
					finishAndSaveOrder();
					VoucherPluginFactory.getPlugin().onSalesOrderSaved(order);
					performAfterOrderSaved();
					mealRegistrationHandler.saveMealRegistration();
				} catch (AbortActionException ex) {
					tx.rollback();
					return;
				} catch (RuntimeException ex) {
					tx.rollback();
					throw ex;
				}
				tx.commit();
				// Computed once after the commit and passed to both performAfterCommit and
				// printing, so both act on the same decision.
				boolean vatInvoiceWithPossibleTip = isVatInvoiceWithPossibleTip();
				// The newly created flag set by issueInvoice lasts only until the commit.
				invoice.setNewlyCreated(false);
				performAfterCommit(invoice, session, parent, vatInvoiceWithPossibleTip);
				paymentPlugin.performAfterInvoiceSaved(parent, invoice, session);
				CardPlugin cardPlugin = CardPluginFactory.getCardPlugin();
				cardPlugin.performAfterInvoiceSaved(invoice, session);
				ExternalInvoicingPluginFactory.getPlugin().handleDocumentMirroring(invoice, session, false);
				// performOnFinish runs even when printing or ticket printing throws.
				try {
					printAllNecessaryDocuments(invoice, parent, vatInvoiceWithPossibleTip);
					new TicketPrinter(invoice, session).doPrint();
				} finally {
					performOnFinish();
				}
			}

			@Override
			public void onError() {
				// A payment failure surfaces as an AbortActionException from the plugin call; no
				// transaction has been opened on this path.
				throw new AbortActionException();
			}
		});
	}

	/**
	 * Checks whether the issued invoice is a VAT invoice paid through a transitional payment plugin
	 * with tip support (see {@link TransitionalPaymentPlugin}) while the tips on original invoices module is enabled.
	 *
	 * @return true if the invoice may still receive a tip
	 */
	private boolean isVatInvoiceWithPossibleTip() {
		// Invoices that are not VAT invoices never wait for a tip, whatever the payment plugin.
		if (!invoice.isVatInvoice()) {
			return false;
		}
		return paymentPlugin instanceof TransitionalPaymentPlugin transitionalPaymentPlugin
				&& transitionalPaymentPlugin.supportTips()
				&& GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.TIPS_ON_ORIGINAL_INVOICES);
	}

	protected boolean isInvoiceIssued() {
		return invoice != null;
	}

	protected List<OrderLine> getOrderLines() {
		return getOrder().getOrderLines();
	}

	protected void performOnFinish() {
		paymentPlugin.afterInvoicePrinted(parent, invoice, session);
	}

	protected void handleSpecialPaymentMethods(SalesOrder order) {
		// do nothing in this implementation
	}

	protected void validateSpecialPaymentMethods() {
		// do nothing
	}

	void showOrderTotalOnPosDisplay() {
		// With the weight scale enabled and a POS display type set on the workstation, the scale
		// shows the gross total with both discounts. Otherwise the POS display shows the order.
		if (WeightScale.isEnabled() && Workstation.currentWorkstation().getPosDisplayType() != null) {
			WeightScale.getInstance().showFinalAmountOnPosDisplay(order.getGrossTotalWithBothDiscounts());
		} else {
			PosDisplay.getInstance().showTotal(order);
		}
	}

	private void finishAndSaveOrder() {
		order.prepare(session);
		closeOrderIfNeeded();
		// The order is marked processed even when it stays open because it was not OPEN or
		// canBeClosed refused.
		order.setProcessed(true);
		order.save(session);
		if (GlobalSettings.getInstance().isFiscalisationNeeded()) {
			invoice.save(session, true);
		}
	}

	/**
	 * Shows the VAT change dialog if necessary and issues the invoice, unless the order already has a valid one.
	 */
	protected void issueInvoice() {
		// Runs before the check for a valid invoice, so the dialog can appear even when an
		// existing invoice is reused.
		VatChangeManager.getInstance().showDialogIfNecessary(parent);

		// An existing valid invoice is reused as is. The sales agent change, the card plugin's
		// finishOrder and the newly-created flag apply only to a freshly issued invoice.
		Invoice validInvoice = order.getValidInvoice();
		if (validInvoice == null) {
			order.changeSalesAgentToCurrentUser();
			CardPluginFactory.getCardPlugin().finishOrder(session, order);
			invoice = order.issueInvoiceAndDispatch();
			invoice.setNewlyCreated(true);
		} else {
			invoice = validInvoice;
		}
	}

	@Deprecated
	void setInvoice(Invoice invoice) {
		this.invoice = invoice;
	}

	/**
	 * Closes the order if it is open and can be closed.
	 */
	private void closeOrderIfNeeded() {
		// Orders in any status other than OPEN are left as they are, and orderWasClosed keeps its
		// value.
		if (order.getStatus() == OrderStatus.OPEN && order.canBeClosed()) {
			order.close();
			orderWasClosed = true;
		}
	}

	/**
	 * Perform various checks before issuing the order.
	 * If any violation is detected, exception is thrown with the cause description.
	 */
	protected void performInitialChecks() {
		// The checks run in this order and the first one that throws stops the process before
		// performBeforeInvoiceIssued.
		ApplicationBlockedDialog.showFullyBlocked(parent);
		WorkstationValidator.getInstance().validateIfCanIssueReceipt();
		SalesIntervalGuiUtils.checkIfSaleInProgress(parent);
		checkSystemTime();
		checkTillAcquired();

		GlobalSettings globalSettings = GlobalSettings.getInstance();
		if (globalSettings.isFiscalisationNeeded()) {
			FiscalisationManagerFactory.getInstance().performInitialChecks();
		}

		EmploymentValidator.getInstance().validateAndHandleException(User.currentUser(), session, parent);
		validateSpecialPaymentMethods();
	}

	private void checkSystemTime() {
		// A clock reporting a year before 2018 counts as wrong; for example, a clock reset to 2000
		// blocks issuing with a user message.
		if (DateUtils.getCurrentYear() < 2018) {
			throw new UserException(I18n.i18n(
					"IssueReceiptProcess.SystemTimeCorrupted",
					"System time is probably corrupted. Please check date/clock settings on your computer."));
		}
	}

	protected void checkTillAcquired() {
		TillUtils.checkIfTillWasAcquired(parent);
	}

	protected void addPayments() {
		// Runs after issueInvoice and before the payment plugin's performAfterInvoiceIssued in the
		// transaction.
		getOrder().addDefaultPaymentIfMissing();
	}

	/**
	 * Does nothing here.
	 */
	protected void showPaymentMethodSelectionForm() {
	}

	/**
	 * Returns the Hibernate session.
	 *
	 * @return Hibernate session
	 */
	public Session getSession() {
		return session;
	}

	/**
	 * The order.
	 *
	 * @return the order
	 */
	public SalesOrder getOrder() {
		return order;
	}

	/**
	 * The invoice.
	 *
	 * @return the invoice
	 */
	public Invoice getInvoice() {
		return invoice;
	}

	/**
	 * True only if closeOrderIfNeeded closed the order during this process.
	 */
	public boolean wasOrderClosed() {
		return orderWasClosed;
	}
}
