/*
 * Per-product variant of the receiver export: it writes one row for each receiver and product,
 * giving the receiver's identity, the product name and the quantity summed over that receiver's
 * lines.
 */
package si.quasara.blagajna.order.report.exportbyreceiver;

import java.math.BigDecimal;
import java.util.Map;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;

public class DefaultExportOrderReportByReceivers extends AbstractReportByReceivers {

    /**
     * Five columns, in the same order as the fields returned by buildCsvRecord.
     */
    private static final String[] HEADER_ROW = new String[] {"Mat.\u0161t.", "Ime", "Priimek", "Artikel", "Koli\u010dina"};

    public DefaultExportOrderReportByReceivers(SalesOrder data) {
        super(data);
    }

    @Override
    protected String[] getHeaderRow() {
        return HEADER_ROW;
    }

    @Override
    protected String[] buildCsvRecord(ReportByReceiversDataSource.ReportByReceiversData receiverData,
                                      CatalogProduct product,
                                      Map<CatalogProduct, BigDecimal> lines) {
        // The quantity is the per-product total; for example, lines of 2 and 3 of one product give
        // a single row showing 5.
        return new String[] {
                receiverData.getRegistrationNumber(),
                receiverData.getFirstName(),
                receiverData.getLastName(),
                product.getName(),
                I18n.i18n(lines.get(product))
        };
    }
}
