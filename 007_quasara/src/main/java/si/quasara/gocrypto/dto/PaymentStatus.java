package si.quasara.gocrypto.dto;

/**
 * Status of a payment; only OPENED, IN_PAYMENT and PROCESSING can still change.
 */
public enum PaymentStatus {
	OPENED(false),
	IN_PAYMENT(false),
	PROCESSING(false),
	PAID(true),
	REFUND(true),
	AUTO_CLOSED(true),
	CANCELLED(true),
	FAILED(true),
	NOT_VALID(true);

	private final boolean isFinal;

	PaymentStatus(boolean isFinal) {
		this.isFinal = isFinal;
	}

	public boolean isFinal() {
		return isFinal;
	}
}
