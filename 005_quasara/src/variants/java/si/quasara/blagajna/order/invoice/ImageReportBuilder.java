/*
 * Builds a one-row report that shows a single image across the paper width. setImage stores the
 * stream, band height and alignment; createColumns sets the detail height and adds one image
 * column named "img", scaled proportionally; buildDataSource returns a source yielding exactly one
 * row whose fields all return the stored stream.
 */
package si.quasara.blagajna.order.invoice;

import ar.com.fdvs.dj.domain.Style;
import ar.com.fdvs.dj.domain.builders.ColumnBuilderException;
import ar.com.fdvs.dj.domain.constants.ImageScaleMode;

import java.io.InputStream;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

import si.quasara.blagajna.order.report.MgPosFastReportBuilder;
import si.quasara.blagajna.product.catalog.gui.MgFastReportBuilder;

public class ImageReportBuilder extends ReportBuilder {

	private InputStream value;
	private int height;
	private Alignment alignment;

	public static ImageReportBuilder newInstance() {
		return new ImageReportBuilder();
	}

	public ImageReportBuilder setImage(InputStream value, int height, Alignment alignment) {
		this.value = value;
		this.height = height;
		this.alignment = alignment;
		return this;
	}

	@Override
	protected void createColumns(MgFastReportBuilder drb)
			throws ClassNotFoundException, ColumnBuilderException {
		drb.setDetailHeight(height);
		Style style = new Style();
		// alignment must have been set through setImage first, or this throws
		// NullPointerException.
		style.setHorizontalAlign(alignment.toHorizontalAlign());
		drb.addImageColumn(null, "img", MgPosFastReportBuilder.getPaperWidth(), true, ImageScaleMode.FILL_PROPORTIONALLY,
				style);
	}

	@Override
	public JRDataSource buildDataSource() {
		return createDataSource(value);
	}

	private static JRDataSource createDataSource(final InputStream value) {
		return new JRDataSource() {

			private boolean nextWasAlreadyCalled = false;

			@Override
			public boolean next() throws JRException {
				// The first next() returns true and every later call false, giving exactly one
				// detail row; the flag is never reset, so one instance serves a single fill.
				if (nextWasAlreadyCalled)
					return false;
				nextWasAlreadyCalled = true;
				return true;
			}

			@Override
			public Object getFieldValue(JRField jrField) throws JRException {
				// Returns the stored stream whatever the field name.
				return value;
			}
		};
	}

}
