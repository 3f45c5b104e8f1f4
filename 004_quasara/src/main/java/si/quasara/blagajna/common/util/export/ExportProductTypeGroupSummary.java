/*
 * Adds up the gross amounts of one product type group on one invoice, keeping a separate TaxLine
 * for each tax type. The constructor opens the first line, and addAmounts either extends an
 * existing line or opens a new one. The net and gross totals are sums over all the lines.
 */
package si.quasara.blagajna.common.util.export;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.order.data.TaxLine;
import si.quasara.blagajna.product.data.TaxType;

public class ExportProductTypeGroupSummary {
    private Long invoiceId;
    private Long productTypeGroupId;
    private String productTypeGroupName;
    private String productTypeGroupCode;
    /**
     * Holds one TaxLine per TaxType, so amounts taxed at different rates stay apart until the
     * totals are taken.
     */
    private Map<TaxType, TaxLine> amountsByTaxType = new HashMap<TaxType, TaxLine>();

    public ExportProductTypeGroupSummary(Long invoiceId, Long productTypeGroupId,
            String productTypeGroupName, String productTypeGroupCode,
            TaxType taxType, BigDecimal grossAmountInInvoiceCurrency) {
        this.invoiceId = invoiceId;
        this.productTypeGroupId = productTypeGroupId;
        this.productTypeGroupName = productTypeGroupName;
        this.productTypeGroupCode = productTypeGroupCode;
        this.amountsByTaxType.put(taxType, new TaxLine(taxType, new Money(grossAmountInInvoiceCurrency)));
    }
    
    public Long getInvoiceId() {
        return invoiceId;
    }
    
    public Long getProductTypeGroupId() {
        return productTypeGroupId;
    }
    
    public String getProductTypeGroupName() {
        return productTypeGroupName;
    }
    
    public String getProductTypeGroupCode() {
        return productTypeGroupCode;
    }
    
    /**
     * Adds each line's net total, starting from zero. How net is derived from the gross amount is
     * left to TaxLine.
     */
    public BigDecimal getNetAmountInInvoiceCurrency() {
        Money total = new Money(BigDecimal.ZERO);
        for (TaxLine taxLine : amountsByTaxType.values())
            total = total.add(taxLine.getNetTotal());
        return total.getAmount();
    }

    /**
     * Starts from zero, so a summary whose map were empty would report 0 rather than null.
     */
    public BigDecimal getGrossAmountInInvoiceCurrency() {
        Money total = new Money(BigDecimal.ZERO);
        for (TaxLine taxLine : amountsByTaxType.values())
            total = total.add(taxLine.getGrossTotal());
        return total.getAmount();
    }
    
    /**
     * A tax type not yet present gets a new TaxLine. For a type already present, the amount is
     * passed to that existing line's add.
     */
    public void addAmounts(BigDecimal grossAmount, TaxType taxType) {
        if (!amountsByTaxType.containsKey(taxType)) {
            amountsByTaxType.put(taxType, new TaxLine(taxType, new Money(grossAmount)));
        } else {
            amountsByTaxType.get(taxType).add(new Money(grossAmount));
        }
    }
}
