package si.quasara.blagajna.eslog;

/**
 * Type of total summary item
 */
public enum TotalSummaryType
{
	/**
	 * Znesek za plačilo
	 */
	AMOUNT_DUE(9),
	/**
	 * Skupni popust
	 */
	DISCOUNT_AMOUNT(52),
	/**
	 * Popust na znesek za plačilo
	 */
	DISCOUNT_AMOUNT_DUE(53),
	/**
	 * Vsota postavk
	 */
	LINES_TOTAL(79),
	/**
	 * Skupaj z DDV
	 */
	GROSS_TOTAL_WITH_ALL_DISCOUNTS(86),
	/**
	 * Predplačani znesek
	 */
	PREPAID_AMOUNT(113),
	/**
	 * Skupno brez DDV
	 */
	NET_TOTAL_WITH_ALL_DISCOUNTS(125),
	/**
	 * Vsota (stopenj) DDV
	 */
	VAT_TOTAL(176);

	/**
	 * Emitted as decimal text. LINES_TOTAL (79) and VAT_TOTAL (176) share codes with
	 * TaxAmountType, and NET_TOTAL_WITH_ALL_DISCOUNTS matches TAX_BASE (125).
	 */
	private int xmlValue;

	TotalSummaryType(int xmlValue)
	{
		this.xmlValue = xmlValue;
	}

	public String getXmlValue()
	{
		return String.valueOf(xmlValue);
	}
}
