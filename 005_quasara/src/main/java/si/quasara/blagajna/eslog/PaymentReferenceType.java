/*
 * Holds the single payment reference qualifier, whose getXmlValue returns PQ.
 */
package si.quasara.blagajna.eslog;

/**
 * Payment reference type
 */
public enum PaymentReferenceType
{
	PAYMENT_REFERENCE("PQ");

	private String xmlValue;

	PaymentReferenceType(String xmlValue)
	{
		this.xmlValue = xmlValue;
	}

	public String getXmlValue()
	{
		return xmlValue;
	}
}
