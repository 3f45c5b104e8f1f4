/*
 * Maps each kind of invoice total to its numeric qualifier code. getXmlValue returns the code as
 * decimal text, so VAT_TOTAL gives "176".
 */
package si.quasara.blagajna.eslog;

public enum TotalSummaryType {
    AMOUNT_DUE(9),
    DISCOUNT_AMOUNT(260),
    DISCOUNT_AMOUNT_DUE(53),
    LINES_TOTAL(79),
    GROSS_TOTAL_WITH_ALL_DISCOUNTS(388),
    PREPAID_AMOUNT(113),
    NET_TOTAL_WITH_ALL_DISCOUNTS(389),
    VAT_TOTAL(176);


    private int xmlValue;

    TotalSummaryType(int xmlValue) {
        this.xmlValue = xmlValue;
    }

    public String getXmlValue() {
        return String.valueOf(xmlValue);
    }
}
