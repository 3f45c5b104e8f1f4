/*
 * Holds one line of a Document: product and VAT posting groups plus the sales amount including VAT
 * and the VAT amount, as exact BigDecimal values. The converters copy each field to and from the
 * SOAP line record, productGroup to the general product posting group and vatGroup to the VAT
 * product posting group.
 */
package si.quasara.harveynorman.dto;

import java.math.BigDecimal;

/**
 * Documents line
 * - order line
 */

public class DocumentLine {

    private String productGroup;
    private String vatGroup;
    private BigDecimal salesAmountIncludingVAT;
    private BigDecimal vatAmount;

    public DocumentLine() {
    }

    /**
     * Both amounts are BigDecimal, so swapping them still compiles;
     * StatementHeaderExtToDocumentConverter relies on this order, sales amount before VAT amount.
     */
    public DocumentLine(String productGroup, String vatGroup, BigDecimal salesAmountIncludingVAT, BigDecimal vatAmount) {
        this.productGroup = productGroup;
        this.vatGroup = vatGroup;
        this.salesAmountIncludingVAT = salesAmountIncludingVAT;
        this.vatAmount = vatAmount;
    }

    public String getProductGroup() {
        return productGroup;
    }

    public void setProductGroup(String productGroup) {
        this.productGroup = productGroup;
    }

    public String getVatGroup() {
        return vatGroup;
    }

    public void setVatGroup(String vatGroup) {
        this.vatGroup = vatGroup;
    }

    public BigDecimal getSalesAmountIncludingVAT() {
        return salesAmountIncludingVAT;
    }

    public void setSalesAmountIncludingVAT(BigDecimal salesAmountIncludingVAT) {
        this.salesAmountIncludingVAT = salesAmountIncludingVAT;
    }

    public BigDecimal getVatAmount() {
        return vatAmount;
    }

    public void setVatAmount(BigDecimal vatAmount) {
        this.vatAmount = vatAmount;
    }
}
