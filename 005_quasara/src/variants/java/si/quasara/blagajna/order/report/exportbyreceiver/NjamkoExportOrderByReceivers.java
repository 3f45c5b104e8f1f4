/*
 * Summary variant of the receiver export: it writes a single row per receiver with the purchaser,
 * the receiver's identity, the total quantity, the gross amount and the line count.
 */
package si.quasara.blagajna.order.report.exportbyreceiver;

import com.csvreader.CsvWriter;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Map;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;

public class NjamkoExportOrderByReceivers extends AbstractReportByReceivers {

    /**
     * Six columns, matching the order of the fields in buildCsvRecord.
     */
    private static final String[] HEADER_ROW = new String[] {
            "Podjetje", "Mati\u010dna \u0161tevilka", "Uporabnik", "\u0160tevilo malic", "Bruto znesek", "\u0160tevilo ra\u010dunov"
    };

    public NjamkoExportOrderByReceivers(SalesOrder data) {
        super(data);
    }

    @Override
    protected String[] getHeaderRow() {
        return HEADER_ROW;
    }

    // One summary row per receiver instead of one row per product.
    @Override
    protected void writeData(CsvWriter writer,
                             Map<String, ReportByReceiversDataSource.ReportByReceiversData> data)
            throws IOException {
        for (ReportByReceiversDataSource.ReportByReceiversData receiverData : data.values()) {
            // No single product applies to a summary row, so null is passed; buildCsvRecord
            // ignores both product arguments.
            String[] csvRecord = buildCsvRecord(receiverData, null, receiverData.getProductQuantities());
            writer.writeRecord(csvRecord);
        }
    }

    @Override
    protected String[] buildCsvRecord(ReportByReceiversDataSource.ReportByReceiversData receiverData,
                                      CatalogProduct product,
                                      Map<CatalogProduct, BigDecimal> productQuantities) {
        // The first column is the group order's purchaser, so it repeats on every row. longValue
        // drops any fraction, so a total of 2.5 prints as 2. The last column counts order lines,
        // not distinct products: two lines of one product count as 2.
        return new String[] {
                dataSource.getOrder().getPurchaser().getName(),
                receiverData.getRegistrationNumber(),
                receiverData.getFullName(),
                String.valueOf(receiverData.getQuantity().longValue()),
                I18n.i18n(receiverData.getSumGrossTotal()),
                String.valueOf(receiverData.getOrderLines().size())
        };
    }
}
