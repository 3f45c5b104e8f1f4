/*
 * Table-level export action offering CSV, single-line Excel and Excel formats, with Excel
 * preselected. The List option opens a save dialog whose file filters come from the registered
 * export methods. The chosen filter is mapped back to its method, the extension is appended if it
 * is missing, parent folders are created and the table is written. The chooser and the filter map
 * are built lazily on first use, so a method passed to addExportMethod appears only if it is added
 * before the first export.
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
	/**
	 * List order sets the order of the filters in the dialog.
	 */
	private List<ExportMethod> exportMethods = new ArrayList<ExportMethod>();
	private ExportMethod defaultExportMethod;
	private Map<FileFilter, ExportMethod> fileFilterToMethodMap;

	public ExportAction(JTableAndEditForm tableAndEditForm) {
		super(tableAndEditForm, ActionGroup.FILE, I18n.actionI18n("Actions.ExportAction", "&Export to...", "control S", "Export to file",
				"Export the table to CSV or other format", "/icons16/Download_16x16.png"), false);
		addTableLevelOption(new Option(I18n.i18n("ExportAction.ExportList", "List"), new ExportListOptionRunnable()));
		exportMethods.add(new CSVExportMethod());
		exportMethods.add(new ExcelSingleLineExportMethod());
		defaultExportMethod = new ExcelExportMethod();
		exportMethods.add(defaultExportMethod);
	}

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
				if (fileChooser == null) {
					fileChooser = new JFileChooser();
					fileFilterToMethodMap = new HashMap<FileFilter, ExportMethod>();
					for (ExportMethod exportMethod : exportMethods) {
						FileFilter fileFilter = exportMethod.getFileFilter();
						fileFilterToMethodMap.put(fileFilter, exportMethod);
						fileChooser.addChoosableFileFilter(fileFilter);
					}
					// Turning off the accept-all filter keeps the choice among the mapped filters;
					// a null lookup is still turned into an IOException below.
					fileChooser.setFileFilter(defaultExportMethod.getFileFilter());
					fileChooser.setAcceptAllFileFilterUsed(false);
					fileChooser.setSelectedFile(new File("export"));
					fileChooser.setDialogTitle(I18n.i18n("JTableAndEditForm.ExportToFile.Title", "Export to file"));
				}
				int returnState = fileChooser.showSaveDialog(getTableAndEditForm().getTopLevelAncestor());
				if (returnState == JFileChooser.APPROVE_OPTION) {
					File selectedFile = fileChooser.getSelectedFile();
					String fileName = selectedFile.getName();
					// The map is keyed by the FileFilter objects, so the same instances returned
					// by getFileFilter at build time must be the ones the chooser reports.
					ExportMethod exportMethod = fileFilterToMethodMap.get(fileChooser.getFileFilter());
					if (exportMethod == null) {
						throw new IOException("Could not determine export method");
					}
					// The file is rebuilt in the chosen folder with its extension added if needed:
					// if a method's extension is ".csv", "export" becomes "export.csv", while
					// "data.csv" is left as it is.
					File file = new File(selectedFile.getParent(), getFilenameWithExtension(fileName, exportMethod));
					// Creates any missing parent folders before the export method writes the file.
					file.getParentFile().mkdirs();
					exportMethod.export(getTableAndEditForm().getSuperTable().getTable(), file);
					MgOptionPane.showMessageDialog(getTableAndEditForm(), I18n.i18n("JTableAndEditForm.ExportToFile.Finished", "Export finished"));
				}
			} catch (IOException ex) {
				// IO failures, including an unmapped filter, are rethrown as a UserException that
				// carries a translated message.
				throw new UserException("Could not export data to selected file!", ex,
						I18n.i18n("MgTableCsvExporter.IOException", "Could not export data to selected file!"));
			}
		}

		private String getFilenameWithExtension(String fileName, ExportMethod exportMethod) {
			String fileExtension = exportMethod.getFileExtension();
			// The endsWith check is case-sensitive: with ".csv", "DATA.CSV" becomes
			// "DATA.CSV.csv".
			return fileName + (fileName.endsWith(fileExtension) ? "" : fileExtension);
		}
	}
}
