/*
 * Checks the lists' export in two ways. The format chosen in a file chooser must map back to its
 * export method through a map keyed by file filter. The Excel export must write a quantity as a
 * number cell followed by a unit cell.
 */
package si.quasara.blagajna.common.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;

import org.apache.poi.hssf.usermodel.HSSFRow;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.Test;

import si.quasara.blagajna.common.data.Metric;
import si.quasara.blagajna.common.data.Quantity;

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
			// Each filter object serves as a key. The lookup below finds the method only if
			// getFileFilter returns an equal filter on each call.
			fileFilterToMethodMap.put(exportMethod.getFileFilter(), exportMethod);
			fileChooser.addChoosableFileFilter(exportMethod.getFileFilter());
		}
		// Preselecting a filter here stands for a user's choice in the save dialog.
		fileChooser.setFileFilter(excel.getFileFilter());
		assertSame(excel, fileFilterToMethodMap.get(fileChooser.getFileFilter()));
	}

	@Test
	public void excelPutsAQuantitysAmountAndUnitInTwoCells() throws Exception {
		JSuperTable table = new JSuperTable(List.of(new PropertyPathTableColumnProvider("Quantity", Quantity.class, "quantity")));
		List<Line> lines = new ArrayList<>();
		lines.add(new Line(new Quantity(new BigDecimal("2.5"), new Metric("kg", "Kilogram", ""))));
		table.setListModel(new MutableListModelListImpl<Line>(lines));
		File file = File.createTempFile("export", ".xls");
		try {
			new ExcelExportMethod().export(table.getTable(), file);
			// For the single line of 2.5 kg, row 1 must hold the number 2.5 in cell 0 and the text
			// "kg" in cell 1, so one column spreads over two cells.
			HSSFRow row = new HSSFWorkbook(new FileInputStream(file)).getSheetAt(0).getRow(1);
			assertEquals(2.5, row.getCell(0).getNumericCellValue(), 0);
			assertEquals("kg", row.getCell(1).getStringCellValue());
		} finally {
			file.delete();
		}
	}

	/**
	 * This is the table's row bean. The property path "quantity" is read through getQuantity, so
	 * the getter has to keep that name.
	 */
	public static class Line {
		private final Quantity quantity;

		public Line(Quantity quantity) {
			this.quantity = quantity;
		}

		public Quantity getQuantity() {
			return quantity;
		}
	}
}
