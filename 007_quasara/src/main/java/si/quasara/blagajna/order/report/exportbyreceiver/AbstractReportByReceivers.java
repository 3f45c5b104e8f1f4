/*
 * Exports a group sales order to a semicolon-separated CSV file the user picks, while subclasses
 * decide what data is collected and which rows are written. The constructor rejects any order that
 * is not a group order and then builds the data source through the subclass's generateDataSource.
 * export opens the file dialog, writes the header from getHeaderRow, then hands the body to
 * writeData and closes the writer afterwards.
 */
package si.quasara.blagajna.order.report.exportbyreceiver;

import com.csvreader.CsvWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;

import org.jetbrains.annotations.NotNull;

import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.order.data.SalesOrderType;
import si.quasara.common.file.FileExtensionFilter;
import si.quasara.common.gui.mgwidget.FileChooserDialogAnswer;
import si.quasara.common.gui.mgwidget.MgOptionPane;
import si.quasara.common.util.FileUtils;

public abstract class AbstractReportByReceivers<DATASOURCE> implements ExportOrderByReceivers {

    private DATASOURCE dataSource;

    public AbstractReportByReceivers(SalesOrder order) {
        if(order.getSalesOrderType()!= SalesOrderType.GROUP) {
            throw new RuntimeException("Export by receivers is possible only on group order. Current order type is " +
                    order.getSalesOrderType());
        }
        // This is called from the superclass constructor, so the subclass override runs before the
        // subclass's own field initializers and must not read subclass fields.
        dataSource = generateDataSource(order);
    }

    @NotNull
    protected abstract DATASOURCE generateDataSource(SalesOrder order);

    @Override
    public void export() throws IOException {
        FileExtensionFilter fileFilter = new FileExtensionFilter("csv", "CSV datoteka");
        FileChooserDialogAnswer answer =
                MgOptionPane.showFileChooserDialog(null, "Izberi datoteko za izvoz",
                        "CSV izvoz poročila po prejemnikih", fileFilter, true);
        // If the dialog returns no answer, no file is created or written.
        if(answer.hasAnswer()) {
            Charset encoding = answer.getEncoding();
            File file = answer.getFile();
            file = appendExtensionIfNeeded(file);
            CsvWriter writer = new CsvWriter(new FileOutputStream(file), ';', encoding);
            try {
                writer.writeRecord(getHeaderRow());
                writeData(writer);
            }
            finally {
                // The writer is closed in finally, so the file is released even when writeData
                // throws.
                writer.close();
            }
        }
    }

    public DATASOURCE getDataSource() {
        return dataSource;
    }

    protected abstract void writeData(CsvWriter writer) throws IOException;

    protected File appendExtensionIfNeeded(File file) {
        String extension = FileUtils.getExtension(file);
        // "report" becomes "report.csv", "report.CSV" is kept as is, and "report.txt" becomes
        // "report.txt.csv".
        if(!extension.equalsIgnoreCase("CSV")) {
            return new File(file.getAbsolutePath() + ".csv");
        }
        return file;
    }

    protected abstract String[] getHeaderRow();
}
