/*
 * Base class for CSV exports of a group order by receiver. The constructor rejects orders that are
 * not group orders and builds the aggregated data source at once, so receiver validation errors
 * show up on construction. export asks the user for a target file and encoding. It then writes the
 * subclass's header row, followed by the rows from writeData, which by default calls
 * buildCsvRecord once per receiver and product.
 */
package si.quasara.blagajna.order.report.exportbyreceiver;

import com.csvreader.CsvWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.Charset;
import java.util.Map;

import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.order.data.SalesOrderType;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.common.file.FileExtensionFilter;
import si.quasara.common.gui.mgwidget.FileChooserDialogAnswer;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.util.FileUtils;

public abstract class AbstractReportByReceivers implements ExportOrderByReceivers {

    protected ReportByReceiversDataSource dataSource;

    public AbstractReportByReceivers(SalesOrder order) {
        // This check runs before the data source is built, so an order that is not a group order
        // is never aggregated.
        if (order.getSalesOrderType() != SalesOrderType.GROUP)
            throw new RuntimeException("Export by receivers is possible only on group order. " +
                    "Current order type is " + order.getSalesOrderType());
        this.dataSource = new ReportByReceiversDataSource(order);
    }

    public void export() throws IOException {
        FileExtensionFilter fileFilter = new FileExtensionFilter("csv", "CSV datoteka");
        FileChooserDialogAnswer answer =
                MgOptionPane.showFileChooserDialog(null, "Izberi datoteko za izvoz",
                "CSV izvoz poročila po prejemnikih", fileFilter, true);

        // Nothing is written when the dialog is dismissed without a choice.
        if (answer.hasAnswer()) {
            Charset encoding = answer.getEncoding();
            File file = answer.getFile();

            //Append extension if needed
            file = appendExtensionIfNeeded(file);

            CsvWriter writer = new CsvWriter(new FileOutputStream(file), ';', encoding);
            try {
                writer.writeRecord(getHeaderRow());
                writeData(writer, dataSource.getData());
            } finally {
                // Closing in finally releases the output file even if writing a record throws.
                writer.close();
            }
        }
    }

    private File appendExtensionIfNeeded(File file) {
        // The comparison ignores case, so "Report.CSV" is kept as it is while "report.txt" becomes
        // "report.txt.csv".
        String extension = FileUtils.getExtension(file);
        if (!extension.equalsIgnoreCase("CSV"))
            return new File(file.getAbsolutePath() + ".csv");
        else
            return file;
    }

    protected void writeData(CsvWriter writer,
                             Map<String, ReportByReceiversDataSource.ReportByReceiversData> data)
            throws IOException {

        // Rows follow HashMap iteration order, so receivers and products come out unsorted; each
        // receiver and product pair yields one record.
        for (ReportByReceiversDataSource.ReportByReceiversData receiverData : data.values()) {
            Map<CatalogProduct, BigDecimal> lines = receiverData.getProductQuantities();
            for (CatalogProduct product : lines.keySet()) {
                String[] csvRecord = buildCsvRecord(receiverData, product, lines);
                writer.writeRecord(csvRecord);
            }
        }
    }

    /**
     * The receiver's whole quantity map is passed in, so an implementation can look up the
     * product's summed quantity.
     */
    protected abstract String[] buildCsvRecord(ReportByReceiversDataSource.ReportByReceiversData receiverData, CatalogProduct product, Map<CatalogProduct, BigDecimal> productQuantities);

    protected abstract String[] getHeaderRow();
}
