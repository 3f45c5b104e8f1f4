/*
 * Builds a printable guest-registration report with DynamicJasper. The constructor fixes the
 * column layout once. Each getJasperPrint call then feeds the stored summaries through a fresh
 * inner data source. That data source walks the list with an iterator and looks up each column's
 * value on the current summary by the column's field name. It turns Date values into dd.MM.yyyy
 * text so they fit the String columns.
 */
package si.quasara.blagajna.egost;

import ar.com.fdvs.dj.core.DynamicJasperHelper;
import ar.com.fdvs.dj.core.layout.ClassicLayoutManager;
import ar.com.fdvs.dj.domain.DynamicReport;
import ar.com.fdvs.dj.domain.Style;
import ar.com.fdvs.dj.domain.builders.ColumnBuilderException;
import ar.com.fdvs.dj.domain.constants.Page;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;
import net.sf.jasperreports.engine.JasperPrint;

import si.quasara.blagajna.inventory.gui.guestarrivals.GuestPresenceSummary;
import si.quasara.blagajna.product.catalog.gui.MgFastReportBuilder;
import si.quasara.common.util.ReflectionUtils;

public class EGostReport {

   private static final int FONT_SIZE = 8;
   /**
    * Built once in the constructor and reused by every getJasperPrint call.
    */
   private DynamicReport dynamicReport;
   private List<GuestPresenceSummary> summaries;
   private String name;
   private String address;
   private String city;
   /**
    * Shared static formatters: the day-first date is used for cells, and the date with hours and
    * minutes is used for the title stamp.
    */
   private static final SimpleDateFormat SIMPLE_DATE_FORMAT = new SimpleDateFormat("dd.MM.yyyy");
   private static final SimpleDateFormat SIMPLE_DATE_TIME_FORMAT = new SimpleDateFormat("dd.MM.yyyy HH:mm");

   public EGostReport(List<GuestPresenceSummary> summaries,
      String name, String address, String city) {
      this.summaries = summaries;
      this.name = name;
      this.address = address;
      this.city = city;
      // The checked builder exceptions are rethrown unchecked, so a bad column definition makes
      // construction itself fail.
      try {
         dynamicReport = getDynamicReport();
      } catch (ClassNotFoundException e) {
         throw new RuntimeException(e);
      } catch (ColumnBuilderException e) {
         throw new RuntimeException(e);
      }
   }

   private DynamicReport getDynamicReport() throws ClassNotFoundException, ColumnBuilderException {
      MgFastReportBuilder drb = new MgFastReportBuilder();
      drb.setPageSizeAndOrientation(Page.Page_A4_Portrait());
      // The stamp records when the report object was built, not when it is printed, so later
      // prints of the same object keep the first time.
      drb.setTitle("Poročilo izvoza prijav na policijo "+ SIMPLE_DATE_TIME_FORMAT.format(new Date()));
      drb.setSubtitle(name+", "+ address+", "+city);
      Style titleStyle = new MgFastReportBuilder.TitleStyle();
      Style detailStyle = new MgFastReportBuilder.DetailStyle(FONT_SIZE);
      Style headerStyle = new MgFastReportBuilder.GroupHeaderStyle(FONT_SIZE);
      drb.setDefaultStyles(titleStyle, null, headerStyle, detailStyle);
      drb.setMargins(10, 10, 10, 10);

      // Each property name must be readable on GuestPresenceSummary, because getFieldValue
      // resolves values by that name; the widths add up to 570.
      drb.addColumn("Priimek", "lastName", String.class, 120);
      drb.addColumn("Ime", "firstName", String.class, 100);
      drb.addColumn("Datum rojstva", "dateOfBirth", String.class, 50);
      drb.addColumn("Kraj rojstva", "placeOfBirth", String.class, 100);
      drb.addColumn("Državljanstvo", "citizenship", String.class, 100);
      drb.addColumn("Datum prihoda", "fromDate", String.class, 50);
      drb.addColumn("Datum odhoda", "toDate", String.class, 50);
      return drb.build();
   }

   public JasperPrint getJasperPrint() throws JRException {
      // A new data source per call restarts the iteration, so the same report can be printed more
      // than once.
      return DynamicJasperHelper.generateJasperPrint(dynamicReport, new ClassicLayoutManager(), new MyDataSource());
   }
   
   private class MyDataSource implements JRDataSource {

      /**
       * Null until the first next() call; the report engine calls next() before it asks for field
       * values.
       */
      GuestPresenceSummary currentSummary = null;
      private Iterator<GuestPresenceSummary> iterator;

      private MyDataSource() {
         iterator = summaries.iterator();
      }

      @Override
      public boolean next() throws JRException {
         if (iterator.hasNext()) {
            currentSummary = iterator.next();
            return true;
         }
         return false;
      }

      @Override
      public Object getFieldValue(JRField jrField) throws JRException {
         // For example, the dateOfBirth field resolves to the summary's date of birth, and 5 March
         // 1980 becomes "05.03.1980"; non-Date values, null included, pass through unchanged.
         Object valueFromGetter = ReflectionUtils.getValueFromGetter(currentSummary, jrField.getName());
         if (valueFromGetter instanceof Date) {
            return SIMPLE_DATE_FORMAT.format(valueFromGetter);
         }
         return valueFromGetter;
      }
   }
}
