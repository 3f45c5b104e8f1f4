/*
 * Writes a table's columns, in the column model's order, to a UTF-8 comma-separated file: one
 * header row, then one record per table row made of each cell's displayed text. Quantity values
 * are split into an amount cell and a metric-code cell. The writer is closed in the finally block
 * even when a write fails.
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
    public FileFilter getFileFilter() {
        return new FileExtensionFilter("csv", "CSV (Comma separated values) (*.csv)");
    }

    public String getFileExtension() {
        return ".csv";
    }

    public void export(MgTable table, File file) throws IOException {
        CsvWriter out = new CsvWriter(new FileOutputStream(file), ',', Charset.forName("UTF-8"));
        try {
            TableColumnModel columnModel = table.getColumnModel();
            for(int col=0; col<columnModel.getColumnCount(); col++) {
                TableColumn column = columnModel.getColumn(col);
                // The extra header cell depends on the first row only: a Quantity column gets a
                // blank second header cell only when row 0 holds a Quantity there.
                Object o = table.getObjectAt(0, col);
                out.write(String.valueOf(column.getHeaderValue()));
                // quantity columns take two cells: amount and metric
                if(o instanceof Quantity) {
                    out.write("");
                }
            }
            out.endRecord();

            for(int row=0; row<table.getRowCount(); row++) {
                for(int col=0; col<columnModel.getColumnCount(); col++) {
                    Object o = table.getObjectAt(row, col);
                    if(o instanceof Quantity) {
                        Quantity quantity = (Quantity) o;
                        // For example, a row with a name and a quantity of amount 2 writes three
                        // cells: the name text, "2" and the metric's code, matching the header
                        // name, title and blank.
                        out.write(quantity.getAmount().toString());
                        out.write(quantity.getMetric().getCode());
                    } else {
                        out.write(table.getDisplayedTextAt(row, col));
                    }
                }
                out.endRecord();
            }

        } finally {
            out.close();
        }
    }

}
