package si.quasara.mobile.orderman.sol.protocol.types;

/**
 * Form type enumeration.
 * 
 */
public enum FormType {
  	/**
  	 * Form
  	 */
	FORM(0),
	/**
	 * Message Box
	 */
	MESSAGE_BOX(0x10),
	/**
	 * Popup Form
	 */
	POPUP_FORM(0x20);
	
	/**
	 * Codes are 0, 0x10 and 0x20, not sequential, and there is no lookup from code.
	 */
	private int code;
	
	FormType(int code) {
		this.code = code;
	}
	
	public int getCode() {
		return code;
	}

}
