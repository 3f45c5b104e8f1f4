package si.quasara.blagajna.eslog;

public enum DateType {
	/**
	 * Datum dokumenta
	 */
	DOCUMENT_DATE(137),

	/**
	 * predvideni datum otpreme, odpreme
	 */
	DISPATCH_DATE(11),

	/**
	 * Datum dejanskega prevzema blaga oz. izvedbe storitve
	 */
	DELIVERY_DATE(35),

	/**
	 * Datum prejema/Receipt date
	 */
	GOODS_RECEIPT_DATE(50),

	/**
	 * Pokrito obdobje položajnice
	 */
	INVOICING_PERIOD(263),

	/**
	 * Datum nastopa davčne obveznosti
	 */
	TAX_PERIOD(325),

	/**
	 * Knjigovodski datum (datum knjiženja dokumenta)
	 */
	ACCOUNTING_DATE(454);

	private int xmlValue;

	DateType(int xmlValue) {
		this.xmlValue = xmlValue;
	}

	/**
	 * Returns the numeric code as a decimal string for the XML, so DOCUMENT_DATE yields "137".
	 */
	public String getXmlValue() {
		return String.valueOf(xmlValue);
	}
}
