/*
 * Lists the two line amount kinds, each paired with the code written into the XML.
 */
package si.quasara.blagajna.eslog;

public enum LineAmountType {
    NET_AMOUNT("AAA"),
    GROSS_AMOUNT("AAB");

    private String xmlValue;

    LineAmountType(String xmlValue) {
        this.xmlValue = xmlValue;
    }

    public String getXmlValue() {
        return String.valueOf(xmlValue);
    }
}
