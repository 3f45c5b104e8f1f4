/*
 * Issues a receipt for an order from an Android request and returns it as the invoice response.
 * execute parses the request attributes, checks the sale constraints and that the user is clocked
 * in, then creates the receipt inside a transaction through ServerIntegration.createReceipt. That
 * call receives a payment decorator and an after-issue executor. The decorator turns the request's
 * payments into order payments and remembers any payment made through a transitional plugin. After
 * the invoice is converted to the response, that plugin handles its transaction. A UserException
 * calls onIssueFailed and is then written as "error".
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

import javax.xml.transform.Source;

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
import si.quasara.fiscalisation.cro.FiscalServiceException;
import si.quasara.integration.AddDefaultPaymentOrderDecorator;
import si.quasara.integration.AddPaymentSalesOrderDecorator;
import si.quasara.integration.ErrorHandler;
import si.quasara.integration.ServerIntegration;

public class IssueInvoiceAction extends InvoiceAction {
	
	private final static Logger LOG = Logger.getLogger(IssueInvoiceAction.class);
	private Source request;
	private long orderId;
	private Map<String, String> requestAttributes;
	/**
	 * Set by the decorator during createReceipt and read afterwards. If several payments use
	 * transitional plugins, the last one in iteration order is kept.
	 */
	private Payment pluginTransitionalPayment;

	public IssueInvoiceAction(CsvWriter csvWriter, Source request, Map<String, String> attributes, long orderId, User user) {
		super(csvWriter, attributes, user);
		this.request = request;
		this.orderId = orderId;
	}

	@Override
	public void execute() throws IOException {
		StringReader stringReader = new StringReader(getData(request));
		// requestAttributes must be set here, before createInvoice, because the decorator reads it
		// when createReceipt adds payments.
		requestAttributes = parseAttributes(getRootElement(stringReader));
		if (!SaleConstraintsHelper.canIssueInvoice(requestAttributes, attributes)) {
			return;
		}
		Session session = HibernateUtils.createSession();
		try {
			// A refused user returns before any transaction starts; the finally block still closes
			// the session.
			if (!checkUserClockedIn(session, user, attributes)) {
				return;
			}
			session.beginTransaction();
			try {
				Invoice invoice = createInvoice(session);
				convertToResponse(invoice);
				// The plugin transaction is handled only after the response data is built. A
				// plugin failure is logged and sent as "warning", not "error", since the invoice
				// already exists.
				performAfterInvoiceDataPrepared(invoice);
			} catch (UserException e) {
				onIssueFailed(e, orderId, session);
				attributes.put("error", e.getLocalizedMessage());
			}
		} finally {
			session.close();
		}
	}

	protected void performAfterInvoiceDataPrepared(Invoice invoice) {
		if (pluginTransitionalPayment != null) {
			LOG.info("Resolving payment plugin transitional payment for invoice " + invoice.getNumber());
			try {
				TransitionalPaymentPlugin paymentPlugin = (TransitionalPaymentPlugin)PaymentPluginsHelper.getPluginByCode(
						pluginTransitionalPayment.getPaymentMethod().getCode());
				PaymentPluginTransactionHandler paymentPluginTransactionHandler = new PaymentPluginTransactionHandler(paymentPlugin);
				paymentPluginTransactionHandler.handle(pluginTransitionalPayment, invoice, attributes);
			} catch (UserException e) {
				LOG.error("Error while resolving payment plugin transitional payment for invoice " + invoice.getNumber(), e);
				attributes.put("warning", e.getLocalizedMessage());
			}
		}
	}

	/**
	 * Hook for subclasses; it runs before the error is written to the response.
	 */
	protected void onIssueFailed(UserException e, long orderId, Session session) {}

	protected Set<MyPayment> getPayments(Map<String, String> requestAttributes) {
		// The "payments" attribute is parsed on each call; the decorator calls this while the
		// receipt is being created.
		final Set<MyPayment> myPayments = PaymentsHelper.parsePayments(requestAttributes.get("payments"));
		return myPayments;
	}

	private Invoice createInvoice(Session session) {
		Invoice invoice = ServerIntegration.createReceipt(session, orderId, user, new ErrorHandler() {

			@Override
			public void handleError(String message, Throwable throwable) {
				if (throwable instanceof FiscalServiceException) {
					// fiscal service errors are not reported back as an error
					return;
				}
				attributes.put("error", message);
			}

		}, getPaymentOrderDecorator(session), getAfterInvoiceIssuedExecutor());
		return invoice;
	}

	@NotNull
	protected ServerIntegration.AfterInvoiceIssuedExecutor getAfterInvoiceIssuedExecutor() {
		return ServerIntegration.DEFAULT_AFTER_INVOICE_ISSUED_EXECUTOR;
	}

	@NotNull
	protected AddPaymentSalesOrderDecorator getPaymentOrderDecorator(Session session) {
		return new AddPaymentSalesOrderDecorator() {
			
			@Override
			public void addPayment(SalesOrder order, Invoice invoice) {
				Set<MyPayment> myPayments = getPayments(requestAttributes);
				// The default-payment decorator is used when the request has no payments, or
				// exactly one payment whose method id is the global default method. Any other
				// single method, or two or more payments, takes the else branch.
				if (myPayments.size() <= 1 && (myPayments.isEmpty() || GlobalSettings.getInstance().getDefaultPaymentMethod().getId().equals(myPayments.iterator().next().getPaymentMethodId()))) {
					AddDefaultPaymentOrderDecorator.INSTANCE.addPayment(order, invoice);
				} else {
					// Existing payments are removed first, so the request's list replaces them
					// instead of adding to them.
					order.removePayments(session);
					List<Pair<String, BigDecimal>> originalPaymentAmountsByMethodCodes = new ArrayList<>();
					for (MyPayment myPayment : myPayments) {
						PaymentMethod paymentMethod = (PaymentMethod)session.get(PaymentMethod.class, myPayment.getPaymentMethodId());
						// The code and amount are recorded before a transitional plugin swaps the
						// method, so the response reports the method the client chose.
						originalPaymentAmountsByMethodCodes.add(new Pair<>(paymentMethod.getCode(), myPayment.getAmount()));
						PaymentPlugin paymentPlugin = PaymentPluginsHelper.getPluginByCode(paymentMethod.getCode());
						if (paymentPlugin instanceof TransitionalPaymentPlugin) {
							// For a transitional plugin, the payment is stored under the plugin's
							// transition method instead of the chosen one.
							paymentMethod = ((TransitionalPaymentPlugin)paymentPlugin).getTransitionPaymentMethod(session);
						}
						Payment payment = order.createPayment(paymentMethod, new Money(myPayment.getAmount()), invoice);
						// Pending status follows the stored method, so a transition method decides
						// whether the payment waits.
						payment.setPending(paymentMethod.isPendable());
						order.addPayment(payment, null, true);
						if (paymentPlugin instanceof TransitionalPaymentPlugin) {
							pluginTransitionalPayment = payment;
							pluginTransitionalPayment.setPending(paymentMethod.isPendable());
						}
					}
					addOriginalPaymentAmountsByCode(originalPaymentAmountsByMethodCodes);
				}
			}

			private void addOriginalPaymentAmountsByCode(List<Pair<String, BigDecimal>> originalPaymentAmountsByMethodCodes) {
				// PaymentsHelper turns the code and amount pairs into a single string for the
				// response.
				attributes.put("originalPaymentAmountsByMethodCodes", PaymentsHelper.buildAmountsByCodesString(originalPaymentAmountsByMethodCodes));
			}
		};
	}
	
}
