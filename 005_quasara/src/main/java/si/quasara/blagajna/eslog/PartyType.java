/*
 * Maps each party role to the short code that getXmlValue writes to XML. PAYMENT_RECEIVER and
 * PAYEE both use PE, so the output code alone does not tell them apart.
 */
package si.quasara.blagajna.eslog;

public enum PartyType
{
	BROKER_OR_SALES_OFFICE("BO"),

	BILL_AND_SHIP_TO("BS"),

	BUYER("BY"),

	CONSIGNEE("CN"),

	CONSOLIDATOR("CS"),

	DELIVERY_PARTY("DP"),

	ISSUER_OF_INVOICE("II"),

	RECEIVER_OF_INVOICE("IV"),

	PAYMENT_RECEIVER("PE"),

	COMMERCIAL_INVOICE_REMITTANCE_RECEIVER("RE"),

	SELLER("SE"),

	STORE_NUMBER("SN"),

	SUPPLIERS_REPRESENTATIVE("SR"),

	SHIP_TO_PARTY("ST"),

	SUPPLIER("SU"),

	PAYEE("PE");

	private String xmlValue;

	PartyType(String xmlValue)
	{
		this.xmlValue = xmlValue;
	}

	public String getXmlValue()
	{
		return xmlValue;
	}
}
