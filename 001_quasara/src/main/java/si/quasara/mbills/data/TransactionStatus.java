package si.quasara.mbills.data;

/**
 * Transaction statuses with the codes that the service sends.
 */
public enum TransactionStatus {
	ACCEPTED(0, false),
	PENDING(1, false),
	AUTHORIZED(2, false),
	PAID(3, true),
	VOIDED(4, true),
	AMOUNT_TO_LOW(-1, true),
	USER_LIMIT_EXCEEDED(-2, true),
	ACCOUNT_ERROR(-3, true),
	TRANSACTION_FAILED(-4, true),
	RECURRING_CANCELLED(-5, true),
	INSUFFICIENT_FUNDS(-6, true),
	TIME_OUT(-7, true),
	REJECTED(-8, true);

	private final int code;
	private final boolean isFinal;

	TransactionStatus(int code, boolean isFinal) {
		this.code = code;
		this.isFinal = isFinal;
	}

	public int getCode() {
		return code;
	}

	public boolean isFinal() {
		return isFinal;
	}

	/**
	 * Null for a code that no status has.
	 */
	public static TransactionStatus valueForXmlCode(int code) {
		for (TransactionStatus status : values()) {
			if (status.code == code) {
				return status;
			}
		}
		return null;
	}
}
