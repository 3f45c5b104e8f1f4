/*
 * A tax summary from BasicTaxSummary, tagged with the id of the invoice it was created for.
 */
package si.quasara.blagajna.common.util.export;

import java.math.BigDecimal;

import si.quasara.blagajna.product.data.TaxType;

public class ExportTaxSummary extends BasicTaxSummary {

    private Long invoiceId;

    public ExportTaxSummary(Long invoiceId, TaxType taxType, BigDecimal grossAmount) {
        super(taxType, grossAmount);
        this.invoiceId = invoiceId;
    }

    public Long getInvoiceId(){
        return invoiceId;
    }

}
