/*
 * One line of a BK document. identCode names a catalog product, and quantity and price are
 * BigDecimal, so decimal amounts are sent exactly.
 */
package si.quasara.opal.dto;

import java.math.BigDecimal;

/**
 * A line of a document: product code, quantity and unit price.
 */
public class DocumentItem {

    private String identCode;
    private BigDecimal quantity;
    private BigDecimal price;

    /**
     * Leaves every field null, for Jackson.
     */
    public DocumentItem() {
    }

    /**
     * Sets all three fields at once, so a line is ready to add to DocumentBK.getItems().
     */
    public DocumentItem(String identCode, BigDecimal quantity, BigDecimal price) {
        this.identCode = identCode;
        this.quantity = quantity;
        this.price = price;
    }

    public String getIdentCode() {
        return identCode;
    }

    public void setIdentCode(String identCode) {
        this.identCode = identCode;
    }

    public BigDecimal getQuantity() {
        return quantity;
    }

    public void setQuantity(BigDecimal quantity) {
        this.quantity = quantity;
    }

    public BigDecimal getPrice() {
        return price;
    }

    public void setPrice(BigDecimal price) {
        this.price = price;
    }
}
