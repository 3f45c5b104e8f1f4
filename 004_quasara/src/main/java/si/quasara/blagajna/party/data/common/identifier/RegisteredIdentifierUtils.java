/*
 * Static checks for party identifiers. The EMSO checksum fails with a BusinessException, while the
 * VAT number consistency check only shows warnings through the Mediator and never stops the
 * caller.
 */
package si.quasara.blagajna.party.data.common.identifier;

import si.quasara.blagajna.Mediator;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.party.data.common.address.Country;
import si.quasara.common.BusinessException;
import si.quasara.common.util.StringUtils;

public class RegisteredIdentifierUtils {

	public static void checkEmso(String emso) {
		// Empty input is allowed, and any length other than 13 is rejected before the digit scan.
		if (emso.length() > 0 && emso.length() != 13) {
			throw new BusinessException(I18n.i18n("Emso.Invalid", "EMSO should be 13 digits"));
		}
		if (emso.isEmpty()) {
			return;
		}

		for (int i = 0; i < emso.length(); i++) {
			if (!Character.isDigit(emso.charAt(i))) {
				throw new BusinessException(I18n.i18n("Emso.InvalidCharacter", "EMSO should not contain letters"));
			}
		}

		// Digits i and i+6 share the weight 7-i for i from 0 to 5. For 1000000000004 the sum is 7,
		// the rest is 7 and the expected check digit is 4, which matches.
		int sum = 0;
		for (int i = 0; i < 6; i++) {
			int firstDigit = emso.charAt(i) - '0';
			int secondDigit = emso.charAt(i + 6) - '0';
			sum += (7 - i) * (firstDigit + secondDigit);
		}

		int rest = sum % 11;

		// A rest of 1 expects 10, which no single digit equals, so such numbers always fail.
		int expectedChecksumDigit = (rest == 0 ? 0 : 11 - rest);
		int actualChecksumDigit = emso.charAt(12) - '0';
		if (actualChecksumDigit != expectedChecksumDigit) {
			throw new BusinessException(I18n.i18n("Emso.InvalidChecksum", "EMSO is invalid. Please check EMSO again."));
		}
	}

	public static void checkVatNumberAndVatLiableConsistency(String vatNumber, boolean isVatLiable, Country customerCountry) {
		// v ostalih EU drzavah je zacetek stevilke vedno dvomestna koda drzave(si, hr, at, ...)
		if (vatNumber == null) return;
		vatNumber = StringUtils.removeSpaces(vatNumber);
		// Values of two characters or fewer are not checked, which also keeps charAt(1) in range.
		if (vatNumber.length() <= 2) return;

		boolean hasCountryCodePrefix = (Character.isLetter(vatNumber.charAt(0)) && Character.isLetter(vatNumber.charAt(1)));
		//if not Croatian
		if ((customerCountry != null) && !customerCountry.equals(Country.CROATIA)) {
			if (hasCountryCodePrefix && !isVatLiable) {
				// Only a warning is shown, so a mismatch never blocks saving.
				Mediator.getInstance().showWarning(I18n.i18n("VatPayerNumber.NotVatLiableButWithCountryCodePrefix", "Payer is not vat liable but his vat number has country code prefix."));
			} else if (!hasCountryCodePrefix && isVatLiable) {
				Mediator.getInstance().showWarning(I18n.i18n("VatPayerNumber.VatLiableButWithoutCountryCodePrefix", "Payer is vat liable but his vat number has no country code prefix."));
			}
		}
	}

}
