/*
 * Maps each kind of party identifier to the qualifier code written into the XML. getXmlValue
 * returns that code, which the constructor sets once per constant.
 */
package si.quasara.blagajna.eslog;

public enum PartyDataType {
    ACCOUNTS_RECEIVABLE_NUMBER("AP"),
    EAN_CODE("API"),
    EMSO("GN"),
    INTERNAL_VENDOR_NUMBER("IA"),
    INTERNAL_CUSTOMER_NUMBER("IT"),
    PAYEE_FINANCIAL_INSTITUTION_ACC_NUMBER("PY"),
    VAT_NUMBER("VA"),
    REGISTRATION_NUMBER("XA"),
    LEGAL_ENTITY_IDENTIFIER("0199"),
    TAX_NUMBER("AHP");


    private String xmlValue;

    PartyDataType(String xmlValue) {
        this.xmlValue = xmlValue;
    }

    public String getXmlValue() {
        return xmlValue;
    }
}
