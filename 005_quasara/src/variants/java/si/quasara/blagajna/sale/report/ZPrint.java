/*
 * Base class for text-style Z report printouts: it wraps the given data source in a
 * DraftDataSource and prints a shared header block from the parameters map through the printer
 * handed to Print.
 */
package si.quasara.blagajna.sale.report;

import java.util.Iterator;
import java.util.Map;

import net.sf.jasperreports.engine.JRDataSource;

import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.printer.Print;
import si.quasara.common.i18n.I18n;
import si.quasara.common.util.DraftDataSource;
import si.quasara.common.util.StringUtils;

public abstract class ZPrint extends Print {

  protected final DraftDataSource myDataSource;

  protected ZPrint(Map<String, Object> parameters, JRDataSource dataSource, PosPrinter printer) {
    super(printer, parameters);
    myDataSource = new DraftDataSource(dataSource);
  }

  /**
   * Prints the header lines, a single separator line, the title, an optional additional title, the
   * sales begin date and, when the setting is on, the end date.
   */
  protected void printHeaderTitleAndSaleDates() {
    Iterator<String> iterator = StringUtils.splitMultiLineString((String) parameters.get("header")).iterator();
    while (iterator.hasNext()) {
      String line = iterator.next();
      // A leading "#" marks a line to print centered at double height with the mark removed; other
      // lines print centered and compact.
      boolean printDoubleSize = line.startsWith("#");
      if (printDoubleSize) {
        line = line.substring(1);
        printer.printCenterDoubleHeight(line);
      } else {
        printer.printCenterCompact(line);
      }
      // On draft printers each header line is followed by an extra newline.
      if (printer.isDraft()) {
        printer.newLine();
      }
    }
    printer.printSingleLine();
    printer.println((String) parameters.get("titleLabel"));

    String additionalTitle = (String) parameters.get("additionalTitle");
    if (additionalTitle != null && !additionalTitle.isEmpty()) {
      printer.println(additionalTitle);
    }

    printer.printlnLeftRight(I18n.i18n("ZReportProductTypeGroupsSubReport.salesBeginDate"),
                             (String) parameters.get("beginSalesDate"));

    // Reads the organization unit setting directly rather than a ZReportPrintOptions instance, so
    // FULL does not force the end date onto the page.
    if (OrganizationUnitSettings.getInstance().isPrintSalesIntervalOnZReport()) {
      printer.printlnLeftRight(I18n.i18n("ZReportProductTypeGroupsSubReport.salesEndDate"),
                               (String) parameters.get("finishSalesDate"));
    }
  }
}
