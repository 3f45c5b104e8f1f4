package si.quasara.android.actions.bon21;

import java.io.IOException;
import java.util.Map;

import org.hibernate.Session;

import si.quasara.android.actions.AndroidServiceAction;
import si.quasara.blagajna.common.cashregister.paymentplugin.edavki.bon.EdavkiBonPaymentPlugin;
import si.quasara.blagajna.order.dao.InvoiceDAO;
import si.quasara.blagajna.order.data.Invoice;
import si.quasara.common.hibernate.HibernateUtils;

/**
 * The vouchers are not redeemed: the invoice's voucher payment goes to the default payment method,
 * as when the voucher wizard is cancelled at the cash register.
 */
public class BonCancelPaymentAction extends AndroidServiceAction {

	private Map<String, String> attributes;
	private long invoiceId;

	public BonCancelPaymentAction(Map<String, String> attributes, long invoiceId) {
		this.attributes = attributes;
		this.invoiceId = invoiceId;
	}

	@Override
	public void execute() throws IOException {
		Session session = HibernateUtils.createSession();
		try {
			EdavkiBonPaymentPlugin plugin = new EdavkiBonPaymentPlugin();
			Invoice invoice = InvoiceDAO.getInstance(session).findById(invoiceId, false);
			plugin.changeToDefaultPaymentMethod(plugin.findPluginTransitionPayment(invoice.getAcceptedPayments()), session);
		} finally {
			session.close();
		}
	}
}
