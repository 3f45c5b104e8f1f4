package si.quasara.android.actions.bon21;

import java.io.IOException;
import java.io.StringReader;
import java.util.List;
import java.util.Map;

import org.hibernate.Session;

import si.quasara.blagajna.order.data.Invoice;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.StringUtils;
import si.quasara.edavki.bon.service.DocumentValidationError;

/**
 * Validates the vouchers of an invoice with the tourist voucher service; the critical errors come
 * back in the attribute error, one a line.
 */
public class BonValidateDocumentAction extends BonDocumentAction {

	public BonValidateDocumentAction(String payload, Map<String, String> attributes) {
		super(payload, attributes);
	}

	@Override
	public void execute() throws IOException {
		Session session = HibernateUtils.createSession();
		try {
			StringReader reader = new StringReader(payload);
			Invoice invoice = readInvoice(reader, session);
			List<DocumentValidationError> errors = plugin.validateRefunds(readRefunds(reader), invoice);
			if (!errors.isEmpty()) {
				attributes.put("error", StringUtils.build(errors, "\n", "\n", "message"));
			}
		} finally {
			session.close();
		}
	}
}
