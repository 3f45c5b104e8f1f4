/*
 * Writes one CSV row per receiver that sums up the whole group order for them. Each row holds the
 * purchaser's name, the receiver's registration number and full name, the total quantity over all
 * their lines, the summed gross total and how many order lines were merged for them.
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

public class NjamkoExportOrderByReceivers extends AbstractReportByReceivers<ReportByReceiversDataSource> {

    private static final String[] HEADER_ROW =
            {"Podjetje", "Matična številka", "Uporabnik", "Število malic", "Bruto znesek", "Število računov"};


    public NjamkoExportOrderByReceivers(SalesOrder data) {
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

    @Override
    protected void writeData(CsvWriter writer) throws IOException {
        for(ReportByReceiversData receiverData: getDataSource().getData().values()) {
            // Null is passed for the product because buildCsvRecord here ignores both its product
            // and map arguments and reads everything from receiverData.
            String[] csvRecord = buildCsvRecord(receiverData, null, receiverData.getProductQuantities());
            writer.writeRecord(csvRecord);
        }
    }

    protected String[] buildCsvRecord(ReportByReceiversData receiverData, CatalogProduct product,
                                      Map<CatalogProduct, BigDecimal> productQuantities) {
        // longValue drops any fraction, so a summed quantity of 2.5 is written as 2. The last
        // column is the size of the receiver's order line list, with one entry per merged line.
        return new String[]{
                getDataSource().getOrder().getPurchaser().getName(),
                receiverData.getRegistrationNumber(),
                receiverData.getFullName(),
                String.valueOf(receiverData.getQuantity().longValue()),
                I18n.i18n(receiverData.getSumGrossTotal()),
                String.valueOf(receiverData.getOrderLines().size())
        };
    }

}
