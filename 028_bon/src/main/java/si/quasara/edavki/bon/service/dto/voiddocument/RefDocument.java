/*
 * Carries four values written as the child elements DocumentNumber, DepositedDate, FormCode and
 * Reason. JAXB reads and writes the fields directly, so binding does not go through the getters
 * and setters.
 */
package si.quasara.edavki.bon.service.dto.voiddocument;

import java.util.Date;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

import si.quasara.edavki.bon.service.dto.DateTimeAdapter;

@XmlAccessorType(XmlAccessType.FIELD)
public class RefDocument {

    @XmlElement(name = "DocumentNumber")
    private String documentNumber;

    /**
     * DateTimeAdapter turns this Date into its XML text form and back, so the date format in the
     * output is decided there, not here.
     */
    @XmlElement(name = "DepositedDate")
    @XmlJavaTypeAdapter(DateTimeAdapter.class)
    private Date depositedDate;

    @XmlElement(name = "FormCode")
    private String formCode;

    @XmlElement(name = "Reason")
    private String reason;

    /**
     * JAXB uses this public no-argument constructor to build an empty instance before filling its
     * fields during unmarshalling.
     */
    public RefDocument() {
    }

    /**
     * Stores the arguments as given, with no checks; a null field is left out of the marshalled
     * XML.
     */
    public RefDocument(String documentNumber, Date depositedDate, String formCode, String reason) {
        this.documentNumber = documentNumber;
        this.depositedDate = depositedDate;
        this.formCode = formCode;
        this.reason = reason;
    }

    public String getDocumentNumber() {
        return documentNumber;
    }

    public void setDocumentNumber(String documentNumber) {
        this.documentNumber = documentNumber;
    }

    public Date getDepositedDate() {
        return depositedDate;
    }

    public void setDepositedDate(Date depositedDate) {
        this.depositedDate = depositedDate;
    }

    public String getFormCode() {
        return formCode;
    }

    public void setFormCode(String formCode) {
        this.formCode = formCode;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }
}
