package si.quasara.blagajna.common.gui;

import static org.junit.Assert.assertSame;

import java.util.HashMap;
import java.util.Map;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

import org.junit.Test;

/**
 * The "Export to..." button of the lists: the save dialog's chosen format names the export method,
 * as ExportAction looks it up.
 */
public class TableExportFormatTest {

	@Test
	public void thePreselectedExcelFormatFindsItsExportMethod() {
		ExportMethod excel = new ExcelExportMethod();
		JFileChooser fileChooser = new JFileChooser();
		Map<FileFilter, ExportMethod> fileFilterToMethodMap = new HashMap<>();
		for (ExportMethod exportMethod : new ExportMethod[] { new CSVExportMethod(), new ExcelSingleLineExportMethod(), excel }) {
			fileFilterToMethodMap.put(exportMethod.getFileFilter(), exportMethod);
			fileChooser.addChoosableFileFilter(exportMethod.getFileFilter());
		}
		fileChooser.setFileFilter(excel.getFileFilter());
		assertSame(excel, fileFilterToMethodMap.get(fileChooser.getFileFilter()));
	}
}
