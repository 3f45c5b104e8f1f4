/*
 * Writes a table to an .xls file with one sheet. The sheet holds a header row of column headers,
 * then one row per table row, in column-model order. A Quantity-typed column takes two cells,
 * amount then metric, and its header gets an extra empty cell so the headers stay aligned with the
 * data. Cell values pass through getObjectAt, which subclasses override to transform them.
 */
package si.quasara.blagajna.common.gui;

import java.io.File;
import java.io.IOException;

import javax.swing.filechooser.FileFilter;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import si.quasara.blagajna.common.data.Quantity;
import si.quasara.blagajna.common.util.export.ExcelExporter;
import si.quasara.common.file.FileExtensionFilter;
import si.quasara.common.gui.mgwidget.MgTable;

public class ExcelExportMethod implements ExportMethod {


  @Override
  public FileFilter getFileFilter() {
    return new FileExtensionFilter("xls", "Excel (*.xls)");
  }


  @Override
  public String getFileExtension() {
    return ".xls";
  }


  @Override
  public void export(MgTable table, File file) throws IOException {
    ExcelExporter exporter = new ExcelExporter();
    // The sheet must exist before any row is added, and write runs only after all rows are in.
    exporter.addSheet("Export from Advantik");
    exportHeaderRow(table, exporter);
    exportRows(table, exporter);
    exporter.write(file);
  }


  private void exportHeaderRow(MgTable table, ExcelExporter exporter) {
    TableColumnModel columnModel = table.getColumnModel();
    exporter.addRow();
    for (int col = 0; col < columnModel.getColumnCount(); col++) {
      TableColumn column = columnModel.getColumn(col);
      exporter.addColumn(String.valueOf(column.getHeaderValue()));
      // Add 2nd column for Quantity in excel
      if (Quantity.class.isAssignableFrom(table.getColumnClass(col))) {
        exporter.addColumn("");
      }
    }
  }


  private void exportRows(MgTable table, ExcelExporter exporter) {
    TableColumnModel columnModel = table.getColumnModel();
    for (int row = 0; row < table.getRowCount(); row++) {
      exporter.addRow();
      for (int col = 0; col < columnModel.getColumnCount(); col++) {
        Object o = getObjectAt(table, row, col);
        if (Quantity.class.isAssignableFrom(table.getColumnClass(col))) {
          if (o instanceof Quantity) {
            Quantity quantity = (Quantity) o;
            exporter.addColumn(quantity.getAmount());
            exporter.addColumn(quantity.getMetric());
          } else {
            exporter.addColumn(o);
            exporter.addColumn(null);
          }
        } else {
          exporter.addColumn(o);
        }
      }
    }
  }


  /**
   * Package-private hook that reads a cell by view row and column. Subclasses can change the value
   * before it is written.
   */
  Object getObjectAt(MgTable table, int row, int col) {
    return table.getObjectAt(row, col);
  }


}
