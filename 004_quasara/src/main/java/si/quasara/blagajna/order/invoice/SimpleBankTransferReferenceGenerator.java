/*
 * Uses model "00" with only the document's number and no check digit, and validates the reference
 * before returning it; the integer argument is ignored.
 */
package si.quasara.blagajna.order.invoice;

import si.quasara.blagajna.order.data.PaymentReference;
import si.quasara.blagajna.order.gui.DocumentNumber;

public class SimpleBankTransferReferenceGenerator implements BankTransferReferenceGenerator {
	@Override
	public PaymentReference generate(DocumentNumber documentNumber, Integer idSuffix) {
		PaymentReference reference = new PaymentReference("00", String.valueOf(documentNumber.getNumber()));
		reference.validate();
		return reference;
	}

}
