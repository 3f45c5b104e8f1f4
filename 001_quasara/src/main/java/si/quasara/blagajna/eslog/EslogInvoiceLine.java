/*
 * Holds one invoice line's product, quantity, price, tax and totals as copied from an order line,
 * set only in the constructor, with two helpers for the discount.
 */
package si.quasara.blagajna.eslog;

import java.math.BigDecimal;

import si.quasara.blagajna.common.data.Discount;
import si.quasara.blagajna.common.data.Money;

public class EslogInvoiceLine {
    private String productName;
    private String productCode;
    /**
     * Quantity of the line, paired with the unit code held in metric.
     */
    private BigDecimal amount;
    private BigDecimal netUnitPrice;
    private BigDecimal taxPercentage;
    private String metric;
    /**
     * All totals arrive precomputed; nothing here derives them from quantity and price.
     */
    private Money netTotalWithoutDiscounts;
    private Money netTotalWithDiscounts;
    private Money grossTotalWithDiscounts;
    private Money taxTotal;
    /**
     * May be null; isDiscounted treats null as no discount.
     */
    private Discount discount;

    public EslogInvoiceLine(String productName, String productCode, BigDecimal amount, BigDecimal netUnitPrice, BigDecimal taxPercentage, String metric,
                            Money netTotalWithoutDiscounts, Money netTotalWithDiscounts, Money grossTotalWithDiscounts, Money taxTotal,
                            Discount discount) {
        this.productName = productName;
        this.productCode = productCode;
        this.amount = amount;
        this.netUnitPrice = netUnitPrice;
        this.taxPercentage = taxPercentage;
        this.metric = metric;
        this.netTotalWithoutDiscounts = netTotalWithoutDiscounts;
        this.netTotalWithDiscounts = netTotalWithDiscounts;
        this.grossTotalWithDiscounts = grossTotalWithDiscounts;
        this.taxTotal = taxTotal;
        this.discount = discount;
    }

    public String getProductName() {
        return productName;
    }

    public String getProductCode() {
        return productCode;
    }

    public BigDecimal getAmount() {
        return amount;
    }

    public BigDecimal getNetUnitPrice() {
        return netUnitPrice;
    }

    public BigDecimal getTaxPercentage() {
        return taxPercentage;
    }

    public String getMetric() {
        return metric;
    }

    public Money getNetTotalWithoutDiscounts() {
        return netTotalWithoutDiscounts;
    }

    public Money getNetTotalWithDiscounts() {
        return netTotalWithDiscounts;
    }

    public Money getGrossTotalWithDiscounts() {
        return grossTotalWithDiscounts;
    }

    public Money getTaxTotal() {
        return taxTotal;
    }

    public Discount getDiscount() {
        return discount;
    }

    /**
     * Applies the discount to the net price of one unit, wrapped as Money, and not to a line
     * total, so the result is a per-unit amount.
     */
    public Money getDiscountAmount() {
        return discount.getDiscountValue(new Money(netUnitPrice));
    }

    /**
     * A null discount and a zero discount both count as not discounted.
     */
    public boolean isDiscounted() {
        return discount != null && discount.isNotZero();
    }
}
