/*
 * Maps each tax amount kind to a numeric XML code, which getXmlValue returns as a string, e.g.
 * TAX_BASE gives "125".
 */
package si.quasara.blagajna.eslog;

/**
 * Type of tax amount
 */
public enum TaxAmountType
{
	INVOICE_AMOUNT(77),

	LINES_TOTAL_AMOUNT(79),

	TAX_AMOUNT(124),

	TAX_BASE(125),

	TAX_TOTAL(176);

	private int xmlValue;

	TaxAmountType(int xmlValue)
	{
		this.xmlValue = xmlValue;
	}

	public String getXmlValue()
	{
		return String.valueOf(xmlValue);
	}
}
