/*
 * Writes the rows of an MgTable to a UTF-8 CSV file and supplies the file filter and extension
 * used to pick the target through the ExportMethod contract. The header row uses each column's
 * header value. It adds a blank cell after any column whose row-0 value is a Quantity, so the
 * header lines up with data rows, where each Quantity is split into amount and metric code. All
 * other cells use the table's displayed text.
 */
package si.quasara.blagajna.common.gui;

import com.csvreader.CsvWriter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.Charset;

import javax.swing.filechooser.FileFilter;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import si.quasara.blagajna.common.data.Quantity;
import si.quasara.common.file.FileExtensionFilter;
import si.quasara.common.gui.mgwidget.MgTable;

public class CSVExportMethod implements ExportMethod {

    /**
     * Cell separator. It is a comma unless setDelimiter changes it before export, because the
     * writer reads it only once, when it is created.
     */
    private char delimiter = ',';

    @Override
    public FileFilter getFileFilter() {
        return new FileExtensionFilter("csv", "CSV (Comma separated values) (*.csv)");
    }

    @Override
    public String getFileExtension() {
        return ".csv";
    }

    @Override
    public void export(MgTable table, File file) throws IOException {
        CsvWriter out = new CsvWriter(new FileOutputStream(file), delimiter, Charset.forName("UTF-8"));
        try {
            TableColumnModel columnModel = table.getColumnModel();
            for (int col = 0; col < columnModel.getColumnCount(); col++) {
                TableColumn column = columnModel.getColumn(col);
                // The header layout comes from row 0 alone, so a column whose Quantity values
                // first appear in a later row gets no second header cell, and its header and data
                // cells fall out of step.
                Object o = table.getObjectAt(0, col);
                out.write(String.valueOf(column.getHeaderValue()));

                // quantities take two columns in the output
                if (o instanceof Quantity) {
                    out.write("");
                }
            }
            out.endRecord();

            for (int row = 0; row < table.getRowCount(); row++) {
                for (int col = 0; col < columnModel.getColumnCount(); col++) {
                    Object o = table.getObjectAt(row, col);

                    // quantities are written as two columns - one for value and one for metric
                    if (o instanceof Quantity) {
                        Quantity quantity = (Quantity) o;
                        // Amount and metric code go in adjacent cells. For example, an amount of
                        // 2.5 with metric code kg is written as 2.5,kg with the default delimiter.
                        out.write(quantity.getAmount().toString());
                        out.write(quantity.getMetric().getCode());
                    } else {
                        out.write(table.getDisplayedTextAt(row, col));
                    }
                }
                out.endRecord();
            }
        } finally {
            // Closing in finally releases the file stream even when a write fails, and the
            // IOException still reaches the caller.
            out.close();
        }
    }

    void setDelimiter(char delimiter) {
        this.delimiter = delimiter;
    }
}
