package si.quasara.blagajna.party.data.common.identifier;

import si.quasara.blagajna.common.I18n;
import si.quasara.common.BusinessException;
import si.quasara.common.ValidationException;

/**
 * Slovenian numbers have eight digits, optionally with an "si" prefix, and a mod 11 check digit.
 */
public class SlovenianTaxNumberValidator extends AbstractTaxNumberValidator {
	
	private static final int TAX_NUMBER_LENGTH = 8;
	
	@Override
	public void checkVatLiabilityAndNumber(String taxNumber, boolean vatLiable) throws ValidationException {
		// Passing null throws a NullPointerException. Only the first character is tested for a
		// letter.
		if (vatLiable) {
			// checking if party that is vat liable has entered vat number which is mandatory for vat liable parties.
			if (taxNumber.isEmpty()) {
				throw new ValidationException(I18n.i18n("PartyGeneralInfoPanel.VatNumberIsMandatoryWhenVatLiable",
								"Since you have marked this party as vat liable, you are required " + "to also enter the party's vat number."));
			}
			// checking if vat number for party that is vat liable starts with country code prefix
			// because only vat liable parties should have country code prefix on vat numbers
			if (!Character.isLetter(taxNumber.charAt(0))) {
				throw new ValidationException(I18n.i18n("PartyGeneralInfoPanel.VatNumberShouldStartWithTwoLetterCountryCode",
								"Since you have marked this party as vat liable, the party's vat number must " + "begin with a two letter country code."));
			}
		} else {
			// party that is not vat liable can have taxNumber specified, but it
			// must not start with country code prefix.
			if (!taxNumber.isEmpty() && (Character.isLetter(taxNumber.charAt(0)))) {
				throw new ValidationException(I18n.i18n("PartyGeneralInfoPanel.VatNumberShouldNotStartWithTwoLetterCountryCode",
								"Since you have not marked this party as vat liable, the party's vat number must " + "NOT begin with a two letter country code."));
			}
		}
	}
	
	@Override
	public void validate(String taxNumber) {
		if (taxNumber == null) {
			throw new BusinessException("vatPayerNumber should not be null!");
		}
		// An empty number is accepted without any further checks.
		if (taxNumber.length() <= 0) {
			return;
		}
		// Spaces are rejected before the prefix is stripped, so trim only removes other
		// whitespace.
		if (taxNumber.contains(" ")) {
			throw new BusinessException(I18n.i18n("VatPayerNumber.InvalidCharacterSpace", "VAT payer number can only contain digits"));
		}

		// Every "si" is removed, in any case, and the rest must be exactly eight digits.
		taxNumber = taxNumber.toLowerCase().replace("si", "").trim();
		if (taxNumber.length() != TAX_NUMBER_LENGTH) {
			throw new BusinessException(I18n.i18n("VatPayerNumber.InvalidLength", "VatPayerNumber should be {0} digits", TAX_NUMBER_LENGTH));
		}
		for (int i = 0; i < taxNumber.length(); i++) {
			if (!Character.isDigit(taxNumber.charAt(i))) {
				throw new BusinessException(I18n.i18n("VatPayerNumber.InvalidCharacter", "VAT payer number can only contain digits"));
			}
		}

		int sum = 0;
		// The first seven digits are weighted 8 down to 2.
		for (int i = 0; i < 7; i++) {
			int digit = taxNumber.charAt(i) - '0';
			sum += (8 - i) * digit;
		}

		int rest = sum % 11;

		// For "12345679", the sum is 112, giving a remainder of 2 and an expected check digit of
		// 9. A remainder of 1 gives 0.
		int expectedChecksumDigit = (rest == 1 ? 0 : 11 - rest);
		int actualChecksumDigit = taxNumber.charAt(7) - '0';
		if (actualChecksumDigit != expectedChecksumDigit) {
			throw new BusinessException(I18n.i18n("VatPayerNumber.InvalidChecksum", "VAT payer number is invalid. Please check again."));
		}
	}
	
}
