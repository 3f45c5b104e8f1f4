/*
 * Purposes of an invoice, each kept as an integer code and emitted as its decimal text, e.g.
 * ORIGINAL gives "9".
 */
package si.quasara.blagajna.eslog;

public enum InvoicePurpose {

	CANCELLATION(1),
	REPLACE(5),
	DUPLICATE(7),
	ORIGINAL(9),
	COPY(31),
	ADDITIONAL_TRANSMISSION(43);

	private int xmlValue;

	private InvoicePurpose(int xmlValue) {
		this.xmlValue = xmlValue;
	}

	public String getXmlValue() {
		return String.valueOf(xmlValue);
	}

}
