/*
 * Issues an invoice for an order from the Android client and returns it through InvoiceAction's
 * response. execute parses the request payload into requestAttributes, checks sale constraints and
 * clock-in, then starts a transaction and lets ServerIntegration.createReceipt issue the receipt.
 * The payment decorator from getPaymentOrderDecorator replaces the order's payments with those in
 * the request; a payment handled by a transitional plugin is remembered in
 * pluginTransitionalPayment. Once the response is built, performAfterInvoiceDataPrepared settles
 * that payment. Because of this shared state, requestAttributes must be parsed before the
 * decorator runs, and the decorator must run before the payment is resolved.
 */
package si.quasara.android.actions;

import com.csvreader.CsvWriter;

import java.io.IOException;
import java.io.StringReader;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.jetbrains.annotations.NotNull;

import si.quasara.android.MyPayment;
import si.quasara.android.PaymentsHelper;
import si.quasara.blagajna.common.cashregister.paymentplugin.PaymentPlugin;
import si.quasara.blagajna.common.cashregister.paymentplugin.PaymentPluginsHelper;
import si.quasara.blagajna.common.cashregister.paymentplugin.TransitionalPaymentPlugin;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.Payment;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.sale.data.PaymentMethod;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.Pair;
import si.quasara.common.UserException;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.integration.AddDefaultPaymentOrderDecorator;
import si.quasara.integration.AddPaymentSalesOrderDecorator;
import si.quasara.integration.ErrorHandler;
import si.quasara.integration.ServerIntegration;

public class IssueInvoiceAction extends InvoiceAction {

	private static final Logger LOG = Logger.getLogger(IssueInvoiceAction.class);

	private String payload;
	private long orderId;
	private User user;
	private Map<String, String> requestAttributes;
	/**
	 * Set by the decorator's addPayment while the invoice is being issued; stays null when no
	 * transitional plugin payment was made.
	 */
	private Payment pluginTransitionalPayment;

	public IssueInvoiceAction(CsvWriter csv, String payload, Map<String, String> attributes, long orderId, User user) {
		super(csv, attributes);
		this.payload = payload;
		this.orderId = orderId;
		this.user = user;
	}

	@Override
	public void execute() throws IOException {
		StringReader stringReader = new StringReader(payload);
		// Must come before createInvoice, because the decorator reads the payments from
		// requestAttributes.
		requestAttributes = parseAttributes(getRootElement(stringReader));
		if (!SaleConstraintsHelper.canIssueInvoice(requestAttributes, attributes)) {
			return;
		}
		Session session = HibernateUtils.createSession();
		try {
			if (!checkUserClockedIn(session, user, attributes)) {
				return;
			}
			session.beginTransaction();
			try {
				Invoice invoice = createInvoice(session);
				convertToResponse(invoice);
				performAfterInvoiceDataPrepared(invoice);
			}
			catch (UserException e) {
				// The subclass hook runs first; then put overwrites any "error" that the error
				// handler stored earlier with the exception's message.
				onIssueFailed(e, orderId, session);
				attributes.put("error", e.getLocalizedMessage());
			}
		}
		finally {
			session.close();
		}
	}

	/**
	 * A failure here only adds a "warning": the invoice has already been issued and its data
	 * already written to the response.
	 */
	protected void performAfterInvoiceDataPrepared(Invoice invoice) {
		if (pluginTransitionalPayment != null) {
			LOG.info("Resolving payment plugin transitional payment for invoice " + invoice.getNumber());
			try {
				TransitionalPaymentPlugin paymentPlugin = (TransitionalPaymentPlugin) PaymentPluginsHelper.getPluginByCode(pluginTransitionalPayment.getPaymentMethod().getCode());
				new PaymentPluginTransactionHandler(paymentPlugin).handle(pluginTransitionalPayment, invoice, attributes, false);
			}
			catch (UserException e) {
				LOG.error("Error while resolving payment plugin transitional payment for invoice " + invoice.getNumber(), e);
				attributes.put("warning", e.getLocalizedMessage());
			}
		}
	}

	protected void onIssueFailed(UserException e, long orderId, Session session) {
	}

	/**
	 * Reads the "payments" request attribute; protected so that subclasses can take payments from
	 * another source.
	 */
	protected Set<MyPayment> getPayments(Map<String, String> requestAttributes) {
		return PaymentsHelper.parsePayments(requestAttributes.get("payments"));
	}

	private Invoice createInvoice(Session session) {
		// Issues the receipt with three pieces: an error handler that stores messages under
		// "error", the payment decorator, and the post-issue executor, which subclasses may
		// replace.
		return ServerIntegration.createReceipt(session, orderId, user, new ErrorHandler() {
			@Override
			public void handleError(String message, Throwable cause) {
				attributes.put("error", message);
			}
		}, getPaymentOrderDecorator(session), getAfterInvoiceIssuedExecutor());
	}

	@NotNull
	protected ServerIntegration.AfterInvoiceIssuedExecutor getAfterInvoiceIssuedExecutor() {
		return ServerIntegration.DEFAULT_AFTER_INVOICE_ISSUED_EXECUTOR;
	}

	@NotNull
	protected AddPaymentSalesOrderDecorator getPaymentOrderDecorator(final Session session) {
		return new AddPaymentSalesOrderDecorator() {
			@Override
			public void performBeforeInvoiceIssued() {
				// Runs before the invoice is issued: each requested payment whose method belongs
				// to a transitional plugin has its settings validated first, so a misconfigured
				// plugin fails before anything is issued.
				for (MyPayment payment : getPayments(requestAttributes)) {
					PaymentMethod paymentMethod = (PaymentMethod) session.get(PaymentMethod.class, payment.getPaymentMethodId());
					PaymentPlugin paymentPlugin = PaymentPluginsHelper.getPluginByCode(paymentMethod.getCode());
					if (paymentPlugin instanceof TransitionalPaymentPlugin) {
						((TransitionalPaymentPlugin) paymentPlugin).validateSettings();
					}
				}
			}

			@Override
			public void addPayment(SalesOrder order, Invoice invoice) {
				Set<MyPayment> myPayments = getPayments(requestAttributes);
				// The default payment is used when the request has no payments, or exactly one
				// payment whose method is the global default. For example, a single payment with
				// the default method's id goes this way, while two payments take the explicit
				// branch.
				if (myPayments.isEmpty() || (myPayments.size() == 1 && GlobalSettings.getInstance().getDefaultPaymentMethod().getId().equals(myPayments.iterator().next().getPaymentMethodId()))) {
					AddDefaultPaymentOrderDecorator.INSTANCE.addPayment(order, invoice);
				}
				else {
					// The order's existing payments are removed before the requested ones are
					// recreated, so none of them is kept twice.
					order.removePayments(session);
					List<Pair<String, BigDecimal>> originalPaymentAmountsByMethodCodes = new ArrayList<>();
					for (MyPayment myPayment : myPayments) {
						PaymentMethod paymentMethod = (PaymentMethod) session.get(PaymentMethod.class, myPayment.getPaymentMethodId());
						// The original method code is recorded before a transitional method is
						// swapped for its transition method, so the response reports what the
						// client chose.
						originalPaymentAmountsByMethodCodes.add(new Pair(paymentMethod.getCode(), myPayment.getAmount()));
						PaymentPlugin paymentPlugin = PaymentPluginsHelper.getPluginByCode(paymentMethod.getCode());
						if (paymentPlugin instanceof TransitionalPaymentPlugin) {
							paymentMethod = ((TransitionalPaymentPlugin) paymentPlugin).getTransitionPaymentMethod(session);
						}
						Payment payment = order.createPayment(paymentMethod, new Money(myPayment.getAmount()), invoice);
						payment.setPending(paymentMethod.isPendable());
						order.addPayment(payment, null, true);
						if (paymentPlugin instanceof TransitionalPaymentPlugin) {
							// The field keeps only the last transitional payment created in this
							// loop.
							pluginTransitionalPayment = payment;
							pluginTransitionalPayment.setPending(paymentMethod.isPendable());
						}
					}
					addOriginalPaymentAmountsByCode(originalPaymentAmountsByMethodCodes);
				}
			}

			private void addOriginalPaymentAmountsByCode(List<Pair<String, BigDecimal>> originalPaymentAmountsByMethodCodes) {
				attributes.put("originalPaymentAmountsByMethodCodes", PaymentsHelper.buildAmountsByCodesString(originalPaymentAmountsByMethodCodes));
			}
		};
	}
}
