/*
 * Holds one statement header as exchanged with the service: identifying values (key, location,
 * document number), status and posting data, dimension codes, and seven nested collections of
 * lines and related records. JAXB reads and writes the fields directly because access is by field.
 * The getters and setters are plain pass-throughs for Java code, with no checking or copying. The
 * type appears singly in ReadResult and ReadByRecIdResult, and as repeated entries in
 * StatementHeaderExtList.
 */
package si.quasara.harveynorman.service;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * propOrder sets the element order on output and must list every bound field exactly once. JAXB
 * refuses to build a context if a field is added or renamed without updating this list. The type
 * has no root element annotation, so it is only ever written as a child of another element.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "StatementHeaderExt", propOrder = {
        "key",
        "locationCode",
        "documentNo",
        "status",
        "postingDate",
        "genBusPostingGroup",
        "globalDimension1Code",
        "globalDimension2Code",
        "globalDimension3Code",
        "globalDimension4Code",
        "globalDimension5Code",
        "globalDimension7Code",
        "externalDocumentNo",
        "statementLinesExternal",
        "safeStatementLineForm",
        "statementShipmentLineForm",
        "statementIncExpExternalForm",
        "statementLinesExternalSpec",
        "statementNivelationExternal",
        "statementDivisionExternal"
})
public class StatementHeaderExt {

    // The key is optional and has no constant in StatementHeaderExtFields, so a
    // StatementHeaderExtFilter cannot name it. It is carried as a plain string.
    @XmlElement(name = "Key")
    protected String key;
    @XmlElement(name = "Location_Code")
    protected String locationCode;
    @XmlElement(name = "Document_No")
    protected String documentNo;
    // Status is bound to an enum type and carried in the XML as its string form, as the schema
    // type string declares.
    @XmlElement(name = "Status")
    @XmlSchemaType(name = "string")
    protected Status status;
    // The posting date is kept as the text received, not parsed into a date type. Any code that
    // compares or calculates with it must parse it first.
    @XmlElement(name = "Posting_Date")
    @XmlSchemaType(name = "string")
    protected String postingDate;
    @XmlElement(name = "Gen_Bus_Posting_Group")
    protected String genBusPostingGroup;
    // Dimension codes 1 to 5 and 7 each map to their own element. All of them are optional strings
    // and stay null when the element is absent.
    @XmlElement(name = "Global_Dimension_1_Code")
    protected String globalDimension1Code;
    @XmlElement(name = "Global_Dimension_2_Code")
    protected String globalDimension2Code;
    @XmlElement(name = "Global_Dimension_3_Code")
    protected String globalDimension3Code;
    @XmlElement(name = "Global_Dimension_4_Code")
    protected String globalDimension4Code;
    @XmlElement(name = "Global_Dimension_5_Code")
    protected String globalDimension5Code;
    @XmlElement(name = "Global_Dimension_7_Code")
    protected String globalDimension7Code;
    @XmlElement(name = "External_Document_No")
    protected String externalDocumentNo;
    // Each collection field holds a list wrapper object rather than a java.util.List, so each
    // collection appears as one wrapper element in the XML. A null field means that element is
    // left out on output.
    @XmlElement(name = "StatementLinesExternal")
    protected StatementLinesExternalList statementLinesExternal;
    // Element names and Java types do not always match for these collections. Here the element
    // SafeStatementLineForm carries a StatementPaymentExternalList, so check the type on each
    // field before mapping XML names to classes.
    @XmlElement(name = "SafeStatementLineForm")
    protected StatementPaymentExternalList safeStatementLineForm;
    @XmlElement(name = "StatementShipmentLineForm")
    protected StatementShipmentExternalList statementShipmentLineForm;
    @XmlElement(name = "StatementIncExpExternalForm")
    protected StatementIncExpExternalList statementIncExpExternalForm;
    @XmlElement(name = "StatementLinesExternalSpec")
    protected StatementLinesExternalSpecList statementLinesExternalSpec;
    @XmlElement(name = "StatementNivelationExternal")
    protected StatementNivelationExternalList statementNivelationExternal;

    // StatementDivisionExternal carries an InvoiceDivisionExtRclEdList. It is last in propOrder,
    // so it is written after every other element.
    @XmlElement(name = "StatementDivisionExternal")
    protected InvoiceDivisionExtRclEdList statementDivisionExternal;

    // The accessors below return and assign fields directly, with no defaults. A header created
    // through ObjectFactory reports null for every value until it is set or unmarshalled.
    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getLocationCode() {
        return locationCode;
    }

    public void setLocationCode(String locationCode) {
        this.locationCode = locationCode;
    }

    public String getDocumentNo() {
        return documentNo;
    }

    public void setDocumentNo(String documentNo) {
        this.documentNo = documentNo;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public String getPostingDate() {
        return postingDate;
    }

    public void setPostingDate(String postingDate) {
        this.postingDate = postingDate;
    }

    public String getGenBusPostingGroup() {
        return genBusPostingGroup;
    }

    public void setGenBusPostingGroup(String genBusPostingGroup) {
        this.genBusPostingGroup = genBusPostingGroup;
    }

    public String getGlobalDimension1Code() {
        return globalDimension1Code;
    }

    public void setGlobalDimension1Code(String globalDimension1Code) {
        this.globalDimension1Code = globalDimension1Code;
    }

    public String getGlobalDimension2Code() {
        return globalDimension2Code;
    }

    public void setGlobalDimension2Code(String globalDimension2Code) {
        this.globalDimension2Code = globalDimension2Code;
    }

    public String getGlobalDimension3Code() {
        return globalDimension3Code;
    }

    public void setGlobalDimension3Code(String globalDimension3Code) {
        this.globalDimension3Code = globalDimension3Code;
    }

    public String getGlobalDimension4Code() {
        return globalDimension4Code;
    }

    public void setGlobalDimension4Code(String globalDimension4Code) {
        this.globalDimension4Code = globalDimension4Code;
    }

    public String getGlobalDimension5Code() {
        return globalDimension5Code;
    }

    public void setGlobalDimension5Code(String globalDimension5Code) {
        this.globalDimension5Code = globalDimension5Code;
    }

    public String getGlobalDimension7Code() {
        return globalDimension7Code;
    }

    public void setGlobalDimension7Code(String globalDimension7Code) {
        this.globalDimension7Code = globalDimension7Code;
    }

    public String getExternalDocumentNo() {
        return externalDocumentNo;
    }

    public void setExternalDocumentNo(String externalDocumentNo) {
        this.externalDocumentNo = externalDocumentNo;
    }

    // Returns the stored wrapper itself, not a copy, so edits made through it change this header
    // and appear when the header is next marshalled.
    public StatementLinesExternalList getStatementLinesExternal() {
        return statementLinesExternal;
    }

    public void setStatementLinesExternal(StatementLinesExternalList statementLinesExternal) {
        this.statementLinesExternal = statementLinesExternal;
    }

    public StatementPaymentExternalList getSafeStatementLineForm() {
        return safeStatementLineForm;
    }

    public void setSafeStatementLineForm(StatementPaymentExternalList safeStatementLineForm) {
        this.safeStatementLineForm = safeStatementLineForm;
    }

    public StatementShipmentExternalList getStatementShipmentLineForm() {
        return statementShipmentLineForm;
    }

    public void setStatementShipmentLineForm(StatementShipmentExternalList statementShipmentLineForm) {
        this.statementShipmentLineForm = statementShipmentLineForm;
    }

    public StatementIncExpExternalList getStatementIncExpExternalForm() {
        return statementIncExpExternalForm;
    }

    public void setStatementIncExpExternalForm(StatementIncExpExternalList statementIncExpExternalForm) {
        this.statementIncExpExternalForm = statementIncExpExternalForm;
    }

    public StatementLinesExternalSpecList getStatementLinesExternalSpec() {
        return statementLinesExternalSpec;
    }

    public void setStatementLinesExternalSpec(StatementLinesExternalSpecList statementLinesExternalSpec) {
        this.statementLinesExternalSpec = statementLinesExternalSpec;
    }

    public StatementNivelationExternalList getStatementNivelationExternal() {
        return statementNivelationExternal;
    }

    public void setStatementNivelationExternal(StatementNivelationExternalList statementNivelationExternal) {
        this.statementNivelationExternal = statementNivelationExternal;
    }

    public InvoiceDivisionExtRclEdList getStatementDivisionExternal() {
        return statementDivisionExternal;
    }

    public void setStatementDivisionExternal(InvoiceDivisionExtRclEdList statementDivisionExternal) {
        this.statementDivisionExternal = statementDivisionExternal;
    }
}
