package si.quasara.android.actions.bon21;

import java.io.IOException;
import java.io.StringReader;
import java.util.Map;

import org.hibernate.Session;

import si.quasara.blagajna.order.data.Invoice;
import si.quasara.blagajna.order.data.Payment;
import si.quasara.common.hibernate.HibernateUtils;

/**
 * Redeems the vouchers of an invoice: deposits the document with the tourist voucher service and
 * pays the invoice's voucher payment with them, as the voucher wizard does at the cash register.
 */
public class BonDepositDocumentAction extends BonDocumentAction {

	public BonDepositDocumentAction(String payload, Map<String, String> attributes) {
		super(payload, attributes);
	}

	@Override
	public void execute() throws IOException {
		Session session = HibernateUtils.createSession();
		try {
			StringReader reader = new StringReader(payload);
			Invoice invoice = readInvoice(reader, session);
			Payment pluginTransitionPayment = plugin.findPluginTransitionPayment(invoice.getAcceptedPayments());
			plugin.depositDocumentAndHandlePayments(readRefunds(reader), pluginTransitionPayment, session, invoice);
		} finally {
			session.close();
		}
	}
}
