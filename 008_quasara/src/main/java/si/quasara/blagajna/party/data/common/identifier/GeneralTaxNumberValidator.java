/*
 * Tax number validator that limits length only and makes no VAT liability check.
 */
package si.quasara.blagajna.party.data.common.identifier;

import si.quasara.blagajna.common.I18n;
import si.quasara.common.BusinessException;
import si.quasara.common.ValidationException;

public class GeneralTaxNumberValidator extends AbstractTaxNumberValidator {

	private final static int MAX_TAX_NUMBER_LENGTH = 20;

	@Override
	public void validate(String taxNumber) {
		// Length counts every character, not only digits; a 21-character entry is rejected.
		if (taxNumber.length() > MAX_TAX_NUMBER_LENGTH) {
			throw new BusinessException(I18n.i18n("VatPayerNumber.MaxLength", "VatPayerNumber is maximum {0} digits length.", MAX_TAX_NUMBER_LENGTH));
		}
	}

	@Override
	public void checkVatLiabilityAndNumber(String taxNumber, boolean vatLiable) throws ValidationException {
	}

}
