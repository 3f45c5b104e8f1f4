/*
 * Refund owner kinds, each paired with the text that stands for it in XML, with a lookup from that
 * text back to the constant.
 */
package si.quasara.edavki.bon.service.dto.document;

public enum RefundOwnerType {
    ID_DOCUMENT_IDENTIFICATION("ServiceProviderManual"),
    MOBILE_APP_IDENTIFICATION("ServiceProviderEdp"),
    NO_IDENTIFICATION("Guest");

    private String xmlValue;

    RefundOwnerType(String xmlValue) {
        this.xmlValue = xmlValue;
    }

    public String getXmlValue() {
        return xmlValue;
    }

    /**
     * Scans every constant in order; text that matches none of them, including null, throws
     * IllegalArgumentException.
     */
    public static RefundOwnerType fromXmlValue(String xmlValue) {
        for (RefundOwnerType value : RefundOwnerType.values()) {
            if (value.getXmlValue().equals(xmlValue)) {
                return value;
            }
        }
        throw new IllegalArgumentException("No RefundOwnerType for XmLValue " + xmlValue);
    }
}
