/*
 * Maps each kind of party identifier, such as a VAT or registration number, to the code that
 * getXmlValue returns for the XML; each of the eight codes is distinct.
 */
package si.quasara.blagajna.eslog;

/**
 * Data related to party
 */
public enum PartyDataType
{
	ACCOUNTS_RECEIVABLE_NUMBER("AP"),

	EAN_CODE("API"),

	EMSO("GN"),

	INTERNAL_VENDOR_NUMBER("IA"),

	INTERNAL_CUSTOMER_NUMBER("IT"),

	PAYEE_FINANCIAL_INSTITUTION_ACC_NUMBER("PY"),

	VAT_NUMBER("VA"),

	REGISTRATION_NUMBER("XA");

	private String xmlValue;

	PartyDataType(String xmlValue)
	{
		this.xmlValue = xmlValue;
	}

	public String getXmlValue()
	{
		return xmlValue;
	}
}
