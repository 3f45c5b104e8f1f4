/*
 * Writes one CSV row per delivered-product summary from OrdersWithoutInvoiceReportDataSource, not
 * per receiver. Each row holds the purchaser, the receiver name, the product, the quantity, the
 * unit net price, the net value, the tax and the gross value, which fills the eight header columns
 * in order. Every numeric column goes through the private toString helper.
 */
package si.quasara.blagajna.order.report.exportbyreceiver;

import com.csvreader.CsvWriter;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.Iterator;

import org.jetbrains.annotations.NotNull;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.order.gui.edit.OrdersWithoutInvoiceReportDataSource;

public class VivoLekExportOrderByReceivers2 extends AbstractReportByReceivers<OrdersWithoutInvoiceReportDataSource> {

    private static final String[] HEADER_ROW =
            {"Firma", "Prejemnik", "Artikel", "Količina", "Cena", "Vrednost", "DDV", "Vrednost z DDV"};

    private int row;

    public VivoLekExportOrderByReceivers2(SalesOrder order) {
        super(order);
    }

    @Override
    @NotNull
    protected OrdersWithoutInvoiceReportDataSource generateDataSource(SalesOrder order) {
        return new OrdersWithoutInvoiceReportDataSource(order);
    }

    @Override
    protected void writeData(CsvWriter writer) throws IOException {
        // Rows appear in the order the data source's iterator yields them, and each summary
        // becomes exactly one record.
        for(Iterator<OrdersWithoutInvoiceReportDataSource.DeliveredProductSummary> iterator = getDataSource().iterator(); iterator.hasNext(); ) {
            OrdersWithoutInvoiceReportDataSource.DeliveredProductSummary summary = iterator.next();
            String[] csvRecord = buildCsvRecord(summary);
            writer.writeRecord(csvRecord);
        }
    }

    protected String[] buildCsvRecord(OrdersWithoutInvoiceReportDataSource.DeliveredProductSummary summary) {
        return new String[]{
                getDataSource().getSaleOrder().getPurchaser().getName(),
                summary.getDeliveryReceiverName(),
                summary.getProductName(),
                toString(summary.getAmount()),
                toString(summary.getNetPricePerUnit()),
                toString(summary.getNetPrice()),
                toString(summary.getTaxAmount()),
                toString(summary.getGrossPrice())
        };
    }

    /**
     * Every numeric column, the quantity included, is formatted by the same I18n.i18n call with
     * the argument 2, so all of them share one format.
     */
    private String toString(BigDecimal amount) {
        return I18n.i18n(amount, 2);
    }

    @Override
    protected String[] getHeaderRow() {
        return HEADER_ROW;
    }
}
