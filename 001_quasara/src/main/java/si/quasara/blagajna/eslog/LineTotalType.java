/*
 * Lists the line total kinds and their numeric XML codes.
 */
package si.quasara.blagajna.eslog;

public enum LineTotalType {
    LINE_INVOICE_TOTAL(38),
    DISCOUNT_AMOUNT(52),
    TAXABLE_AMOUNT(125),
    ADJUSTMENT_AMOUNT(165),
    LINE_ITEM_AMOUNT_WITHOUT_DISCOUNTS(203),
    INSTALLMENT_AMOUNT(262),
    RABATE_AMOUNT(400);

    private int xmlValue;

    LineTotalType(int xmlValue) {
        this.xmlValue = xmlValue;
    }

    /**
     * Codes are stored as ints and written out as decimal text, e.g. 38 becomes "38".
     */
    public String getXmlValue() {
        return String.valueOf(xmlValue);
    }
}
