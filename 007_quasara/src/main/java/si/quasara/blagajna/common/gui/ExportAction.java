/*
 * Adds an "Export to..." action to a table form that saves the table's contents to a file through
 * one of several pluggable export methods. The constructor registers CSV, single-line Excel and
 * Excel methods, with Excel as the default. The list option opens a save dialog whose file filters
 * map back to methods. After the user approves, the chosen method writes the table to the file
 * with its extension appended if needed, and any IOException is turned into a user-facing error.
 */
package si.quasara.blagajna.common.gui;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

import si.quasara.blagajna.common.I18n;
import si.quasara.common.UserException;
import si.quasara.common.gui.mgwidget.MgOptionPane;

public class ExportAction extends AbstractPrintExportAction {
  private JFileChooser fileChooser;
  private List<ExportMethod> exportMethods = new ArrayList<>();
  private ExportMethod defaultExportMethod;
  /**
   * Built together with the chooser on the first dialog and keyed by the filter instance each
   * method returned at that time.
   */
  private Map<FileFilter,ExportMethod> fileFilterToMethodMap;

  public ExportAction(JTableAndEditForm tableAndEditForm, char csvDelimiter) {
    super(tableAndEditForm, ActionGroup.FILE,
        I18n.actionI18n("Actions.ExportAction", "&Export to...", "control S", "Export to file",
            "Export the table to CSV or other format", "/icons16/Download_16x16.png"), false);

    addTableLevelOption(new AbstractPrintExportAction.Option(I18n.i18n("ExportAction.ExportList", "List"), new ExportListOptionRunnable()));

    CSVExportMethod csvExportMethod = new CSVExportMethod();
    csvExportMethod.setDelimiter(csvDelimiter);
    exportMethods.add(csvExportMethod);
    exportMethods.add(new ExcelSingleLineExportMethod());
    defaultExportMethod = new ExcelExportMethod();
    exportMethods.add(defaultExportMethod);
  }

  /**
   * Methods added after the first dialog never appear, because the chooser and its filters are
   * built only once.
   */
  public void addExportMethod(ExportMethod exportMethod) {
    exportMethods.add(exportMethod);
  }

  private class ExportListOptionRunnable implements Runnable {
    @Override
    public void run() {
      showFileDialog();
    }

    private void showFileDialog() {
      try {
        // The chooser is created once and reused, so the last folder, filter and file name carry
        // over between exports.
        if (fileChooser == null) {
          fileChooser = new JFileChooser();
          fileFilterToMethodMap = new HashMap<>();
          for (ExportMethod exportMethod : exportMethods) {
            FileFilter fileFilter = exportMethod.getFileFilter();
            fileFilterToMethodMap.put(fileFilter, exportMethod);
            fileChooser.addChoosableFileFilter(fileFilter);
          }
          fileChooser.setFileFilter(defaultExportMethod.getFileFilter());
          // Without the all-files filter, every selectable filter belongs to some method.
          fileChooser.setAcceptAllFileFilterUsed(false);
          fileChooser.setSelectedFile(new File("export"));
          fileChooser.setDialogTitle(I18n.i18n("JTableAndEditForm.ExportToFile.Title", "Export to file"));
        }
        int state = fileChooser.showSaveDialog(getTableAndEditForm().getTopLevelAncestor());
        if (state == JFileChooser.APPROVE_OPTION) {
          File file = fileChooser.getSelectedFile();
          String filename = file.getName();
          ExportMethod exportMethod = fileFilterToMethodMap.get(fileChooser.getFileFilter());
          if (exportMethod == null) {
            throw new IOException("Could not determine export method");
          }
          // For example, a method extension of ".csv" turns "export" into "export.csv", while
          // "data.csv" is kept unchanged; missing parent folders are then created.
          file = new File(file.getParent(), getFilenameWithExtension(filename, exportMethod));
          file.getParentFile().mkdirs();
          exportMethod.export(getTableAndEditForm().getSuperTable().getTable(), file);
          MgOptionPane.showMessageDialog(getTableAndEditForm(), I18n.i18n("JTableAndEditForm.ExportToFile.Finished", "Export finished"));
        }
      } catch (IOException ex) {
        // Only IOExceptions, including the missing-method case above, are wrapped with a localized
        // message; other exceptions propagate unchanged.
        throw new UserException("Could not export data to selected file!", ex,
            I18n.i18n("MgTableCsvExporter.IOException", "Could not export data to selected file!"));
      }
    }

    /**
     * The check is case-sensitive, so with ".csv" the name "DATA.CSV" becomes "DATA.CSV.csv".
     */
    private String getFilenameWithExtension(String filename, ExportMethod exportMethod) {
      String fileExtension = exportMethod.getFileExtension();
      return filename + (filename.endsWith(fileExtension) ? "" : fileExtension);
    }
  }
}
