/*
 * Wraps one image stream as a single-row report section that is one image column spanning the
 * paper width. setImage stores the stream, row height, alignment and an optional scale mode;
 * createColumns turns them into the column layout, and buildDataSource supplies the one row whose
 * field value is that stream. setImage must run before createColumns, because createColumns reads
 * the stored alignment and height. Each builder describes exactly one image.
 */
package si.quasara.blagajna.order.invoice;

import ar.com.fdvs.dj.domain.Style;
import ar.com.fdvs.dj.domain.builders.ColumnBuilder;
import ar.com.fdvs.dj.domain.builders.ColumnBuilderException;
import ar.com.fdvs.dj.domain.constants.ImageScaleMode;
import ar.com.fdvs.dj.domain.entities.columns.AbstractColumn;

import java.io.InputStream;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

import si.quasara.blagajna.order.report.MgPosFastReportBuilder;
import si.quasara.blagajna.product.catalog.gui.MgFastReportBuilder;

public class ImageReportBuilder extends ReportBuilder {

  /**
   * The image stream, returned as the value of every field of the single data row.
   */
  private InputStream value;
  private int height;
  private Alignment alignment;
  private ImageScaleMode scaleMode;

  public static ImageReportBuilder newInstance() {
    return new ImageReportBuilder();
  }

  /**
   * Passes a null scale mode, which createColumns treats as proportional fill.
   */
  public ImageReportBuilder setImage(InputStream value, int height, Alignment alignment) {
    return setImage(value, height, alignment, null);
  }

  public ImageReportBuilder setImage(InputStream value, int height, Alignment alignment, ImageScaleMode scaleMode) {
    this.value = value;
    this.height = height;
    this.alignment = alignment;
    this.scaleMode = scaleMode;
    return this;
  }

  @Override
  protected void createColumns(MgFastReportBuilder drb) throws ClassNotFoundException, ColumnBuilderException {
    // The one detail row takes the requested image height.
    drb.setDetailHeight(height);
    Style style = new Style();
    // Needs a non-null alignment from setImage; a null alignment fails on this call.
    style.setHorizontalAlign(alignment.toHorizontalAlign());
    // A null scale mode uses the builder's addImageColumn with FILL_PROPORTIONALLY; otherwise
    // createColumn builds the image column by hand so the caller's mode is applied. Both use
    // property "img" and the full paper width.
    if (scaleMode == null)
      drb.addImageColumn(null, "img", MgPosFastReportBuilder.getPaperWidth(), true, ImageScaleMode.FILL_PROPORTIONALLY, style);
    else
      drb.addColumn(createColumn(null, "img", MgPosFastReportBuilder.getPaperWidth(), true, scaleMode, style));
  }

  private AbstractColumn createColumn(String title, String property,
                                    int width, boolean fixedWidth, ImageScaleMode imageScaleMode, Style style) throws ColumnBuilderException {
    // Declares the column's field type as InputStream, matching what the data source returns.
    String className = InputStream.class.getName();
    return ColumnBuilder.getNew()
      .setColumnProperty(property, className )
      .setWidth(new Integer(width))
      .setTitle(title)
      .setFixedWidth(fixedWidth)
      .setColumnType(ColumnBuilder.COLUMN_TYPE_IMAGE)
      .setImageScaleMode(imageScaleMode)
      .setStyle(style)
      .build();
  }

  @Override
  public JRDataSource buildDataSource() {
    return createDataSource(value);
  }

  private static JRDataSource createDataSource(InputStream value) {

    return new JRDataSource() {

      // Makes next() return true once and then false, so the report has exactly one detail row.
      private boolean nextWasAlreadyCalled = false;

      @Override
      public boolean next() throws JRException {
        if (nextWasAlreadyCalled) return false;
        nextWasAlreadyCalled = true;
        return true;
      }

      @Override
      public Object getFieldValue(JRField jrField) throws JRException {
        // The field name is not checked; any requested field gets the stored stream.
        return value;
      }
    };
  }
}
