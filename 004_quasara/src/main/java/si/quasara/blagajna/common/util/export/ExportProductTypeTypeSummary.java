/*
 * Adds up the gross amounts of one ProductTypeType on one invoice, keeping one TaxLine per tax
 * type. The constructor opens the first line, and addAmounts extends a line or adds a new one. The
 * net and gross getters sum the matching totals over every line, starting from zero.
 */
package si.quasara.blagajna.common.util.export;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.order.data.TaxLine;
import si.quasara.blagajna.product.data.ProductTypeType;
import si.quasara.blagajna.product.data.TaxType;

public class ExportProductTypeTypeSummary {
    private Long invoiceId;
    private ProductTypeType productTypeType;
    private Map<TaxType, TaxLine> amountsByTaxType = new HashMap<TaxType, TaxLine>();
    
    public ExportProductTypeTypeSummary(Long invoiceId, ProductTypeType productTypeType,
            TaxType taxType, BigDecimal grossAmountInInvoiceCurrency) {
        this.invoiceId = invoiceId;
        this.productTypeType = productTypeType;
        this.amountsByTaxType.put(taxType, new TaxLine(taxType, new Money(grossAmountInInvoiceCurrency)));
    }
    
    public Long getInvoiceId() {
        return invoiceId;
    }
    
    public ProductTypeType getProductTypeType() {
        return productTypeType;
    }
    
    /**
     * The net comes from each TaxLine's own net total. This class never computes tax itself.
     */
    public BigDecimal getNetAmountInInvoiceCurrency() {
        Money total = new Money(BigDecimal.ZERO);
        for (TaxLine taxLine : amountsByTaxType.values())
            total = total.add(taxLine.getNetTotal());
        return total.getAmount();
    }

    public BigDecimal getGrossAmountInInvoiceCurrency() {
        Money total = new Money(BigDecimal.ZERO);
        for (TaxLine taxLine : amountsByTaxType.values())
            total = total.add(taxLine.getGrossTotal());
        return total.getAmount();
    }
    
    /**
     * The first amount for a tax type creates that type's line. Later amounts for the same type
     * are passed to that line's add.
     */
    public void addAmounts(BigDecimal grossAmount, TaxType taxType) {
        if (!amountsByTaxType.containsKey(taxType)) {
            amountsByTaxType.put(taxType, new TaxLine(taxType, new Money(grossAmount)));
        } else {
            amountsByTaxType.get(taxType).add(new Money(grossAmount));
        }
    }
}
