package si.quasara.mobile.orderman.sol.protocol.types;

/**
 * Specifies how resource offset is displayed. Resource offset is always
 * specified in regard to the beginning of the file.
 * 
 * 
 */
public enum OffsetType {
	
	/**
	 * Beginning of resource.
	 */
	BEGIN(1),
	/**
	 * Resource offset are counted from current position.
	 */
	CUR_ADD(2),
	CUR_SUB(3),
	/**
	 * Unknown, but used as END.
	 */
	END(4);
	
	/**
	 * Codes start at 1 and follow declaration order; there is no reverse lookup.
	 */
	private int code;
	
	OffsetType(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}

}
