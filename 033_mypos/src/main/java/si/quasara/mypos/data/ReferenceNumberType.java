/*
 * Maps reference number kinds to integer codes 0 to 4 and back.
 */
package si.quasara.mypos.data;

public enum ReferenceNumberType {
	NO_REFERENCE(0),
    REFERENCE_NUMBER(1),
    INVOICE_NUMBER(2),
    PRODUCT_ID(3),
    RESERVATION_NUMBER(4);

	private int code;

	ReferenceNumberType(int code) {
        this.code = code;
    }
	
	public int getCode() {
        return code;
    }
	
	/**
	 * Linear search over values(); an unmatched code throws rather than returning a default,
	 * unlike ResultStatusMessage.get.
	 */
	public static ReferenceNumberType get(int code) {
		for(ReferenceNumberType referenceNumberType : ReferenceNumberType.values()) {
			if(referenceNumberType.getCode() == code) {
				return referenceNumberType;
			}
		}
		
		throw new IllegalArgumentException("Unknown reference number type for code " + code);
	}
}
