/*
 * Croatian tax number validator that checks only the length and the digits; VAT liability is not
 * checked at all.
 */
package si.quasara.blagajna.party.data.common.identifier;

import si.quasara.blagajna.common.I18n;
import si.quasara.common.ValidationException;

public class CroatianTaxNumberValidator extends AbstractTaxNumberValidator {
	
	private static final int TAX_NUMBER_LENGTH = 11;
	
	@Override
	public void checkVatLiabilityAndNumber(String taxNumber, boolean vatLiable)
			throws ValidationException {
	}

	@Override
	public void validate(String taxNumber) {
		// Null fails with a NullPointerException, while an empty number is accepted.
		if (taxNumber == null) {
			throw new NullPointerException("vatPayerNumber should not be null!");
		}
		if (taxNumber.isEmpty()) {
			return;
		}
		// Croatian checking algorithm does not seem to exist, we'll settle for
		// checking the length.
		taxNumber = taxNumber.toLowerCase().replace("hr", "").trim();
		// Each "hr" is removed case-insensitively and the result trimmed. So HR 12345678901
		// becomes 12345678901 and passes both checks.
		if (taxNumber.length() != TAX_NUMBER_LENGTH) {
			throw new ValidationException(I18n.i18n("VatPayerNumber.InvalidLength",
							"VatPayerNumber should be {0} digits", TAX_NUMBER_LENGTH));
		}
		for (int i = 0; i < taxNumber.length(); i++) {
			if (!Character.isDigit(taxNumber.charAt(i))) {
				throw new ValidationException(I18n.i18n("VatPayerNumber.InvalidCharacter",
								"VAT payer number can only contain digits"));
			}
		}
	}
	
}
