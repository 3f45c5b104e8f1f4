package si.quasara.blagajna.order.invoice;

import ar.com.fdvs.dj.domain.Style;
import ar.com.fdvs.dj.domain.builders.ColumnBuilderException;

import java.util.ArrayList;
import java.util.List;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

import si.quasara.blagajna.product.catalog.gui.MgFastReportBuilder;

/**
 * Builds a report section of text lines laid out in columns. Column widths are relative: the
 * section always spans the whole width it is added with.
 */
public class TextReportBuilder extends ReportBuilder {

	private final List<Column> columns = new ArrayList<Column>();
	private final List<String[]> lines = new ArrayList<String[]>();

	public static TextReportBuilder newInstance() {
		return new TextReportBuilder();
	}

	@Override
	public TextReportBuilder setMarginTop(int top) {
		super.setMarginTop(top);
		return this;
	}

	/**
	 * The style is copied, so one style can serve columns of different alignment.
	 */
	public TextReportBuilder addColumn(int width, Alignment alignment, Style style) {
		Style columnStyle;
		try {
			columnStyle = style == null ? new Style() : (Style) style.clone();
		} catch (CloneNotSupportedException e) {
			throw new RuntimeException(e);
		}
		columnStyle.setHorizontalAlign(alignment.toHorizontalAlign());
		columns.add(new Column(width, columnStyle));
		return this;
	}

	/**
	 * One value a column; missing values print empty.
	 */
	public TextReportBuilder addTextLine(String... texts) {
		lines.add(texts);
		return this;
	}

	@Override
	protected void createColumns(MgFastReportBuilder drb) throws ClassNotFoundException, ColumnBuilderException {
		drb.setPrintColumnNames(false);
		for (int i = 0; i < columns.size(); i++) {
			Column column = columns.get(i);
			drb.addColumn("", "c" + i, String.class.getName(), column.width, column.style);
		}
	}

	@Override
	public JRDataSource buildDataSource() {
		return new JRDataSource() {
			private int index = -1;

			@Override
			public boolean next() throws JRException {
				index++;
				return index < lines.size();
			}

			@Override
			public Object getFieldValue(JRField jrField) throws JRException {
				int column = Integer.parseInt(jrField.getName().substring(1));
				String[] line = lines.get(index);
				return column < line.length && line[column] != null ? line[column] : "";
			}
		};
	}
}
