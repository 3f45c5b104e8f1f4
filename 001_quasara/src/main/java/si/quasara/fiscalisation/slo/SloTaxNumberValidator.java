package si.quasara.fiscalisation.slo;

/**
 * Checks a Slovenian tax number: eight digits, the first not zero, the last a modulo 11 check digit.
 */
public class SloTaxNumberValidator {

	public void validate(long taxNumber) {
		if (taxNumber < 10000000L || taxNumber > 99999999L) {
			throw new IllegalArgumentException("Tax number must have 8 digits: " + taxNumber);
		}
		String digits = String.valueOf(taxNumber);
		int sum = 0;
		for (int i = 0; i < 7; i++) {
			sum += (digits.charAt(i) - '0') * (8 - i);
		}
		int check = 11 - sum % 11;
		if (check == 11) {
			throw new IllegalArgumentException("Invalid tax number: " + taxNumber);
		}
		if (check == 10) {
			check = 0;
		}
		if (check != digits.charAt(7) - '0') {
			throw new IllegalArgumentException("Invalid tax number check digit: " + taxNumber);
		}
	}
}
