/*
 * Shows a print preview of a JTableAndEditForm's table, built as a Jasper report from the text the
 * table displays. run() reads the per-table orientation and font size from the current user's
 * internal properties, builds the first report and puts the viewer's toolbar next to an options
 * toolbar. Each change on the options toolbar stores the new settings and then rebuilds the report
 * into the same viewer. buildReport() rereads those properties, so the settings must be stored
 * before it runs. buildReport2 lays out columns from the view's column model and feeds rows
 * through a data source that reads the live table, main rows first and footer rows after.
 */
package si.quasara.blagajna.common.gui;

import ar.com.fdvs.dj.core.DynamicJasperHelper;
import ar.com.fdvs.dj.core.layout.ClassicLayoutManager;
import ar.com.fdvs.dj.domain.DynamicReport;
import ar.com.fdvs.dj.domain.Style;
import ar.com.fdvs.dj.domain.builders.ColumnBuilderException;
import ar.com.fdvs.dj.domain.constants.HorizontalAlign;
import ar.com.fdvs.dj.domain.constants.Page;
import ar.com.fdvs.dj.domain.entities.DJGroup;
import ar.com.fdvs.dj.domain.entities.columns.AbstractColumn;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Locale;

import javax.swing.JPanel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.design.JRDesignTextField;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.product.catalog.gui.MgFastReportBuilder;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.gui.MgDialog;
import si.quasara.common.gui.mgwidget.FooterTableModel;
import si.quasara.common.gui.mgwidget.JFooterTable;
import si.quasara.common.gui.mgwidget.MgTable;
import si.quasara.common.gui.renderer.MgTableCellRenderer;
import si.quasara.common.util.JasperUtils;
import si.quasara.common.util.StringUtils;

public class PrintTablePrintActionOption implements Runnable {

	/**
	 * The form whose table is printed; it also owns the dialog and gives the table name used in
	 * the settings keys.
	 */
	private JTableAndEditForm tableAndEditForm;

	public PrintTablePrintActionOption(JTableAndEditForm tableAndEditForm) {
		this.tableAndEditForm = tableAndEditForm;
	}

	@Override
	public void run() {
		// Without a stored value the report is portrait with font size 8, the same defaults
		// buildReport() uses.
		boolean isLandscape = User.currentUser().getInternalProperties().getBooleanProperty(getIsLandscapeKey(), false);
		int fontSize = User.currentUser().getInternalProperties().getIntProperty(getFontSizeKey(), 8);
		// The toolbar starts from the stored settings, so it matches the first report built below.
		final PrintTableOptionsToolbar optionsToolbar = new PrintTableOptionsToolbar(isLandscape, fontSize);
		JasperPrint jasperPrint = buildReport();
		final JasperUtils.JasperReportViewer viewer = JasperUtils.getViewer(jasperPrint);
		// The settings are stored before the rebuild because buildReport() reads them back from
		// the properties, not from the toolbar; the existing viewer is reloaded rather than a new
		// dialog opened.
		optionsToolbar.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent e) {
				User.currentUser().getInternalProperties()
						.setProperty(getIsLandscapeKey(), optionsToolbar.isLandscape());
				User.currentUser().getInternalProperties()
						.setProperty(getFontSizeKey(), optionsToolbar.getFontSize());
				JasperPrint jasperPrint = buildReport();
				viewer.loadReport(jasperPrint);
			}
		});
		
		JPanel topPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 10, 0));
		topPanel.add(viewer.getToolbar());
		topPanel.add(optionsToolbar);
		JPanel panel = new JPanel(new BorderLayout(5, 5));
		panel.add(topPanel, BorderLayout.NORTH);
		panel.add(viewer, BorderLayout.CENTER);
		
		MgDialog frame = new MgDialog(tableAndEditForm, I18n.i18n("PrintTableAction.PrintDialogTitle", "Print: {0}",
				tableAndEditForm.getTitle()),	false, panel);
		frame.setDefaultCloseOperation(MgDialog.CloseOperation.DISPOSE_ON_CLOSE);
		frame.pack();
		frame.setVisible(true);
		// Deferred to a later event so the zoom is worked out after the packed dialog has been
		// shown and the viewer has its size.
		EventQueue.invokeLater(new Runnable() {
			@Override
			public void run() {
				viewer.setFitWidthZoomRatio();
			}
		});
	}

	/**
	 * Keys are per table name, e.g. a table named "sales" gives "printtable.sales.isLandscape", so
	 * each table keeps its own settings.
	 */
	private String getIsLandscapeKey() {
		return "printtable." + tableAndEditForm.getSuperTable().getTable().getName() + ".isLandscape";
	}
	
	private String getFontSizeKey() {
		return "printtable." + tableAndEditForm.getSuperTable().getTable().getName() + ".fontSize";
	}

	/**
	 * Reads the settings on each call, so a rebuild from the listener picks up the values it just
	 * stored.
	 */
	private JasperPrint buildReport() {
		boolean isLandscape = User.currentUser().getInternalProperties().getBooleanProperty(getIsLandscapeKey(), false);
		int fontSize = User.currentUser().getInternalProperties().getIntProperty(getFontSizeKey(), 8);
		return buildReport2(tableAndEditForm, isLandscape, fontSize);
	}
	
	/**
	 * Builds a line-number column followed by one column per view column, in view order. A
	 * right-aligned column (an amount, a quantity) keeps the width its longest printed text takes;
	 * the others share the rest of the page as they share the view. Rows are all main-table rows,
	 * then all footer rows. Checked report exceptions are rethrown as RuntimeException.
	 */
	public static JasperPrint buildReport2(JTableAndEditForm tableAndEditForm, boolean isLandscape, int fontSize) {
		try {
			MgFastReportBuilder reportBuilder = new MgFastReportBuilder();
			
			PrintHeader printHeader = tableAndEditForm.getPrintHeader();
			reportBuilder.setTitle(printHeader.getTitle(), false);
			if (printHeader.getSubtitle() != null)
				reportBuilder.setSubtitle(printHeader.getSubtitle());
			reportBuilder.setUseFullPageWidth(true);
			reportBuilder.setPageSizeAndOrientation(isLandscape ? Page.Page_A4_Landscape() : Page.Page_A4_Portrait());
			
			// Style
			Style detailStyle = new MgFastReportBuilder.DetailStyle(fontSize);
			Style footerStyle = new MgFastReportBuilder.FooterStyle();
			Style titleStyle = new MgFastReportBuilder.TitleStyle();
			Style headerStyle = new MgFastReportBuilder.MyHeaderStyle(fontSize);
			reportBuilder.setDefaultStyles(titleStyle, null, headerStyle, detailStyle);
			
			// Margins
			reportBuilder.setDefaultMargins();
			// The detail row height follows the font size, so a larger font gives taller rows.
			reportBuilder.setDetailHeightForFontSize(fontSize);
			
			// Footer
			reportBuilder.addAutoText(new MgFastReportBuilder.QuasaraFooterAutoText(footerStyle));
			reportBuilder.addAutoText(new MgFastReportBuilder.PaginationFooterAutoText(footerStyle));
			
			// Columns
			reportBuilder.setColumnSpace(20);
			reportBuilder.setReportLocale(Locale.getDefault());
			Style rightAlignStyle = null;
			// A clone of the detail style keeps its font size and other settings and differs only
			// in alignment.
			try {
				rightAlignStyle = (Style) detailStyle.clone();
			} catch (CloneNotSupportedException e) {
				throw new RuntimeException(e);
			}
			rightAlignStyle.setHorizontalAlign(HorizontalAlign.RIGHT);
			
			// The view's column model gives the visible columns in displayed order; each report
			// column's field name is its view index, which getFieldValue parses back.
			MgTable table = tableAndEditForm.superTable.getTable();
			TableColumnModel columnModel = table.getColumnModel();

			// Line number column is 3.3 times as wide as the font size
			int lineNumberColWidth = (int)(3.3 * fontSize);
			
			// Field name "-1" cannot clash with the view indexes 0 and up; at font size 8 the
			// column is (int) 26.4 = 26 wide.
			reportBuilder.addColumn("", "-1", String.class, lineNumberColWidth, true, "", rightAlignStyle);
			for (int col = 0 ; col < columnModel.getColumnCount(); col++) {
				TableColumn column = columnModel.getColumn(col);
				boolean rightAligned = MgTableCellRenderer.shouldBeRightAligned(table.getColumnClass(col));
				String title = StringUtils.convertNewLinesToSpaces(String.valueOf(column.getHeaderValue()));
				// Every column is a String column because getFieldValue returns the displayed
				// text, not the model value.
				reportBuilder.addColumn(title, String.valueOf(col), String.class,
						rightAligned ? getPrintedWidth(tableAndEditForm, col, title, fontSize) : column.getWidth(),
						rightAligned, null, rightAligned ? rightAlignStyle : null);
				// Report column col + 1 is view column col, since report column 0 holds the line
				// numbers.
				reportBuilder.getColumn(col + 1).setTruncateSuffix("...");
			}

			DynamicReport dynamicReport = reportBuilder.build();

			JRDataSource dataSource = new JRDataSource() {
				// Starts before the first row; next() must be called before any field is read.
				private int row = -1;
				@Override
				public boolean next() throws JRException {
					// The count is taken from the live tables on every call; e.g. 10 main rows and
					// 2 footer rows give report rows 0 to 11.
					if (row + 1 < getRowCount()) {
						row++;
						return true;
					}
					return false;
				}
				
				private int getRowCount() {
					JSuperTable superTable = tableAndEditForm.getSuperTable();
					JFooterTable footerTable = superTable.getFooterTable();
					// Without a footer table only the main rows are printed.
					return superTable.getTable().getRowCount() + (footerTable == null ? 0 : footerTable.getRowCount());
				}
				
				@Override
				public Object getFieldValue(JRField jrField) throws JRException {
					// The field name is a view column index as a string, or "-1" for the
					// line-number column.
					int col = Integer.valueOf(jrField.getName());
					// Report rows below the main table's count are main rows; report row 0 prints
					// "1.".
					if (row < getMainTable().getRowCount()) {
						// Main table
						if (col == -1)
							return row + 1 + ".";
						return getMainTable().getDisplayedTextAt(row, col);
					} else {
						// Footer table
						if (col == -1)
							return ""; // Line number column cell
						JFooterTable footerTable = getFooterTable();
						FooterTableModel footerTableModel = footerTable.getFooterTableModel();
						// E.g. with 10 main rows, report row 11 is footer row 1.
						int footerRow = row - getMainTable().getRowCount();
						// The row label index is compared minus one, so a label index of 1 matches
						// view column 0, and that cell prints the row label instead of its own
						// text.
						if (col == footerTableModel.getRowLabelColumnIndex() - 1)
							return footerTableModel.getRowLabel(footerRow);
						return getTextAt(col, footerTable, footerRow);
					}
				}
				
				private JFooterTable getFooterTable() {
					return tableAndEditForm.getSuperTable().getFooterTable();
				}

				private MgTable getMainTable() {
					return tableAndEditForm.getSuperTable().getTable();
				}
			};
			
			// Printing leaves the table with no selection and with anchor and lead reset.
			fullyClearTableSelection(table);
			// Every generated text field gets truncate-at-char, so overlong text is cut at a
			// character instead of a word before the "..." suffix.
			return DynamicJasperHelper.generateJasperPrint(dynamicReport, new ClassicLayoutManager() {
				@Override
				protected JRDesignTextField generateTextFieldFromColumn(AbstractColumn col, int height, DJGroup group) {
					JRDesignTextField textField = super.generateTextFieldFromColumn(col, height, group);
					textField.getPropertiesMap().setProperty("net.sf.jasperreports.text.truncate.at.char", "true");
					return textField;
				}
			}, dataSource);
		} catch (ColumnBuilderException e) {
			// Each checked report exception is wrapped the same way, so callers only see
			// RuntimeException.
			throw new RuntimeException(e);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		} catch (JRException e) {
			throw new RuntimeException(e);
		}
	}
	
	/**
	 * Runs the footer's own renderer for the cell, unselected and unfocused, and takes the text
	 * from the component it returns, so the print shows what the footer shows rather than the raw
	 * model value.
	 */
	private static Object getTextAt(int col, JFooterTable footerTable, int footerRow) {
		Object modelValue = footerTable.getValueAt(footerRow, col);
		TableCellRenderer renderer = footerTable.getCellRenderer(footerRow, col);
		Component rendererComponent = renderer.getTableCellRendererComponent(footerTable,
				modelValue, false, false, footerRow, col);
		return MgTable.getTextFromComponent(rendererComponent, modelValue);
	}

	/**
	 * The width, in the print's font, of the column's longest text in the table and its footer and
	 * of the longest word of its title (the title wraps), with the detail style's padding of 2 on
	 * each side and a point for rounding.
	 */
	private static int getPrintedWidth(JTableAndEditForm tableAndEditForm, int col, String title, int fontSize) {
		MgTable table = tableAndEditForm.getSuperTable().getTable();
		// Metrics are taken for Arial at the report's font size: plain for cell text, bold for the
		// title.
		FontMetrics metrics = table.getFontMetrics(new Font("Arial", Font.PLAIN, fontSize));
		FontMetrics titleMetrics = table.getFontMetrics(new Font("Arial", Font.BOLD, fontSize));
		int width = 0;
		// The title is measured word by word because it wraps in the header; e.g. "Total amount"
		// is as wide as "amount".
		for (String word : title.split(" "))
			width = Math.max(width, titleMetrics.stringWidth(word));
		for (int row = 0; row < table.getRowCount(); row++)
			width = Math.max(width, metrics.stringWidth(table.getDisplayedTextAt(row, col)));
		JFooterTable footerTable = tableAndEditForm.getSuperTable().getFooterTable();
		// Footer rows are measured only when a footer table exists.
		for (int row = 0; footerTable != null && row < footerTable.getRowCount(); row++)
			width = Math.max(width, metrics.stringWidth(String.valueOf(getTextAt(col, footerTable, row))));
		return width + 5;
	}

	private static void fullyClearTableSelection(MgTable table) {
		// Clears the selection and resets the anchor and lead indexes to -1
		table.getViewSelectionModel().clearSelection();
		table.getViewSelectionModel().setAnchorSelectionIndex(-1);
		table.getViewSelectionModel().setLeadSelectionIndex(-1);
	}
}
