package si.quasara.adyen.terminal;

import si.quasara.adyen.terminal.common.StringUtils;
import si.quasara.adyen.terminal.transaction.Payment;

public class MerchantReferenceGenerator {

	/**
	 * Generates a merchant reference from the payment's reference (invoice number) and
	 * service (eg.: cash register identifier). Falls back to the cash register id
	 * when the payment has no reference.
	 * @param cashRegisterId
	 * @param payment
	 * @return the merchant reference
	 */
	protected static String generate(String cashRegisterId, String serviceId, Payment payment) {
		// An empty or null reference returns cashRegisterId alone and ignores serviceId; otherwise
		// the reference and serviceId are joined.
		return StringUtils.isEmptyOrNull(payment.getReference()) ? cashRegisterId : generate(payment.getReference(), serviceId);
	}

	/**
	 * Generates a merchant provided definition as document number and service joined by an underscore.
	 * @param documentNumber
	 * @param service
	 * @return the merchant provided definition
	 */
	public static String generate(String documentNumber, String service) {
		// For "INV-1" and "POS2" this gives "INV-1_POS2".
		return documentNumber + "_" + service;
	}

}
