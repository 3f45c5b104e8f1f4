/*
 * Builds a model "05" reference like the default generator, but always includes the number prefix
 * and puts any document type prefix in front as given, not only the value 1.
 */
package si.quasara.blagajna.order.invoice;

import si.quasara.blagajna.order.data.PaymentReference;
import si.quasara.blagajna.order.gui.DocumentNumber;
import si.quasara.common.util.StringUtils;

public class LongBankTransferReferenceGenerator extends Abstract05BankTransferReferenceGenerator implements
		BankTransferReferenceGenerator {
	@Override
	public PaymentReference generate(DocumentNumber number, Integer documentTypePrefix) {
		// A null type prefix adds nothing.
		String pureNumbers = (documentTypePrefix == null ? "" : documentTypePrefix)
				+ removeNonNumeric(number.getPrefix()) // datoteka
				+ StringUtils.leftPad(String.valueOf(number.getYear()), 2, '0') // leto
				+ number.getNumberPrefix() // pri prometu - enota
				+ number.getNumber() // stevilka pri blagajni ali enota (pri prometu)
				+ removeNonNumeric(number.getSuffix()); // spremenljiv del

		return createAndValidatePaymentReference(pureNumbers);
	}
}
