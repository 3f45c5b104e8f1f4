/*
 * Location roles, each kept as an integer code and written as decimal text, e.g. SALE_LOCATION
 * gives "162".
 */
package si.quasara.blagajna.eslog;

public enum LocationType {

	DOCUMENT_ISSUE_LOCATION(91),
	PAYMENT_LOCATION(57),
	SALE_LOCATION(162);

	private int xmlValue;

	private LocationType(int xmlValue) {
		this.xmlValue = xmlValue;
	}

	public String getXmlValue() {
		return String.valueOf(xmlValue);
	}
}
