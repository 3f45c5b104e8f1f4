/*
 * Tax categories on an invoice line, each with its XML code text.
 */
package si.quasara.blagajna.eslog;

public enum LineTaxType {

	EXCISE_DUTY("EXC"),
	VAT("VAT");

	private String xmlValue;

	private LineTaxType(String xmlValue) {
		this.xmlValue = xmlValue;
	}

	public String getXmlValue() {
		return xmlValue;
	}
}
