package si.quasara.blagajna.eslog;

/**
 * Date type when payment is due
 */
public enum PaymentDateType
{
	TERMS_NET_DUE_DATE(13);

	/**
	 * Stored as an int but emitted as decimal text, e.g. "13".
	 */
	private int xmlValue;

	PaymentDateType(int xmlValue)
	{
		this.xmlValue = xmlValue;
	}

	public String getXmlValue()
	{
		return String.valueOf(xmlValue);
	}
}
