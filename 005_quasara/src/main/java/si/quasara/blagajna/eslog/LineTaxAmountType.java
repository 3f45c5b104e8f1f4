/*
 * Kinds of line tax amount, each mapped to the fixed code text written into the XML.
 */
package si.quasara.blagajna.eslog;

public enum LineTaxAmountType {

	TAX_AMOUNT("124"),
	TAX_BASE("125"),
	INFORMATION_AMOUNT("XB5");

	private String xmlValue;

	private LineTaxAmountType(String xmlValue) {
		this.xmlValue = xmlValue;
	}

	public String getXmlValue() {
		return xmlValue;
	}
}
