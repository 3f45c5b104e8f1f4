/*
 * A plain in-memory statement document: a header with location, number, date, globalDimension1Code
 * and customer, plus ordered lists of lines and of payments. The lists start empty and grow only
 * through addDocumentLine and addDocumentPayment. Their getters return the lists themselves, so a
 * caller who changes one changes the document. The SOAP service test fills one this way for
 * createDocument and gets one back from getDocument.
 */
package si.quasara.harveynorman.dto;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Statistics document
 * - header with its lines and payments
 */

public class Document {

    private String location;
    private String number;
    private Date date;
    private String globalDimension1Code;
    private String customerId;
    /**
     * Created with the object, so the add methods and the getters never meet a null list.
     */
    private List<DocumentLine> documentLines = new ArrayList<>();
    private List<DocumentPayment> documentPayments = new ArrayList<>();

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getGlobalDimension1Code() {
        return globalDimension1Code;
    }

    public void setGlobalDimension1Code(String globalDimension1Code) {
        this.globalDimension1Code = globalDimension1Code;
    }

    public String getCustomerId() {
        return customerId;
    }

    public void setCustomerId(String customerId) {
        this.customerId = customerId;
    }

    public List<DocumentLine> getDocumentLines() {
        return documentLines;
    }

    public void addDocumentLine(DocumentLine documentLine) {
        documentLines.add(documentLine);
    }

    public List<DocumentPayment> getDocumentPayments() {
        return documentPayments;
    }

    public void addDocumentPayment(DocumentPayment documentPayment) {
        documentPayments.add(documentPayment);
    }
}
