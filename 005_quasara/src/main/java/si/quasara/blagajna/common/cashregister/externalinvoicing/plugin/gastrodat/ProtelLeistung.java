/*
 * Formats a posting for Protel as lines that end in CRLF. Each line is pipe-delimited and wrapped
 * in braces. It writes one R row with the termin id and room number, then one T row with the
 * document number, workstation code, sales agent, date and time, then one G row per Leistung line.
 * One TextExporter is shared by all rows. Every code must be numeric, or a UserException stops the
 * whole export.
 */
package si.quasara.blagajna.common.cashregister.externalinvoicing.plugin.gastrodat;

import java.util.List;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.order.gui.DocumentNumber;
import si.quasara.common.UserException;
import si.quasara.common.util.TextExporter;

public class ProtelLeistung extends Leistung {
  private String roomNumber;
  private Workstation workstation;

  protected ProtelLeistung(List<OrderLine> orderLines, DocumentNumber dispatchDocumentNumber, Integer terminId, String roomNumber, Workstation workstation) {
    // The cancellation flag is always false for this format.
    super(orderLines, dispatchDocumentNumber, terminId, false);
    this.roomNumber = roomNumber;
    this.workstation = workstation;
  }

  public String toStringLine() {
    StringBuilder sb = new StringBuilder();
    TextExporter exporter = new TextExporter();
    addRoomRow(sb, exporter);
    addTableRow(sb, exporter);
    addGroupRow(sb, exporter);

    return sb.toString();
  }

  private void addGroupRow(StringBuilder sb, TextExporter exporter) {
    for (LeistungLine line : getLines()) {
      exporter.add("G");
      exporter.add(toInteger(line.getProductTypeGroupCode()) + "");
      exporter.add(toInteger(line.getTaxTypeCode()) + "");
      // Turns the localized decimal comma into a dot; for example, "12,50" becomes "12.50".
      exporter.add(line.getGross().toLocalizedAmountString().replace(',', '.'));

      sb.append(wrapOutputLine(exporter.getRowAsPipeDelimited()) + "\r\n");
      // The exporter is shared, so each row must clear it before the next row starts.
      exporter.clear();
    }
  }

  private void addTableRow(StringBuilder sb, TextExporter exporter) {
    exporter.add("T");
    exporter.add("");
    exporter.add(dispatchDocumentNumber.toString());
    exporter.add(toInteger(workstation.getCode()) + "");
    // The sales agent comes from the first line only. With no lines, next() throws
    // NoSuchElementException.
    exporter.add(toInteger(getLines().iterator().next().getSalesAgentCode()) + "");
    // The date and time both come from the inherited timestamp, and the date uses the plugin's
    // date format.
    exporter.add(GastrodatPlugin.getDateFormat().format(timestamp));
    exporter.add(formatTime(timestamp));
    exporter.add("0.00");

    sb.append(wrapOutputLine(exporter.getRowAsPipeDelimited()) + "\r\n");
    exporter.clear();
  }

  private void addRoomRow(StringBuilder sb, TextExporter exporter) {
    exporter.add("R");
    exporter.add(terminId.toString());
    exporter.add(roomNumber);
    exporter.add("0");
    exporter.add("");

    sb.append(wrapOutputLine(exporter.getRowAsPipeDelimited()) + "\r\n");
    exporter.clear();
  }

  /**
   * A null or non-numeric code makes parseInt throw, and it is reported as a localized
   * UserException. For example, "07" is written as "7", while "A1" aborts the export.
   */
  private int toInteger(String value) {
    try {
      return Integer.parseInt(value);
    } catch (NumberFormatException e) {
      throw new UserException(I18n.i18n("ProtelLeistung.NonNumericCode",
          "Workstation code, sales agent (user) code, tax type code and product type group code should " +
              "be numeric, not null values " +
              "if you want to transfer data to Protel"));
    }
  }

  private String wrapOutputLine(String line) {
    return "{" + line + "}";
  }
}
