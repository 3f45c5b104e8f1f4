/*
 * Text alignments, each paired with a numeric code from 0 to 2.
 */
package si.quasara.mobile.orderman.sol.protocol.types;

public enum TextAlignment {
	LEFT(0),
	CENTER(1),
	RIGHT(2);
	
	private TextAlignment(int code) {
		this.code = code;
	}
	
	private int code;
	
	public int getCode() {
		return code;
	}
}
