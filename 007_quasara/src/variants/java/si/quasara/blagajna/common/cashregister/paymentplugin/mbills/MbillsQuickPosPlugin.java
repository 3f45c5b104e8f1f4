/*
 * Takes instant mBills payments at the register: the cashier scans or types the code from the
 * buyer's phone, and the plugin sends a sale request with an uploaded document to the mBills web
 * service. Only a PAID status counts as success, and it keeps the returned transaction id. That id
 * is instance state: a successful sale sets it, and performAfterInvoiceIssued and
 * performAfterInvoiceSaved read it later, so those calls must come after a PAID sale on the same
 * plugin object. The inner Executor turns failures into UserException messages for the cashier.
 */
package si.quasara.blagajna.common.cashregister.paymentplugin.mbills;

import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.swing.JComponent;
import javax.ws.rs.NotFoundException;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.jboss.resteasy.plugins.providers.multipart.MultipartFormDataOutput;
import org.jetbrains.annotations.NotNull;

import si.quasara.blagajna.common.cashregister.paymentplugin.DummyPaymentPluginCallback;
import si.quasara.blagajna.common.cashregister.paymentplugin.PaymentPlugin;
import si.quasara.blagajna.common.cashregister.paymentplugin.PaymentPluginCallback;
import si.quasara.blagajna.common.cashregister.paymentplugin.VoidCallback;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.device.cardreader.CardReaderListener;
import si.quasara.blagajna.order.PaymentPluginMethod;
import si.quasara.blagajna.order.data.AcceptedPayment;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.order.data.Payment;
import si.quasara.blagajna.order.gui.touchscreen.PaymentMethodSelectionForm;
import si.quasara.blagajna.order.gui.touchscreen.openordersform.OpenOrdersForm;
import si.quasara.common.UserException;
import si.quasara.common.gui.NotNullValidator;
import si.quasara.common.gui.TextInputDialog;
import si.quasara.mbills.data.SalePosQuickResponse;
import si.quasara.mbills.data.SalePosQuickTransaction;
import si.quasara.mbills.data.TransactionStatus;

public class MbillsQuickPosPlugin extends PaymentPlugin {
	private static final Logger LOG = Logger.getLogger(MbillsQuickPosPlugin.class);
	/**
	 * Static and shared by all instances, so the payment method setup in initializeDatabase runs
	 * at most once.
	 */
	private static boolean initializeDatabaseCalled = false;

	private final MbillsPluginHelper helper = new MbillsPluginHelper();
	/**
	 * Set only when a sale returns PAID; it is null before the first successful sale on this
	 * instance.
	 */
	private String transactionId;

	@Override
	public void initializeDatabase() {
		// The class lock makes the flag check and the setup one atomic step, so concurrent callers
		// cannot run createPaymentMethodIfNeeded twice.
		synchronized (MbillsQuickPosPlugin.class) {
			if (initializeDatabaseCalled) {
				return;
			}
			createPaymentMethodIfNeeded();
			initializeDatabaseCalled = true;
		}
	}

	@Override
	protected boolean isPluginEnabled() {
		return OrganizationUnitSettings.getInstance().isMbillsQuickPaymentsInUse();
	}

	@Override
	public void afterInvoicePrinted(JComponent parent, Invoice invoice, Session session) {
	}

	@Override
	public boolean isNegativePaymentAllowed() {
		return false;
	}

	@Override
	public int getTransactionTimeoutSeconds() {
		return 0;
	}

	@Override
	public Logger getLogger() {
		return LOG;
	}

	@Override
	public PaymentPluginMethod getPaymentPluginMethod() {
		return PaymentPluginMethod.MBILLS_QUICKPOS_EXTERNAL_PAYMENT_METHOD_CODE;
	}

	@Override
	public String getName() {
		return "mBillsQuickPos";
	}

	@Override
	public boolean isVoidPossible(Date invoiceTimestamp) {
		return false;
	}

	@Override
	public void showElectronicPaymentMethodChangeConfirmation(JComponent parent) {
	}

	@Override
	public void voidElectronicPayment(JComponent parent, Invoice invoice, Set<AcceptedPayment> paymentsToVoid, Session session,
		VoidCallback callback) {
		// Looks for the plugin payment among all accepted payments of the invoice, not only in
		// paymentsToVoid.
		Payment pluginPayment = findPluginPayment(invoice.getAcceptedPayments());
		helper.voidElectronicPayment(parent, invoice, pluginPayment, session, callback);
	}

	@Override
	public void performAfterInvoiceSaved(JComponent parent, Invoice invoice, Session session) {
		// Passes the transaction id kept from the last PAID sale, together with the saved invoice,
		// to helper.sendFursDataToSevice.
		helper.sendFursDataToSevice(transactionId, invoice);
	}

	@Override
	public void performAfterPaymentChanged(OpenOrdersForm parent, Invoice invoice, Session session) {
	}

	/**
	 * Blagajnik prebere kodo z zaslona kupčevega telefona, nato se izvede takojšnje plačilo z mBills.
	 */
	@Override
	public void performBeforeInvoiceIssued(final JComponent parent, final Money pluginPaymentAmount, final Order order,
		final List<OrderLine> orderLines, final List<PaymentMethodSelectionForm.MethodAndAmount> selectedPayments, final Session session,
		final PaymentPluginCallback callback) {
		// Validation comes first, before the code dialog is shown to the cashier.
		validateUserTaxNumber();
		helper.validateCredentialsSet();
		helper.checkPaymentAmount(pluginPaymentAmount);
		final String tokenId = getTokenId(parent);
		// If the dialog returns null, the payment is reported as an error and no sale request is
		// made.
		if (tokenId != null) {
			new Executor() {
				@Override
				protected void perform() {
					MultipartFormDataOutput document = helper.makeUploadDocument(order, orderLines, pluginPaymentAmount, selectedPayments);
					String orderId = handleOrderId(order);
					SalePosQuickResponse salePosQuickResponse = makeSale(pluginPaymentAmount, document, tokenId, orderId);
					// Any status other than PAID calls onError first and then throws a
					// UserException that describes the status.
					if (salePosQuickResponse.getStatus() == TransactionStatus.PAID.getCode()) {
						transactionId = salePosQuickResponse.getTransactionId();
						callback.onSuccess();
					} else {
						callback.onError();
						handleUnsuccessfulResponse(salePosQuickResponse);
					}
				}
			}.execute(callback);
		} else {
			callback.onError();
		}
	}

	/**
	 * Maps a status other than PAID to a message for the cashier: not enough funds, an amount
	 * below 0.10 EUR, or a generic error followed by the service's status description. It always
	 * throws, and Executor rethrows the UserException unchanged.
	 */
	private void handleUnsuccessfulResponse(SalePosQuickResponse salePosQuickResponse) {
		if (salePosQuickResponse.getStatus() == TransactionStatus.INSUFFICIENT_FUNDS.getCode()) {
			throw new UserException("V mobilni denarnici stranke ni dovolj sredstev za plačilo računa.");
		} else if (salePosQuickResponse.getStatus() == TransactionStatus.AMOUNT_TO_LOW.getCode()) {
			throw new UserException("Plačilo zneskov nižjih od 0,10 EUR z mBills ni podprto.");
		} else {
			throw new UserException("Prišlo je do napake pri procesiranju plačila.\n" + salePosQuickResponse.getStatusDescription());
		}
	}

	@NotNull
	private String handleOrderId(Order order) {
		// Reuses the persisted order id when the order has one.
		if (order.getId() != null) {
			return String.valueOf(order.getId());
		}
		// Naročilo še nima ID-ja, zato generiramo naključnega in ga zabeležimo v TERMS_AND_CONDITIONS.
		String orderId = UUID.randomUUID().toString();
		// Also clears the amend reason while it records the generated id.
		order.setAmendReason("");
		order.setTermsAndConditions("mBills QuickPos orderId: " + orderId);
		return orderId;
	}

	@Override
	public void performBeforePaymentChanged(OpenOrdersForm parent, final Invoice invoice, final Money pluginPaymentAmount,
		List<PaymentMethodSelectionForm.MethodAndAmount> selectedPayments, Session session, final PaymentsUpdateHandler paymentsUpdateHandler) {
		// Unlike performBeforeInvoiceIssued, this path checks no tax number, and a null code just
		// returns without any callback.
		helper.validateCredentialsSet();
		helper.checkPaymentAmount(pluginPaymentAmount);
		final String tokenId = getTokenId(parent);
		if (tokenId != null) {
			new Executor() {
				@Override
				protected void perform() {
					MultipartFormDataOutput document = helper.makeUploadDocument(invoice);
					String orderId = handleOrderId(invoice.getOrder());
					SalePosQuickResponse salePosQuickResponse = makeSale(pluginPaymentAmount, document, tokenId, String.valueOf(orderId));
					if (salePosQuickResponse.getStatus() == TransactionStatus.PAID.getCode()) {
						transactionId = salePosQuickResponse.getTransactionId();
						// The invoice already exists here, so the id and the info text go on it
						// directly and the handler is told to refresh, without waiting for
						// performAfterInvoiceIssued.
						invoice.setElectronicPaymentId(transactionId);
						invoice.setElectronicPaymentInfo(new PaymentInfoText(transactionId).createPaymentInfoText());
						paymentsUpdateHandler.updateData();
					} else {
						handleUnsuccessfulResponse(salePosQuickResponse);
					}
				}
			}.execute(new DummyPaymentPluginCallback());
		}
	}

	private String getTokenId(JComponent parent) {
		// The input field starts empty, and the result may be null, which both callers take to
		// mean that no code was given.
		return TextInputDialog.showTextInputDialog(parent, "mBills QuickPos",
			"S čitalcem poskenirajte črtno kodo z zaslona strankinega mobilnega telefona\n(ali pa jo ročno vpišite v polje, če skener kode ne prebere).",
			"", new NotNullValidator());
	}

	@Override
	public void performAfterInvoiceIssued(Invoice invoice, Session session, Money paymentPluginAmount) {
		// Relies on transactionId set by the PAID branch of performBeforeInvoiceIssued on this
		// same instance.
		invoice.setElectronicPaymentId(transactionId);
		invoice.setElectronicPaymentInfo(new PaymentInfoText(transactionId).createPaymentInfoText());
	}

	@NotNull
	public SalePosQuickTransaction createQuickSaleTransaction(Money grossTotal, String userTokenId, String orderId) {
		SalePosQuickTransaction saleTransaction = new SalePosQuickTransaction();
		// The input is uppercased first, so a lower-case "mb" prefix is stripped too; only a
		// prefix at the start is removed.
		saleTransaction.setUserTokenId(userTokenId.toUpperCase().replaceFirst("^MB", "")); // MBOQJ261037 -> OQJ261037
		// Amount and currency code come from the Money value; capture is always true and the
		// channel id is empty, as in SaleTransactionFactory.
		saleTransaction.setAmount(grossTotal.getAmount());
		saleTransaction.setOrderId(orderId);
		saleTransaction.setCapture(true);
		saleTransaction.setChannelId("");
		saleTransaction.setCurrency(grossTotal.getCurrency().getCode());
		saleTransaction.setPurpose(helper.getPurpose());
		return saleTransaction;
	}

	public SalePosQuickResponse makeSale(Money grossTotal, MultipartFormDataOutput document, String userTokenId, String orderId) {
		SalePosQuickTransaction request = createQuickSaleTransaction(grossTotal, userTokenId, orderId);
		// The document is attached to the request before it is sent; Executor turns a
		// NotFoundException raised during perform into an invalid-code message.
		helper.handleDocument(request, document);
		return MbillsServiceProvider.getWebService().makeSalePosQuick(request);
	}

	@Override
	public CardReaderListener getPaymentMethodSelectionFormCardReaderListener() {
		return null;
	}

	/**
	 * Runs perform and turns failures into UserException. A NotFoundException gives a message
	 * asking the buyer to refresh the code, and any other exception gives a generic processing
	 * error; both call callback.onError and log first. A UserException passes through unchanged,
	 * with no further onError call.
	 */
	private abstract class Executor {
		public void execute(PaymentPluginCallback callback) {
			try {
				perform();
			} catch (NotFoundException e) {
				callback.onError();
				LOG.error(e);
				throw new UserException(
					"Vnesli ste neveljavno kodo. Stranka naj osveži črtno kodo v mobilni aplikaciji\nmBills in jo znova predloži/pokaže. Nato ponovite postopek.");
			} catch (UserException e) {
				// Rethrown as it is; on the invoice path handleUnsuccessfulResponse is called
				// right after onError, so calling it again here would report the error twice.
				throw e;
			} catch (Exception e) {
				callback.onError();
				LOG.error(e);
				throw new UserException("Prišlo je do napake pri procesiranju plačila.");
			}
		}

		protected abstract void perform();
	}
}
