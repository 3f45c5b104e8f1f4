/*
 * Writes one CSV row per receiver and product, taking the data from ReportByReceiversDataSource.
 * Each row holds the receiver's registration number and names, the product name and the summed
 * quantity of that product.
 */
package si.quasara.blagajna.order.report.exportbyreceiver;

import com.csvreader.CsvWriter;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.order.report.exportbyreceiver.ReportByReceiversDataSource.ReportByReceiversData;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;

public class DefaultExportOrderReportByReceivers extends AbstractReportByReceivers<ReportByReceiversDataSource> {

    private static final String[] HEADER_ROW =
            {"Mat.št.", "Ime", "Priimek", "Artikel", "Količina"};


    public DefaultExportOrderReportByReceivers(SalesOrder data) {
        super(data);
    }

    @Override
    @NotNull
    protected ReportByReceiversDataSource generateDataSource(SalesOrder order) {
        return new ReportByReceiversDataSource(order);
    }

    @Override
    protected String[] getHeaderRow() {
        return HEADER_ROW;
    }

    protected String[] buildCsvRecord(ReportByReceiversData receiverData, CatalogProduct product,
                                      Map<CatalogProduct, BigDecimal> lines) {
        // The quantity is read back from the same map whose key set is being iterated, so it is
        // the total that addLine summed over all of the receiver's lines.
        return new String[]{
                receiverData.getRegistrationNumber(),
                receiverData.getFirstName(),
                receiverData.getLastName(),
                product.getName(),
                I18n.i18n(lines.get(product))
        };
    }

    @Override
    protected void writeData(CsvWriter writer) throws IOException {
        // Receivers come in the data map's iteration order, and a HashMap does not tie that order
        // to the order of the sub orders.
        for(ReportByReceiversData receiverData: getDataSource().getData().values()) {
            Map<CatalogProduct, BigDecimal> lines = receiverData.getProductQuantities();
            // Each distinct product of a receiver gets its own row, so a receiver with 2 of
            // product A and 1 of product B gets two rows, with quantities 2 and 1.
            for(CatalogProduct product: lines.keySet()) {
                String[] csvRecord = buildCsvRecord(receiverData, product, lines);
                writer.writeRecord(csvRecord);
            }
        }
    }

}
