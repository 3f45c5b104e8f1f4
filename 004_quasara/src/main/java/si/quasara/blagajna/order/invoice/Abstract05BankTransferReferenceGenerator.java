/*
 * Shared base for generators whose references use model "05": digits followed by one weighted
 * mod-11 check digit.
 */
package si.quasara.blagajna.order.invoice;

import si.quasara.blagajna.order.data.PaymentReference;

public abstract class Abstract05BankTransferReferenceGenerator {
	protected static PaymentReference calculateBankTransferReference(String number, boolean checkForNonDigits) {
		if (checkForNonDigits) {
			number = removeNonNumeric(number);
		}
		

		long sum = 0;
		int length = number.length();
		// Digits are weighted 2, 3, 4 and so on from the right; for "123": 3·2+2·3+1·4=16, 16 mod
		// 11=5, check 11-5=6, giving "1236".
		for (int i = 0; i < length; i++) {
			sum += (Integer.parseInt(number.substring(length - i - 1, length - i)) * (i + 2L));
		}

		// Remainders 0 and 1 give 11 and 10, which both become check digit 0.
		int checkSumNumber = (int) (11 - (sum % 11));
		return new PaymentReference("05", number + Integer.toString(checkSumNumber > 9 ? 0 : (checkSumNumber)));
	}

	protected static String removeNonNumeric(String full) {
		return full.replaceAll("[^0-9]", ""); //$NON-NLS-1$
	}

	protected PaymentReference createAndValidatePaymentReference(String pureNumbers) {
		PaymentReference reference = calculateBankTransferReference(pureNumbers, false);
		reference.validate();
		return reference;
	}
}
