/*
 * Produces a reference with no model: a fixed text followed by the document number's string form;
 * the integer argument is ignored.
 */
package si.quasara.blagajna.order.invoice;

import si.quasara.blagajna.order.data.PaymentReference;
import si.quasara.blagajna.order.gui.DocumentNumber;

public class DZBankTransferReferenceGenerator implements BankTransferReferenceGenerator {
	@Override
	public PaymentReference generate(DocumentNumber number, Integer numberPrefix) {
		return new PaymentReference(null, "12114-7130023-" + number.toString());
	}
}
