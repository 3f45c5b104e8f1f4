/*
 * Kinds of line amount, each kept as an integer code; getXmlValue returns its decimal text, so
 * DISCOUNT_AMOUNT gives "52".
 */
package si.quasara.blagajna.eslog;

public enum LineAmountType {

	LINE_INVOICE_TOTAL(38),
	DISCOUNT_AMOUNT(52),
	TAXABLE_AMOUNT(125),
	ADJUSTMENT_AMOUNT(165),
	LINE_ITEM_AMOUNT_WITHOUT_DISCOUNTS(203),
	INSTALLMENT_AMOUNT(262),
	RABATE_AMOUNT(400);


	private int xmlValue;

	private LineAmountType(int xmlValue) {
		this.xmlValue = xmlValue;
	}

	public String getXmlValue() {
		return String.valueOf(xmlValue);
	}
}
