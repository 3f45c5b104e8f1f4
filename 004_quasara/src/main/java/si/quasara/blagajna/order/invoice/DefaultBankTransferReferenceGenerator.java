/*
 * Builds a model "05" reference from the document number's parts, adding the number prefix only
 * when the organization unit is registered to FURS.
 */
package si.quasara.blagajna.order.invoice;

import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.order.data.PaymentReference;
import si.quasara.blagajna.order.gui.DocumentNumber;
import si.quasara.common.util.StringUtils;

public class DefaultBankTransferReferenceGenerator extends Abstract05BankTransferReferenceGenerator implements
		BankTransferReferenceGenerator {
	@Override
	public PaymentReference generate(DocumentNumber number, Integer documentTypePrefix) {
		// Concatenates an optional "1", the prefix digits, the year padded to two digits, the
		// optional number prefix, the number and the suffix digits; the check digit is appended
		// afterwards.
		String pureNumbers = buildPrefix(documentTypePrefix)
				+ removeNonNumeric(number.getPrefix()) // datoteka
				+ StringUtils.leftPad(String.valueOf(number.getYear()), 2, '0') // leto
				+ (OrganizationUnitSettings.getInstance().isRegisteredToFurs() ? Integer.valueOf(number.getNumberPrefix()) : "")
				+ number.getNumber() // stevilka pri blagajni ali enota (pri prometu)
				+ removeNonNumeric(number.getSuffix()); // spremenljiv del

		return createAndValidatePaymentReference(pureNumbers);
	}

	private String buildPrefix(Integer numberPrefix) {
		// Yields "1" only when the prefix is exactly 1; null and any other value add nothing.
		return ((numberPrefix == null) || (numberPrefix != 1)) ? "" : "1";
	}
}
