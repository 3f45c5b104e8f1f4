/*
 * Result statuses with integer codes 0 to 17 plus 99, and lookup from a code back to the constant.
 */
package si.quasara.mypos.data;

public enum ResultStatusMessage {
    OK(0),
    MISSING_REQ_PARAMS(1),
    SIGNATURE_FAILED(2),
    SYSTEM_ERROR(3),
    INVALID_PARAMS(4),
    UNSUPPORTED_CALL(5),
    DUPLICATE_TRANSMISSION(6),
    INACTIVE_TID(7),
    INVALID_TID(8),
    NOT_SUFFICIENT_FUNDS(9),
    TRANSACTION_NOT_PERMITTED(10),
    PENDING_REQUEST(11),
    EXCEEDED_ACCOUNT_LIMITS(12),
    UNSUCCESSFUL_PAYMENT(13),
    CANCELLED_PAYMENT(14),
    PENDING_PAYMENT(15),
    TIMEOUT(16),
    TRANSACTION_IN_PROGRESS(17),
    /**
     * Code 99 leaves a gap after 17; get also returns this constant for unknown codes.
     */
    UNDEFINED_ERROR(99);
	
	private int code;

	ResultStatusMessage(int code) {
        this.code = code;
    }
	
	public int getCode() {
        return code;
    }
	
	public static ResultStatusMessage get(int code) {
		for(ResultStatusMessage resultStatusMessage : ResultStatusMessage.values()) {
			if(resultStatusMessage.getCode() == code) {
				return resultStatusMessage;
			}
		}
		
		// Any unmatched code, e.g. 42, maps to UNDEFINED_ERROR instead of throwing.
		return UNDEFINED_ERROR;
	}
}
