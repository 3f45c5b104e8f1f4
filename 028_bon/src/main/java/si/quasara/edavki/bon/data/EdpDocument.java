/*
 * Mutable bean that identifies an earlier deposited document by its number, deposit date and a
 * reason. The no-argument constructor and setters let it be filled field by field, and
 * VoidDocument carries it.
 */
package si.quasara.edavki.bon.data;

import java.util.Date;

public class EdpDocument {

    private String documentNumber;
    private Date depositedDate;
    private String reason;

    public EdpDocument() {
    }

    public EdpDocument(String documentNumber, Date depositedDate, String reason) {
        this.documentNumber = documentNumber;
        this.depositedDate = depositedDate;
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

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }
}
