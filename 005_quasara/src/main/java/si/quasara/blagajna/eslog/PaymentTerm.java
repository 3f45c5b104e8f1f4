package si.quasara.blagajna.eslog;

/**
 * Payment term
 */
public enum PaymentTerm
{
	BASIC("1"), // Osnovni plačilni pogoj

	FIXED("3"), // Fiksni datum plačila

	EXTENDED("7"), // Podaljšana zapadlost

	WITH_PENALTIES("20"), // S kaznimi

	DISCOUNTS("22"), // Popusti

	COMPLETE_PAYMENT("10E"); // Plačilo v celoti

	/**
	 * Codes are strings because COMPLETE_PAYMENT's "10E" is not purely numeric.
	 */
	private String xmlValue;

	PaymentTerm(String xmlValue)
	{
		this.xmlValue = xmlValue;
	}

	public String getXmlValue()
	{
		return xmlValue;
	}
}
