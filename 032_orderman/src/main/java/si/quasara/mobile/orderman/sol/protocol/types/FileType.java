/*
 * Names file types, each paired with a fixed magic string returned by getMagic.
 */
package si.quasara.mobile.orderman.sol.protocol.types;

/**
 * File type
 * 
 */
public enum FileType {

	/**
	 * Form
	 */
	FORM("3A29A3C501");

	private String magic;

	FileType(String magic) {
		this.magic = magic;
	}
	
	public String getMagic() {
		return magic;
	}
}
