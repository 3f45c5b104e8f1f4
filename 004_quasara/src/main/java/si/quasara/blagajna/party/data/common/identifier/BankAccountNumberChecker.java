/*
 * Checks a bank account number with the IBAN mod-97 rule and turns any failure into a
 * BusinessException. The public method runs the private steps in a fixed order: hyphens become
 * spaces, spaces are removed, the length is checked, the first four characters are moved to the
 * end, letters become two-digit numbers, and then the remainder is tested. Each step works on the
 * previous step's result, so reordering them changes what is accepted.
 */
package si.quasara.blagajna.party.data.common.identifier;

import java.math.BigInteger;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.common.BusinessException;

public class BankAccountNumberChecker {

	public static void checkBankAccountNumber(String bankAccountNumber) {
		assert bankAccountNumber != null : "bankAccount should not be null";

		try {
			// All checks are skipped when the default party is isQuasaraHrvatska.
			if (!Party.defaultParty().isQuasaraHrvatska()){
				performChecks(bankAccountNumber);
			}
		} catch (IllegalArgumentException e) {
			// Any IllegalArgumentException raised by the steps, including one from BigInteger
			// parsing, is reported as a BusinessException that names the original input.
			throw new BusinessException(I18n.i18n("RegisteredIdentifierUtils.InvalidBankAccountNumber", "Invalid bank account number: {0}", bankAccountNumber));
		}
	}

	private static void performChecks(String bankAccountNumber) {
		// An empty number is accepted without any check.
		if (bankAccountNumber.isEmpty()){
			return;
		}

		bankAccountNumber = convertDelimitersToWhitespace(bankAccountNumber);
		bankAccountNumber = removeWhitespace(bankAccountNumber);
		// This runs after spaces are stripped and needs more than four characters, so the rotation
		// below always has characters to move.
		checkLength(bankAccountNumber);
		bankAccountNumber = moveFirstFourCharactersToTheEnd(bankAccountNumber);
		// For example, GB82 WEST 1234 5698 7654 32 has become WEST12345698765432GB82 by this
		// point. Here W gives 32, E gives 14, S gives 28, T gives 29, G gives 16 and B gives 11.
		bankAccountNumber = convertLettersToNumbers(bankAccountNumber);
		checkRemainderEqualsOne(bankAccountNumber);
	}

	private static String convertDelimitersToWhitespace(String bankAccountNumber) {
		return bankAccountNumber.replace("-", " ");
	}

	private static String moveFirstFourCharactersToTheEnd(String number) {
		return (number.substring(4) + number.substring(0, 4));
	}

	private static void checkRemainderEqualsOne(String numberConvertedToDigits) {
		BigInteger integer = new BigInteger(numberConvertedToDigits);
		// The digit string can be far longer than a long, hence BigInteger. A valid number leaves
		// remainder 1.
		int remainder = integer.mod(new BigInteger("97")).intValue();
		if (remainder != 1) {
			throw new IllegalArgumentException("division by 97 yields remainder not equal to 1");
		}
	}

	private static String convertLettersToNumbers(String numberWithoutWhitespace) {
		StringBuilder sbuf = new StringBuilder();
		for (int i = 0; i < numberWithoutWhitespace.length(); i++) {
			char ch = numberWithoutWhitespace.charAt(i);
			if (Character.isDigit(ch)) {
				sbuf.append(ch);
			} else if (Character.isLetter(ch)) {
				// note Java goes A...Z in ascending order!
				int convertedCharacter = Character.toUpperCase(ch) - 'A' + 10;
				sbuf.append(convertedCharacter);
			} else {
				throw new IllegalArgumentException("illegal argument - neither a digit nor a letter");
			}
		}

		return sbuf.toString();
	}

	private static String removeWhitespace(String bankAccountNumber) {
		return bankAccountNumber.replace(" ", "");
	}

	private static void checkLength(String bankAccountNumber) {
		// This throws BusinessException directly, so the catch in checkBankAccountNumber passes it
		// through unchanged.
		if (bankAccountNumber.length() <= 4)
			throw new BusinessException(I18n.i18n("RegisteredIdentifierUtils.InvalidBankAccountNumber", "Invalid bank account number: {0}", bankAccountNumber));
	}

	/**
	 * Runs the checker on sample numbers, one with a hyphen and one with a trailing space. The
	 * first rejected number ends the run with an exception.
	 */
	public static void main(String[] args) {
		checkBankAccountNumber("GB82 WEST 1234 5698 7654 32");
		checkBankAccountNumber("SI56 0201 1305 1790 152");
		checkBankAccountNumber("SI56 10100-0039151620");
		checkBankAccountNumber("IT03S0533636281000030276830 ");
	}
}
