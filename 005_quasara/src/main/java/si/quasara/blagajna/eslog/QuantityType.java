/*
 * Maps each delivered-quantity kind to a numeric XML code, which getXmlValue returns as a string,
 * e.g. DELIVERY_QUANTITY gives "131".
 */
package si.quasara.blagajna.eslog;

/**
 * Type of delivered product quantity
 */
public enum QuantityType
{
	QUANTITY_AS_PER_INVOICE(47),

	DELIVERY_QUANTITY(131),

	FREE_GOODS_QUANTITY(192);

	private int xmlValue;

	QuantityType(int xmlValue)
	{
		this.xmlValue = xmlValue;
	}

	public String getXmlValue()
	{
		return String.valueOf(xmlValue);
	}
}
