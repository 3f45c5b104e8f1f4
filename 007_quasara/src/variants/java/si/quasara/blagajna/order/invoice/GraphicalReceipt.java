/*
 * Renders a receipt as a JasperReports print by overriding the receipt's print hooks, each of
 * which appends a section to the shared report builder drb, mostly single-column, left/right or
 * center/right text rows. Order lines and VAT lines are buffered instead of drawn at once.
 * printLine collects Line objects that the order-lines subreport reads through the
 * "linesDataSource" parameter, and getJasperPrint fills that parameter. printVatLine collects
 * string rows that finishVatLines lays out as a table. The parameters map is shared by drb, the
 * subreports and that late-bound data source. The constructors choose, by a configuration flag,
 * whether initAndPrint or initAndPrintInOwnSession runs.
 */
package si.quasara.blagajna.order.invoice;

import ar.com.fdvs.dj.core.layout.ClassicLayoutManager;
import ar.com.fdvs.dj.domain.Style;
import ar.com.fdvs.dj.domain.builders.ColumnBuilderException;
import ar.com.fdvs.dj.domain.builders.DJBuilderException;
import ar.com.fdvs.dj.domain.constants.Border;
import ar.com.fdvs.dj.domain.constants.Font;
import ar.com.fdvs.dj.domain.constants.GroupLayout;
import ar.com.fdvs.dj.domain.constants.HorizontalAlign;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;
import net.sf.jasperreports.engine.JasperPrint;

import si.quasara.blagajna.common.Configuration;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.order.gui.DocumentNumber;
import si.quasara.blagajna.order.printabledocument.PrintableDocument;
import si.quasara.blagajna.order.report.MgPosFastReportBuilder;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.product.catalog.gui.MgFastReportBuilder;
import si.quasara.blagajna.sale.report.GraphicalPrint;
import si.quasara.common.util.StringUtils;
import si.quasara.fiscalisation.slo.QrCode;

public class GraphicalReceipt extends Receipt implements GraphicalPrint {

  /**
   * Row height used for header lines, service points, the VAT table and the order-lines subreport.
   */
  public static final int SUBREPORT_HEIGHT = 10;

  private final MgPosFastReportBuilder drb;
  /**
   * Filled by printLine and read only when getJasperPrint creates the lines data source.
   */
  private List<Line> lines = new ArrayList<Line>();
  /**
   * Handed to drb and to the subreports, so an entry added later, such as "linesDataSource", is
   * still seen when the report is filled.
   */
  private Map<String, Object> parameters = new HashMap<String, Object>();
  /**
   * Rows of three or four texts; finishVatLines takes the column layout from the first row.
   */
  private List<String[]> vatLines = new LinkedList<String[]>();

  /**
   * Builds from an order with no printable document; header, footer and copy decoration are on,
   * and the print counter is increased.
   */
  public GraphicalReceipt(SalesOrder order, boolean orderLinesOnly) {
    this(order, null, orderLinesOnly);
  }

  /**
   * Prints header and footer, shows all lines, and increases the print counter.
   */
  public GraphicalReceipt(PrintableDocument document, boolean decoratePosCopies) {
    this(document, decoratePosCopies, true);
  }

  /**
   * Header and footer on, orderLinesOnly off.
   */
  public GraphicalReceipt(PrintableDocument document, boolean decoratePosCopies, boolean increasePrintCounter) {
    this(document, true, decoratePosCopies, false, increasePrintCounter);
  }

  /**
   * Always increases the print counter.
   */
  public GraphicalReceipt(PrintableDocument document,
      boolean printHeaderAndFooter, boolean decoratePosCopies, boolean orderLinesOnly) {

    this(document, printHeaderAndFooter, decoratePosCopies, orderLinesOnly, true);
  }

  private GraphicalReceipt(PrintableDocument document,
      boolean printHeaderAndFooter, boolean decoratePosCopies, boolean orderLinesOnly, boolean increasePrintCounter) {

    // The order is taken from the document itself.
    this(document.getOrder(), document, printHeaderAndFooter, decoratePosCopies, orderLinesOnly, increasePrintCounter);
  }

  /**
   * Header, footer and copy decoration are forced on.
   */
  private GraphicalReceipt(Order order, PrintableDocument document, boolean orderLinesOnly) {
    this(order, document, true, true, orderLinesOnly, true);
  }

  private GraphicalReceipt(Order order, PrintableDocument document,
                           boolean printHeaderAndFooter, boolean decoratePosCopies,
                           boolean orderLinesOnly, boolean increasePrintCounter) {
    // drb must exist before either print path runs, because every hook writes into it; parameters
    // is already set, since field initializers run before this body.
    drb = new MgPosFastReportBuilder(parameters);
    // The flag defaults to false, so the in-session path is the usual one.
    if (Configuration.getBooleanProperty("PrintReceiptInSeparateSession", false)) {
      initAndPrintInOwnSession(order, document, printHeaderAndFooter, decoratePosCopies, orderLinesOnly);
    }
    else {
      initAndPrint(order, document, printHeaderAndFooter, decoratePosCopies, orderLinesOnly, increasePrintCounter);
    }
  }

  @Override
  protected void printHeader(String header) {
    // The logo comes first, from the settings of the vendor's party, ahead of the header text
    // lines.
    drb.printLogo(OrganizationUnitSettings.get(order.getVendor().getParty()));
    Iterator<String> iterator = StringUtils.splitMultiLineString(header).iterator();
    while (iterator.hasNext()) {
      String line = iterator.next();
      // A leading "#" asks for large bold text and is stripped, so "#Shop" prints as "Shop" in the
      // large style.
      boolean printDoubleSize = line.startsWith("#");
      if (printDoubleSize) line = line.substring(1);
      // Only the final header line gets the extra bottom padding from getHeaderLineStyle.
      boolean lastLine = !iterator.hasNext();
      drb.printSingleColumnText(line, getHeaderLineStyle(printDoubleSize, lastLine),
          ReportBuilder.Alignment.CENTER, SUBREPORT_HEIGHT);
    }
  }

  /**
   * Fresh style objects on each call, so setting padding here never changes other rows; 5 units of
   * bottom padding separate the header block from what follows.
   */
  private Style getHeaderLineStyle(boolean printDoubleSize, boolean lastLine) {
    MgPosFastReportBuilder.SmallFontStyle smallFontStyle = new MgPosFastReportBuilder.SmallFontStyle();
    MgPosFastReportBuilder.LargeBoldStyle largeFontStyle = new MgPosFastReportBuilder.LargeBoldStyle();
    if (lastLine) {
      int paddingBottom = 5;
      largeFontStyle.setPaddingBottom(paddingBottom);
      smallFontStyle.setPaddingBottom(paddingBottom);
    }
    return printDoubleSize ? largeFontStyle : smallFontStyle; 
  }

  @Override
  protected void printDocumentNumber(String text) {
    Style style = new MgPosFastReportBuilder.PosSubTitleStyle();
    style.setPaddingBottom(0);
    drb.printSingleColumnText(text, style, ReportBuilder.Alignment.CENTER);
  }

  @Override
  protected void printPrintCount(String text) {
    // The two trailing newlines leave space after the count.
    drb.printSingleColumnText(text + "\n\n", new MgPosFastReportBuilder.SmallFontStyle(), ReportBuilder.Alignment.CENTER);
  }

  @Override
  protected void printAdvantikLogoText(String text) {
    drb.printSingleColumnText(text + "\n\n", new MgPosFastReportBuilder.SmallFontStyle(), ReportBuilder.Alignment.CENTER);
  }

  @Override
  protected void addSignatureField(String labelText) {
    Style style = new MgPosFastReportBuilder.ColumnDetailStyle();
    style.setBorderBottom(Border.THIN);
    // The blank lines above the label leave room to sign, and the thin bottom border draws the
    // signature line.
    drb.printSingleColumnText("\n\n" + labelText + "\n", style, ReportBuilder.Alignment.LEFT);
  }

  @Override
  protected void printVoidComment(String voidComment) {
    drb.printSingleColumnText("\n" + voidComment + "\n", new MgPosFastReportBuilder.ColumnDetailStyle(), ReportBuilder.Alignment.LEFT);
  }

  @Override
  protected void printFooter(String footer) {
    drb.printSingleColumnText("\n" + footer, new MgPosFastReportBuilder.SmallFontStyle(), ReportBuilder.Alignment.CENTER);
  }

  @Override
  protected void printOrderDescription(String orderDescription) {
    drb.printSingleColumnText(orderDescription, new MgPosFastReportBuilder.ColumnDetailStyle(), ReportBuilder.Alignment.LEFT);
  }

  @Override
  protected void printTimestampAndSalesAgent(String timeText, String salesAgentPublicName) {
    // A null agent name becomes an empty string; both sides start with a newline so they line up
    // in one row.
    drb.printLeftRightText("\n" + timeText, "\n" + (salesAgentPublicName == null ? "" : salesAgentPublicName), new MgPosFastReportBuilder.ColumnDetailStyle());
  }

  @Override
  protected void printEmptyLine() {
    // intentionally prints nothing
  }

  @Override
  protected void finishVatLines() {
    // Needs at least one collected VAT line, or get(0) throws. Widths add up to 100 either way:
    // three columns are 33/33/34, four are 33/25/22/20.
    boolean hasAdditionalColumn = vatLines.get(0).length == 4;
    MgPosFastReportBuilder.ColumnDetailStyle columnDetailStyle = new MgPosFastReportBuilder.ColumnDetailStyle();
    TextReportBuilder textReportBuilder =
        TextReportBuilder.newInstance().setMarginTop(6)
          .addColumn(33, ReportBuilder.Alignment.LEFT, columnDetailStyle)
          .addColumn(hasAdditionalColumn ? 25 : 33, ReportBuilder.Alignment.RIGHT, columnDetailStyle)
          .addColumn(hasAdditionalColumn ? 22 : 34, ReportBuilder.Alignment.RIGHT, columnDetailStyle);
    if (hasAdditionalColumn) {
      textReportBuilder = textReportBuilder.addColumn(20, ReportBuilder.Alignment.RIGHT, columnDetailStyle);
    }
    for (String[] vatLine: vatLines) {
      textReportBuilder.addTextLine(vatLine);
    }
    // The table is appended as a subreport at paper width with SUBREPORT_HEIGHT rows.
    textReportBuilder.addAsConcatenatedReportTo(drb, parameters, MgPosFastReportBuilder.getPaperWidth(), SUBREPORT_HEIGHT);
  }

  @Override
  protected void printNotVatLiableText(String notVatLiableText) {
    drb.printSingleColumnText(notVatLiableText, new MgPosFastReportBuilder.ColumnDetailStyle(), ReportBuilder.Alignment.CENTER);
  }

  @Override
  protected void printVatLine(String vatHeader, String baseHeader, String vatAmountHeader, String additionalVatHeader) {
    // A null extra header gives a three-column row; otherwise four columns.
    if (additionalVatHeader == null)
      vatLines.add(new String[] {vatHeader, baseHeader, vatAmountHeader});
    else
      vatLines.add(new String[] {vatHeader, baseHeader, vatAmountHeader, additionalVatHeader});
  }

  @Override
  protected void printCustomerPurchaseOrderReference(String customerReferenceLabelText, String customerReferenceText) {
    drb.printLeftRightText(customerReferenceLabelText, customerReferenceText, new MgPosFastReportBuilder.ColumnDetailStyle());
  }

  @Override
  protected void printCardLine(String labelText, String text) {
    drb.printLeftRightText(labelText, text, new MgPosFastReportBuilder.ColumnDetailStyle());
  }

  @Override
  protected void printServicePoints(String servicePointsString) {
    // Newlines become ", " so all points fit on one line, e.g. "A\nB" prints as "A, B".
    drb.printSingleColumnText(servicePointsString.replace("\n", ", "), new MgPosFastReportBuilder.ColumnDetailStyle(),
        ReportBuilder.Alignment.LEFT, SUBREPORT_HEIGHT);
  }

  @Override
  protected void printChangeReturnLine(String returnText, String returnAmountText) {
    drb.printCenterRightText(returnText, returnAmountText, new MgPosFastReportBuilder.ColumnDetailStyle());
  }

  @Override
  protected void printPaymentLine(String paymentMethodName, String amountText, boolean doubleSized) {
    drb.printCenterRightText(paymentMethodName, amountText, new MgPosFastReportBuilder.ColumnDetailStyle());
  }

  @Override
  protected void printOrderTotal(String grossTotalLabelText, String grossTotalText) {
    Style style = new Style();
    // 15-point bold Arial, with a top border that separates the total from the rows above it.
    style.setFont(new Font(15, "Arial", true));
    style.setHorizontalAlign(HorizontalAlign.LEFT);
    style.setBorderTop(Border.PEN_1_POINT);
    style.setPaddingBottom(6);
    drb.printLeftRightText(grossTotalLabelText, grossTotalText, style);
  }

  @Override
  protected void printTotalInOtherCurrency(String labelText, String text) {
    drb.printCenterRightText(labelText, text, new MgPosFastReportBuilder.ColumnDetailStyle());
  }

  @Override
  protected void printOrderDiscount(String discountLabelText, String discountText) {
    drb.printCenterRightText(discountLabelText, discountText, new MgPosFastReportBuilder.ColumnDetailStyle());
  }

  @Override
  protected void printOrderLinesDiscount(String orderLinesDiscountText) {
    // A null text prints nothing.
    if (orderLinesDiscountText != null) {
      drb.printSingleColumnText(orderLinesDiscountText, new MgPosFastReportBuilder.ColumnDetailStyle(), ReportBuilder.Alignment.RIGHT);
    }
  }

  @Override
  protected void printGroupInvoiceLinesHeader() {
    throw new RuntimeException("Not implemented!");
  }

  @Override
  protected void printAvailablePaymentMethod(String paymentMethodName) {
    drb.printSingleColumnText(paymentMethodName, new MgPosFastReportBuilder.ColumnDetailStyle(), ReportBuilder.Alignment.CENTER);
  }

  @Override
  protected void printSignatureCardFailedNote() {
    drb.printCenterCompact("Sicherheitseinrichtung ausgefallen");
    drb.newLine();
  }

  @Override
  protected void printTaxReferenceQrCode(QrCode qrCode) {
    boolean isLarge = qrCode.isLarge();
    // A large code asks getImage for 360 and uses a 140-high row; a small one uses 180 and 60.
    drb.printImage(qrCode.getImage(isLarge ? 360 : 180), isLarge ? 140 : 60, ReportBuilder.Alignment.CENTER);
  }

  @Override
  protected void printTaxReferenceLine(String referenceLine) {
    drb.printCenterCompact(referenceLine);
  }

  @Override
  protected void printGroupInvoiceLine(DocumentNumber dispatchDocumentNumber, String description, Money grossTotal, boolean isLastLine) {
    throw new RuntimeException("Not implemented!");
  }

  @Override
  protected void printLine(DocumentPrintLine documentPrintLine, String productName, String grossUnitPriceString,
                         boolean lastLine, boolean hasDescription, String description, boolean hasDiscount,
                         String grossLineTotalString, String netUnitPriceAndTaxString, String quantityAndPriceAndDiscountString) {
    // Only texts longer than 15 characters go through StringUtils.removeSpaces; a short one like
    // "2 x 1,50" (8 characters) is kept as is.
    if (quantityAndPriceAndDiscountString.length() > 15) {
      quantityAndPriceAndDiscountString = StringUtils.removeSpaces(quantityAndPriceAndDiscountString);
    }
    // The description is stored only when hasDescription is set; null tells the data source to
    // leave it out.
    lines.add(new Line(productName, hasDescription ? description : null,
      quantityAndPriceAndDiscountString,
      netUnitPriceAndTaxString,
      grossLineTotalString));
  }

  @Override
  protected void printOrderLinesHeader() {

    // This local drb builds the lines subreport and hides the field; this.drb, the main report,
    // receives it at the end.
    MgFastReportBuilder drb = new MgPosFastReportBuilder(parameters);
    try {
      // Column properties "0" to "3" are the field names that createDataSource parses back into
      // indexes; widths are 0+34+33+33 = 100, so column "0" takes no width of its own.
      drb.addColumn("", "0", String.class, 0, false, null, new MgPosFastReportBuilder.ColumnDetailStyle());
      drb.addColumn(i18n.i18n("GraphicalReceipt.AddColumn.ArtikelKolCena", "Artikel\\nKol. x Cena"), "1", String.class, 34, false, null, new MgPosFastReportBuilder.ColumnDetailStyle());
      drb.addColumn("", "2", String.class, 33, false, null, new MgPosFastReportBuilder.ColumnDetailStyle());
      // The amount header depends on whether the default party is VAT liable.
      drb.addColumn(Party.defaultParty().isVatLiable() ? i18n.i18n("GraphicalReceipt.AddColumn.ZnesekZDDV", "Znesek\\nz DDV") : i18n.i18n("GraphicalReceipt.AddColumn.Znesek", "\\n Znesek"), "3", String.class, 33, new MgPosFastReportBuilder.RightAlignedStyle());
      drb.getColumn(3).setHeaderStyle(new MgPosFastReportBuilder.ColumnHeaderStyle(HorizontalAlign.RIGHT));
      // Groups rows by the first column, column "0", with its value shown in the group header, so
      // the product name sits above its detail row.
      drb.addGroups(1, GroupLayout.VALUE_IN_HEADER);
      drb.setDetailHeight(SUBREPORT_HEIGHT);
      ClassicLayoutManager layoutManager = new ClassicLayoutManager();
      layoutManager.setSubreportHeight(SUBREPORT_HEIGHT);
      // The subreport is bound to the "linesDataSource" parameter name; the data itself is put
      // into parameters only in getJasperPrint.
      this.drb.addConcatenatedReport(drb.build(), layoutManager, "linesDataSource", 0, SUBREPORT_HEIGHT);
    }
    catch (DJBuilderException e) {
      throw new RuntimeException(e);
    }
    catch (ColumnBuilderException e) {
      throw new RuntimeException(e);
    }
    catch (ClassNotFoundException e) {
      throw new RuntimeException(e);
    }
  }

  @Override
  protected void printCustomer(String customerLabelText, String customerName, String addressLine, String addressLine2, String zipAndPost, String phoneNumberText, String vatIdText) {
    MgPosFastReportBuilder.ColumnDetailStyle style = new MgPosFastReportBuilder.ColumnDetailStyle();
    // Each customer text row gets 10 units of bottom padding.
    style.setPaddingBottom(10);
    TextReportBuilder builder = TextReportBuilder.newInstance()
      .addColumn(100, ReportBuilder.Alignment.LEFT, style)
      .addTextLine(customerLabelText)
      .addTextLine(StringUtils.build("\n", customerName, addressLine, addressLine2, zipAndPost, phoneNumberText))
      .addTextLine(vatIdText + "\n");
    builder.addAsConcatenatedReportTo(drb, parameters, MgPosFastReportBuilder.getPaperWidth());
  }

  @Override
  protected void printBankAccountText(String paymentDataLabel, String bankAccountText, String referenceText, String paymentDue) {
    drb.printSingleColumnText(paymentDataLabel, new MgPosFastReportBuilder.PosSubTitleStyle(), ReportBuilder.Alignment.LEFT);
    drb.printSingleColumnText(bankAccountText, new MgPosFastReportBuilder.PosSubTitleStyle(), ReportBuilder.Alignment.LEFT);
    // Reference and due-date rows are skipped when null.
    if (referenceText != null) drb.printSingleColumnText(referenceText, new MgPosFastReportBuilder.PosSubTitleStyle(), ReportBuilder.Alignment.LEFT);
    if (paymentDue != null) drb.printSingleColumnText(paymentDue, new MgPosFastReportBuilder.PosSubTitleStyle(), ReportBuilder.Alignment.LEFT);
    drb.newLine();
  }

  @Override
  public JasperPrint getJasperPrint() {
    // The lines data source is created here so it covers every line that printLine collected; each
    // call builds a new one over the same list.
    parameters.put("linesDataSource", createDataSource());
    return drb.getJasperPrint();
  }

  private JRDataSource createDataSource() {
    return new IteratorDataSource<Line>(lines) {
      @Override
      public Object getFieldValue(JRField jrField) throws JRException {
        // The field name is the column index "0" to "3" set in printOrderLinesHeader; any other
        // index throws.
        int col = Integer.valueOf(jrField.getName());
        switch (col) {
          case 0:
            // The description is added on a new line only when the line has one and the global
            // product-type setting allows it.
            boolean printDescription = getCurrentElement().description != null &&
              GlobalSettings.getInstance().isDescriptionOnProductTypeOptionVisible();
            return getCurrentElement().productName +
              (printDescription ? "\n" + getCurrentElement().description : "");
          case 1: return getCurrentElement().quantityAndPriceAndDiscountString;
          case 2: return getCurrentElement().netUnitPriceAndTaxString;
          case 3: return getCurrentElement().grossLineTotalString;
        }
        throw new RuntimeException("unsupported col " + col);
      }
    };
  }

  /**
   * Holds the formatted texts of one order line until the lines data source reads them.
   */
  private static class Line {

    private String productName;
    private String description;
    private String quantityAndPriceAndDiscountString;
    private String netUnitPriceAndTaxString;
    private String grossLineTotalString;

    public Line(String productName, String description,
                String quantityAndPriceAndDiscountString, String netUnitPriceAndTaxString,
                String grossLineTotalString) {
      this.productName = productName;
      this.description = description;
      this.quantityAndPriceAndDiscountString = quantityAndPriceAndDiscountString;
      this.netUnitPriceAndTaxString = netUnitPriceAndTaxString;
      this.grossLineTotalString = grossLineTotalString;
    }
  }
}
