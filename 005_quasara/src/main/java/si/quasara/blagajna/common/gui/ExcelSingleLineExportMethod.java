/*
 * The same Excel export, except that each non-empty String cell is collapsed to one line with
 * StringUtils.toSingleLine. Headers, empty strings and other values are written unchanged, and the
 * .xls extension is inherited.
 */
package si.quasara.blagajna.common.gui;

import javax.swing.filechooser.FileFilter;

import si.quasara.common.file.FileExtensionFilter;
import si.quasara.common.gui.mgwidget.MgTable;
import si.quasara.common.util.StringUtils;

public class ExcelSingleLineExportMethod extends ExcelExportMethod {


  @Override
  public FileFilter getFileFilter() {
    return new FileExtensionFilter("xls", "Excel single line (*.xls)");
  }


  @Override
  Object getObjectAt(MgTable table, int row, int col) {
    Object o = super.getObjectAt(table, row, col);
    if (o != null && o instanceof String && !((String) o).isEmpty()) {
      o = StringUtils.toSingleLine((String) o);
    }
    return o;
  }


}
