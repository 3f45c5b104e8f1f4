/*
 * Document summary for one sales order or for orders pooled by day or sales interval, starting
 * from a zero amount and adding the sales interval id and a number range object to the base
 * summary.
 */
package si.quasara.blagajna.common.util.export;

import java.math.BigDecimal;
import java.util.Date;

import si.quasara.blagajna.common.data.Currency;
import si.quasara.blagajna.order.gui.DocumentNumber;

public class ExportSalesOrderSummary extends ExportDocumentSummary {

    /**
     * Null for an order outside every sales interval; pooled summaries carry the id of their
     * interval.
     */
    private Long salesIntervalId;
    /**
     * Created with the summary and never replaced; callers update it through the getter.
     */
    private SalesIntervalInvoiceNumbersRange salesIntervalInvoiceNumbersRange = new SalesIntervalInvoiceNumbersRange();

    public ExportSalesOrderSummary(Long id, Long orderId, DocumentNumber number, Date documentTimestamp, Currency currency,
                                   ExportPartySummary purchaserSummary, ExportPartySummary vendorSummary, Long salesIntervalId, Date vatTimestamp) {
        super(id, orderId, number, documentTimestamp, vatTimestamp, BigDecimal.ZERO, currency, purchaserSummary, vendorSummary);
        this.salesIntervalId = salesIntervalId;
    }

    public Long getSalesIntervalId() {
        return salesIntervalId;
    }

    public SalesIntervalInvoiceNumbersRange getSalesIntervalInvoiceNumbersRange() {
        return salesIntervalInvoiceNumbersRange;
    }
}
