/*
 * Lists the header fields that a filter can name, each tied to its exact XML spelling. value()
 * gives that spelling, and fromValue maps a spelling back to its constant.
 */
package si.quasara.harveynorman.service;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java-Class for StatementHeaderExt_Fields.
 */

@XmlType(name = "StatementHeaderExt_Fields")
@XmlEnum
public enum StatementHeaderExtFields {

    @XmlEnumValue("Location_Code")
    LOCATION_CODE("Location_Code"),
    @XmlEnumValue("Document_No")
    DOCUMENT_NO("Document_No"),
    @XmlEnumValue("Status")
    STATUS("Status"),
    @XmlEnumValue("Posting_Date")
    POSTING_DATE("Posting_Date"),
    @XmlEnumValue("Gen_Bus_Posting_Group")
    GEN_BUS_POSTING_GROUP("Gen_Bus_Posting_Group"),
    @XmlEnumValue("Global_Dimension_1_Code")
    GLOBAL_DIMENSION_1_CODE("Global_Dimension_1_Code"),
    @XmlEnumValue("Global_Dimension_2_Code")
    GLOBAL_DIMENSION_2_CODE("Global_Dimension_2_Code"),
    @XmlEnumValue("Global_Dimension_3_Code")
    GLOBAL_DIMENSION_3_CODE("Global_Dimension_3_Code"),
    @XmlEnumValue("Global_Dimension_4_Code")
    GLOBAL_DIMENSION_4_CODE("Global_Dimension_4_Code"),
    @XmlEnumValue("Global_Dimension_5_Code")
    GLOBAL_DIMENSION_5_CODE("Global_Dimension_5_Code"),
    @XmlEnumValue("Global_Dimension_7_Code")
    GLOBAL_DIMENSION_7_CODE("Global_Dimension_7_Code"),
    @XmlEnumValue("External_Document_No")
    EXTERNAL_DOCUMENT_NO("External_Document_No");
    private final String value;

    StatementHeaderExtFields(String v) {
        value = v;
    }

    /**
     * Searches the twelve constants in order using exact, case-sensitive equals. For example,
     * fromValue("Document_No") returns DOCUMENT_NO, while "document_no" or null matches nothing
     * and throws IllegalArgumentException with the input as its message.
     */
    public static StatementHeaderExtFields fromValue(String v) {
        for (StatementHeaderExtFields c : StatementHeaderExtFields.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

    public String value() {
        return value;
    }
}
