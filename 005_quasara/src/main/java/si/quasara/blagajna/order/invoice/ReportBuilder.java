/*
 * Base for small reports built with DynamicJasper and attached to a larger report as concatenated
 * subreports. A subclass defines the columns and the data source. addAsConcatenatedReportTo builds
 * a single unpaginated, full-width report and registers it under a parameter name tied to this
 * instance. It then puts the data source into the caller's parameter map under that same name, so
 * the map must be the one used when the outer report is filled.
 */
package si.quasara.blagajna.order.invoice;

import ar.com.fdvs.dj.domain.DynamicReport;
import ar.com.fdvs.dj.domain.Style;
import ar.com.fdvs.dj.domain.builders.ColumnBuilderException;
import ar.com.fdvs.dj.domain.builders.DJBuilderException;
import ar.com.fdvs.dj.domain.constants.HorizontalAlign;
import ar.com.fdvs.dj.domain.constants.Page;

import java.util.Map;

import si.quasara.blagajna.product.catalog.gui.MgFastReportBuilder;

public abstract class ReportBuilder {
  private int marginTop = 0;

  public void addAsConcatenatedReportTo(MgFastReportBuilder drb, Map<String, Object> parameters, int width) {
    addAsConcatenatedReportTo(drb, parameters, width, null);
  }

  public void addAsConcatenatedReportTo(MgFastReportBuilder drb, Map<String, Object> parameters, int width, Integer subreportHeight) {
    try {
      // The identity hash keeps the parameter names of different builders added to the same report
      // apart.
      String parameterName = "DataSource" + System.identityHashCode(this);
      SubreportHeightLayoutManager layoutManager = new SubreportHeightLayoutManager();
      // The same optional height is applied both to the layout manager and to the detail band in
      // build.
      if (subreportHeight != null) layoutManager.setSubreportHeight(subreportHeight);

      drb.addConcatenatedReport(build(width, subreportHeight), layoutManager, parameterName, 0, 10);
      parameters.put(parameterName, buildDataSource());
    } catch (DJBuilderException e) {
      throw new RuntimeException(e);
    }
  }

  private DynamicReport build(int width, Integer subreportHeight) {
    try {
      MgFastReportBuilder drb = new MgFastReportBuilder();
      drb.setPageSizeAndOrientation(new Page(100000, width, true));
      drb.setMargins(marginTop, 0, 0, 0);
      drb.setIgnorePagination(true);
      drb.setUseFullPageWidth(true);
      if (subreportHeight != null) drb.setDetailHeight(subreportHeight);

      createColumns(drb);
      return drb.build();
    } catch (ColumnBuilderException e) {
      throw new RuntimeException(e);
    } catch (ClassNotFoundException e) {
      throw new RuntimeException(e);
    }
  }

  /**
   * Returns this for chaining; it must be called before addAsConcatenatedReportTo, because the
   * margin is read when the report is built.
   */
  public ReportBuilder setMarginTop(int top) {
    this.marginTop = top;
    return this;
  }

  protected abstract void createColumns(MgFastReportBuilder drb) throws ClassNotFoundException, ColumnBuilderException;

  public abstract Object buildDataSource();

  /**
   * Holds a column width and style for subclasses laying out their columns.
   */
  public static class Column {
    int width;
    Style style;

    public Column(int width, Style style) {
      this.width = width;
      this.style = style;
    }
  }

  public enum Alignment {
    LEFT,

    CENTER,

    RIGHT;

    public HorizontalAlign toHorizontalAlign() {
      switch (this) {
        case CENTER:
          return HorizontalAlign.CENTER;
        case RIGHT:
          return HorizontalAlign.RIGHT;
        // LEFT, like any other value not matched above, maps to left alignment.
        default:
          return HorizontalAlign.LEFT;
      }
    }
  }
}
