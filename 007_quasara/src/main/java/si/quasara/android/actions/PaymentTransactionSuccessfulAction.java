/*
 * Base for actions that issue an invoice for an order already paid through an external payment
 * transaction. It reuses IssueInvoiceAction's flow but replaces two hooks. The payment decorator
 * records one payment for the invoice's whole gross total under the subclass's payment-method
 * code. The after-issue executor stamps the transaction id and its info text onto the invoice. On
 * failure the subclass voids the transaction before the base failure handling runs.
 */
package si.quasara.android.actions;

import com.csvreader.CsvWriter;

import java.util.Map;

import org.hibernate.Session;
import org.jetbrains.annotations.NotNull;

import si.quasara.blagajna.common.cashregister.paymentplugin.mbills.PaymentInfoText;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.sale.dao.PaymentMethodDAO;
import si.quasara.blagajna.sale.data.PaymentMethod;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.UserException;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.integration.AddPaymentSalesOrderDecorator;
import si.quasara.integration.ServerIntegration;

public abstract class PaymentTransactionSuccessfulAction extends IssueInvoiceAction {

	private final String transactionId;

	public PaymentTransactionSuccessfulAction(CsvWriter csvWriter, String request, Map<String, String> attributes, long orderId,
			User user, String transactionId) {
		super(csvWriter, request, attributes, orderId, user);
		this.transactionId = transactionId;
	}

	protected String getTransactionId() {
		return transactionId;
	}

	@Override
	@NotNull
	protected ServerIntegration.AfterInvoiceIssuedExecutor getAfterInvoiceIssuedExecutor() {
		return new ServerIntegration.AfterInvoiceIssuedExecutor() {
			@Override
			public void performAfterInvoiceIssued(Invoice invoice) {
				// This runs only after the invoice exists, so the transaction id lands on the
				// issued invoice rather than on the order.
				invoice.setElectronicPaymentId(getTransactionId());
				invoice.setElectronicPaymentInfo(new PaymentInfoText(getTransactionId()).createPaymentInfoText());
			}

		};
	}

	@Override
	protected void onIssueFailed(UserException e, long orderId, Session session) {
		// The void step comes first, so the external transaction is not left standing for an
		// invoice that was not issued.
		voidTransaction(orderId, session);
		super.onIssueFailed(e, orderId, session);
	}

	protected abstract void voidTransaction(long orderId, Session session);

	@Override
	@NotNull
	protected AddPaymentSalesOrderDecorator getPaymentOrderDecorator(Session session) {
		return new AddPaymentSalesOrderDecorator() {
			@Override
			public void addPayment(SalesOrder order, Invoice invoice) {
				// This ignores any payment split from the request: the whole gross total goes to
				// the subclass's single payment method.
				order.addPaymentWithoutEvent(getPaymentMethod(), invoice.getGrossTotal(), invoice);
			}

			private PaymentMethod getPaymentMethod() {
				// The lookup uses its own short-lived session, closed in finally even when
				// findByCode fails. The result is passed through loadInSession with the action's
				// session, so the payment gets the instance from the session that holds the order.
				Session mySession = HibernateUtils.createSession();
				try {
					PaymentMethod paymentMethod = PaymentMethodDAO.getInstance(mySession)
							.findByCode(getPaymentMethodCode());
					return HibernateUtils.loadInSession(session, paymentMethod);
				} finally {
					mySession.close();
				}
			}

		};
	}

	protected abstract String getPaymentMethodCode();

}
