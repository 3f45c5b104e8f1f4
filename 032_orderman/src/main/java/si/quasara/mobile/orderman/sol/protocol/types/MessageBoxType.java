package si.quasara.mobile.orderman.sol.protocol.types;

/**
 * Message box type.
 * 
 */
public enum MessageBoxType {
	/**
	 * OK
	 */
	OK(1),
	/**
	 * OK / Cancel
	 */
	OK_CANCEL(3),
	/**
	 * YES / NO
	 */
	YES_NO(12);
	
	
	/**
	 * Codes 1, 3 and 12 are not sequential, and there is no reverse lookup.
	 */
	private int code;
	
	MessageBoxType(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}

}
