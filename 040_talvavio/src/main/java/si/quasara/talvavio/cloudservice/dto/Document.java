/*
 * A mutable holder for one document's header, customer and supplier data and its item lines.
 * Header and supplier fields come from the six-argument constructor or the setters, and lines are
 * appended with addDocumentLine and read back with getLines. Nothing is computed or checked.
 * readStatus and customerBUStreet can be set but have no getter in this class.
 */
package si.quasara.talvavio.cloudservice.dto;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A document as read from or sent to the service: header, customer, supplier and item lines.
 */
public class Document {

    private String id;
    private DocumentAttribute readStatus;
    private int type;
    private String number;
    private Date date;
    private Date serviceDate;
    private BigDecimal amount;
    private String customerName;
    private String customerVAT;
    private String customerBUStreet;
    private String supplierName;
    private String supplierVAT;
    /**
     * Final, so the list object is never swapped; getLines and addDocumentLine both work on this
     * one instance.
     */
    private final List<DocumentLine> lines = new ArrayList<>();

    /**
     * Every reference field stays null, type is 0 and lines is empty until the setters fill them.
     */
    public Document() {
    }

    /**
     * Sets only these six fields; id, readStatus, amount and all customer fields stay null, and
     * lines starts empty.
     */
    public Document(String number, int type, Date date, Date serviceDate, String supplierName, String supplierVAT) {
        this.number = number;
        this.type = type;
        this.date = date;
        this.serviceDate = serviceDate;
        this.supplierName = supplierName;
        this.supplierVAT = supplierVAT;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setReadStatus(DocumentAttribute readStatus) {
        this.readStatus = readStatus;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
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

    public Date getServiceDate() {
        return serviceDate;
    }

    public void setServiceDate(Date serviceDate) {
        this.serviceDate = serviceDate;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public String getCustomerName() {
        return customerName;
    }

    public void setCustomerName(String customerName) {
        this.customerName = customerName;
    }

    public String getCustomerVAT() {
        return customerVAT;
    }

    public void setCustomerVAT(String customerVAT) {
        this.customerVAT = customerVAT;
    }

    public void setCustomerBUStreet(String customerBUStreet) {
        this.customerBUStreet = customerBUStreet;
    }

    public String getSupplierName() {
        return supplierName;
    }

    public void setSupplierName(String supplierName) {
        this.supplierName = supplierName;
    }

    public String getSupplierVAT() {
        return supplierVAT;
    }

    public void setSupplierVAT(String supplierVAT) {
        this.supplierVAT = supplierVAT;
    }

    /**
     * Returns the live list, not a copy, so lines a caller adds or removes through it change this
     * document.
     */
    public List<DocumentLine> getLines() {
        return lines;
    }

    /**
     * Appends without any check, so a null line or the same line added twice is stored as given.
     */
    public void addDocumentLine(DocumentLine line) {
        lines.add(line);
    }
}
