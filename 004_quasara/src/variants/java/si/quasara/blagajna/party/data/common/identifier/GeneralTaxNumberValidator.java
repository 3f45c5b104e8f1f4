/*
 * Fallback validator for countries without their own rules. It makes no VAT liability check and
 * fails with a BusinessException on any number that StringUtils.isAlphaNumeric rejects.
 */
package si.quasara.blagajna.party.data.common.identifier;

import si.quasara.blagajna.common.I18n;
import si.quasara.common.BusinessException;
import si.quasara.common.ValidationException;
import si.quasara.common.util.StringUtils;

public class GeneralTaxNumberValidator extends AbstractTaxNumberValidator {
	
	@Override
	public void checkVatLiabilityAndNumber(String taxNumber, boolean vatLiable)
			throws ValidationException {
	}
	
	@Override
	public void validate(String taxNumber) {
		if (!StringUtils.isAlphaNumeric(taxNumber)) {
			throw new BusinessException(I18n.i18n("GeneralTaxNumberValidator.TaxNumberShouldBeAlphaNumeric",
							"Tax number should be alpha numeric"));
		}
	}
}
