/*
 * Validates a bank account number with the ISO 7064 Modulo 97-10 check. Dashes and spaces are
 * removed and the first four characters move to the end. Letters then become two-digit numbers,
 * and the resulting integer must leave remainder 1 when divided by 97. Any
 * IllegalArgumentException from these steps is rethrown as a BusinessException quoting the
 * original input.
 */
package si.quasara.blagajna.party.data.common.identifier;

import java.math.BigInteger;

import si.quasara.blagajna.common.I18n;
import si.quasara.common.BusinessException;

public class BankAccountNumberChecker {

	/**
	 * Checks the bank account number (mostly, but not only, iban) according to ISO7064 Modulo 97-10
	 * 
	 * @param bankAccountNumber sequence of digits, optionally letters, spaces and "-"
	 * @throws BusinessException if bank account number is not valid
	 */
	public static void checkBankAccountNumber(String bankAccountNumber){
		assert bankAccountNumber != null : "bankAccount should not be null";
		// NumberFormatException from BigInteger is a subclass of IllegalArgumentException, so a
		// parse failure is wrapped here too.
		try {
			performChecks(bankAccountNumber);
		} catch (IllegalArgumentException e) {
			throw new BusinessException(I18n.i18n("RegisteredIdentifierUtils.InvalidBankAccountNumber", "Invalid bank account number: {0}", bankAccountNumber));
		}
	}

	private static void performChecks(String bankAccountNumber) {
		if (bankAccountNumber.isEmpty()) {
			// Do not check if no number exists.
			return;
		}
		bankAccountNumber = convertDelimitersToWhitespace(bankAccountNumber);
		bankAccountNumber = removeWhitespace(bankAccountNumber);
		// This must run before the move, since substring(4) would fail on a string shorter than
		// four characters. Its BusinessException reaches the caller unwrapped.
		checkLength(bankAccountNumber);
		bankAccountNumber = moveFirstFourCharactersToTheEnd(bankAccountNumber);
		bankAccountNumber = convertLettersToNumbers(bankAccountNumber);
		checkRemainderEqualsOne(bankAccountNumber);
	}

	private static String convertDelimitersToWhitespace(String bankAccountNumber) {
		return bankAccountNumber.replace("-", " ");
	}

	private static String moveFirstFourCharactersToTheEnd(String temp) {
		return temp.substring(4) + temp.substring(0, 4);
	}

	private static void checkRemainderEqualsOne(String numberConvertedToDigits) {
		BigInteger integer = new BigInteger(numberConvertedToDigits);
		// The converted number can be far longer than a long, hence BigInteger. The remainder
		// always lies between 0 and 96.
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
			}
			else if (Character.isLetter(ch)) {
				// After uppercasing, letters map A to 10 through Z to 35. For example, XY12 3456
				// becomes 3456XY12 after the move and then 3456333412.
				sbuf.append(Character.toUpperCase(ch) - 'A' + 10);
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
		if (bankAccountNumber.length() <= 4) {
			throw new BusinessException(I18n.i18n("RegisteredIdentifierUtils.InvalidBankAccountNumber", "Invalid bank account number: {0}", bankAccountNumber));
		}
	}

	/**
	 * Runs the checker on four sample numbers in differing formats. The first invalid one stops
	 * the run with a BusinessException.
	 */
	public static void main(String[] args) {
		checkBankAccountNumber("GB82 WEST 1234 5698 7654 32");
		checkBankAccountNumber("SI56 0201 1305 1790 152");
		checkBankAccountNumber("SI56 10100-0039151620");
		checkBankAccountNumber("IT03S0533636281000030276830 ");
	}
}
