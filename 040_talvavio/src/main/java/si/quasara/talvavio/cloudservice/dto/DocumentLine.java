/*
 * A mutable holder for one item line of a document: EAN, name, price, amount, VAT and discount,
 * plus level, unit, wight and a reference to another document by type, date and name. It only
 * stores what it is given; level, unit, wight and the three reference fields have setters but no
 * getters here.
 */
package si.quasara.talvavio.cloudservice.dto;

import java.math.BigDecimal;
import java.util.Date;

/**
 * One item line of a document; amounts and percentages as in the CSV data.
 */
public class DocumentLine {

    private String ean;
    private String name;
    /**
     * The int fields (level, unit, referenceDocumentType) read as 0 when never set, while the
     * other fields stay null.
     */
    private int level;
    private BigDecimal price;
    private BigDecimal amount;
    private int unit;
    private BigDecimal wight;
    private BigDecimal vat;
    private BigDecimal discount;
    private int referenceDocumentType;
    /**
     * Stored as passed in; Date is mutable, so a caller that changes the object later changes this
     * line too.
     */
    private Date referenceDocumentDate;
    private String referenceDocumentName;

    public String getEAN() {
        return ean;
    }

    public void setEAN(String ean) {
        this.ean = ean;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public void setPrice(BigDecimal price) {
        this.price = price;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public void setAmount(BigDecimal amount) {
        this.amount = amount;
    }

    public void setUnit(int unit) {
        this.unit = unit;
    }

    public void setWight(BigDecimal wight) {
        this.wight = wight;
    }

    public BigDecimal getVAT() {
        return vat;
    }

    public void setVAT(BigDecimal vat) {
        this.vat = vat;
    }

    public BigDecimal getDiscount() {
        return discount;
    }

    public void setDiscount(BigDecimal discount) {
        this.discount = discount;
    }

    public void setReferenceDocumentType(int referenceDocumentType) {
        this.referenceDocumentType = referenceDocumentType;
    }

    public void setReferenceDocumentDate(Date referenceDocumentDate) {
        this.referenceDocumentDate = referenceDocumentDate;
    }

    public void setReferenceDocumentName(String referenceDocumentName) {
        this.referenceDocumentName = referenceDocumentName;
    }
}
