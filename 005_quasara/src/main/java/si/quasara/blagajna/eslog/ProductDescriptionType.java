package si.quasara.blagajna.eslog;

public enum ProductDescriptionType
{
	INDUSTRIAL("C"), //Uradni naziv izdelka
	FREE("F"); //Prost naziv izdelka

	/**
	 * Each constant writes this one-letter code, not its name, into the XML.
	 */
	private String xmlValue;

	ProductDescriptionType(String xmlValue)
	{
		this.xmlValue = xmlValue;
	}

	public String getXmlValue()
	{
		return xmlValue;
	}
}
