/*
 * Lays out a graphical point-of-sale receipt as a JasperReports print through an
 * MgPosFastReportBuilder. The inherited initAndPrint drives the order of the print hooks, and each
 * hook either adds text rows to the builder right away or collects data for later. Order lines are
 * stored in a list and bound to a concatenated subreport by the name "linesDataSource". VAT rows
 * are buffered and written as one table when finishVatLines runs. getJasperPrint puts the line
 * data source into the parameter map shared with every builder and renders the result.
 */
package si.quasara.blagajna.order.invoice;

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
     * Row height passed to the builder for single rows, the VAT table, service points and the
     * order-lines subreport.
     */
    public static final int SUBREPORT_HEIGHT = 10;
    /**
     * Main builder that every print hook writes to; assigned before initAndPrint runs, because all
     * of those hooks use it.
     */
    private final MgPosFastReportBuilder drb;
    /**
     * Order lines gathered by printLine; they are read only when getJasperPrint wraps them in a
     * data source.
     */
    private List<Line> lines = new ArrayList<Line>();
    /**
     * Parameter map shared by the main builder, the lines subreport builder and the text
     * subreports; getJasperPrint adds the lines data source to it.
     */
    private Map<String, Object> parameters = new HashMap<String, Object>();
    /**
     * Buffered VAT rows of three or four cells each, emptied into a table by finishVatLines.
     */
    private List<String[]> vatLines = new LinkedList<String[]>();

    /**
     * Receipt for a sales order with no printable document; header, footer and copy decoration are
     * on, and the print counter is increased.
     */
    public GraphicalReceipt(SalesOrder order, boolean orderLinesOnly) {
        this(order, null, orderLinesOnly);
    }

    /**
     * Prints header and footer, prints more than the order lines, and increases the print counter.
     */
    public GraphicalReceipt(PrintableDocument document, boolean decoratePosCopies) {
        this(document, decoratePosCopies, true);
    }

    /**
     * Keeps header and footer on and orderLinesOnly off; only the print counter flag is passed
     * through.
     */
    public GraphicalReceipt(PrintableDocument document, boolean decoratePosCopies, boolean increasePrintCounter) {
        this(document, true, decoratePosCopies, false, increasePrintCounter);
    }

    /**
     * Same as the full form, with the print counter always increased.
     */
    public GraphicalReceipt(PrintableDocument document, boolean printHeaderAndFooter, boolean decoratePosCopies, boolean orderLinesOnly) {
        this(document, printHeaderAndFooter, decoratePosCopies, orderLinesOnly, true);
    }

    /**
     * Takes the order from the document so that both reach the main constructor.
     */
    private GraphicalReceipt(PrintableDocument document, boolean printHeaderAndFooter, boolean decoratePosCopies, boolean orderLinesOnly, boolean increasePrintCounter) {
        this(document.getOrder(), document, printHeaderAndFooter, decoratePosCopies, orderLinesOnly, increasePrintCounter);
    }

    /**
     * Defaults header and footer, copy decoration and the print counter to on.
     */
    private GraphicalReceipt(Order order, PrintableDocument document, boolean orderLinesOnly) {
        this(order, document, true, true, orderLinesOnly, true);
    }

    /**
     * The builder is created first because initAndPrint calls the print hooks right away. The
     * parameters field is already initialised at this point, so the builder and the later
     * subreports share one map.
     */
    private GraphicalReceipt(Order order, PrintableDocument document, boolean printHeaderAndFooter, boolean decoratePosCopies, boolean orderLinesOnly, boolean increasePrintCounter) {
        drb = new MgPosFastReportBuilder(parameters);
        initAndPrint(order, document, printHeaderAndFooter, decoratePosCopies, orderLinesOnly, increasePrintCounter);
    }

    /**
     * Prints the vendor's logo, then one centred row per header line.
     */
    protected void printHeader(String header) {
        drb.printLogo(OrganizationUnitSettings.get(order.getVendor().getParty()));

        // The iterator is used directly so hasNext can mark the last header line, which gets extra
        // bottom padding.
        Iterator<String> headerLines = StringUtils.splitMultiLineString(header).iterator();
        while (headerLines.hasNext()) {
            String headerLine = headerLines.next();

            // header is split on two sizes - one large and small
            boolean prominent = headerLine.startsWith("#");
            // The marker character is removed so it is not printed. For example, "#Shop" becomes
            // the large bold row "Shop".
            if (prominent) {
                headerLine = headerLine.substring(1);
            }

            drb.printSingleColumnText(
                    headerLine,
                    getHeaderLineStyle(prominent, !headerLines.hasNext()),
                    ReportBuilder.Alignment.CENTER,
                    SUBREPORT_HEIGHT);
        }
    }

    /**
     * Builds new style objects on every call, so the bottom padding of 5 on the last line does not
     * carry over to later rows.
     */
    private Style getHeaderLineStyle(boolean prominent, boolean lastHeaderLine) {
        MgPosFastReportBuilder.SmallFontStyle receiptHeaderSmallFontStyle = new MgPosFastReportBuilder.SmallFontStyle();
        MgPosFastReportBuilder.LargeBoldStyle receiptHeaderLargeBoldStyle = new MgPosFastReportBuilder.LargeBoldStyle();
        if (lastHeaderLine) {
            receiptHeaderLargeBoldStyle.setPaddingBottom(5);
            receiptHeaderSmallFontStyle.setPaddingBottom(5);
        }
        return prominent ? receiptHeaderLargeBoldStyle : receiptHeaderSmallFontStyle;
    }

    protected void printDocumentNumber(String documentNumberText) {
        // The subtitle style has its bottom padding set to 0 so the document number sits close to
        // the next row.
        MgPosFastReportBuilder.PosSubTitleStyle titleStyle = new MgPosFastReportBuilder.PosSubTitleStyle();
        titleStyle.setPaddingBottom(0);
        drb.printSingleColumnText(documentNumberText, titleStyle, ReportBuilder.Alignment.CENTER);
    }

    protected void printPrintCount(String text) {
        // The two trailing newlines leave a gap below the count.
        drb.printSingleColumnText(text + "\n\n", new MgPosFastReportBuilder.SmallFontStyle(), ReportBuilder.Alignment.CENTER);
    }

    protected void printAdvantikLogoText(String text) {
        drb.printSingleColumnText(text + "\n\n", new MgPosFastReportBuilder.SmallFontStyle(), ReportBuilder.Alignment.CENTER);
    }

    /**
     * The bottom border draws the signature rule under the label. The leading newlines leave
     * writing space above it.
     */
    protected void addSignatureField(String labelText) {
        Style signatureStyle = new MgPosFastReportBuilder.ColumnDetailStyle();
        signatureStyle.setBorderBottom(Border.THIN);
        drb.printSingleColumnText("\n\n" + labelText + "\n", signatureStyle, ReportBuilder.Alignment.LEFT);
    }

    protected void printVoidComment(String voidComment) {
        drb.printSingleColumnText("\n" + voidComment + "\n", new MgPosFastReportBuilder.ColumnDetailStyle(), ReportBuilder.Alignment.LEFT);
    }

    protected void printFooter(String footerText) {
        drb.printSingleColumnText("\n" + footerText, new MgPosFastReportBuilder.SmallFontStyle(), ReportBuilder.Alignment.CENTER);
    }

    @Override
    protected void printOrderDescription(String orderDescription) {
        drb.printSingleColumnText(orderDescription, getOrderDescriptionStyle(orderDescription), ReportBuilder.Alignment.LEFT);
    }

    /**
     * A description that starts with "WOLT", in any case, gets the same 15-point bold style with a
     * top rule that printOrderTotal uses. Any other description gets the plain detail style.
     */
    private Style getOrderDescriptionStyle(String orderDescription) {
        if (orderDescription.toUpperCase().startsWith("WOLT")) {
            Style woltReceiptStyle = new Style();
            woltReceiptStyle.setFont(new Font(15, "Arial", true));
            woltReceiptStyle.setHorizontalAlign(HorizontalAlign.LEFT);
            woltReceiptStyle.setBorderTop(Border.PEN_1_POINT);
            woltReceiptStyle.setPaddingBottom(6);
            return woltReceiptStyle;
        }

        return new MgPosFastReportBuilder.ColumnDetailStyle();
    }

    @Override
    protected void printDeliveryLocationInfo(String deliveryLocationName, String deliveryLocationAddress) {
        // Nothing prints when the name is null or empty. Otherwise the name comes first, then each
        // non-empty line of the address.
        if (!StringUtils.isEmptyOrNull(deliveryLocationName)) {
            drb.printSingleColumnText(deliveryLocationName, new MgPosFastReportBuilder.ColumnDetailStyle(), ReportBuilder.Alignment.LEFT);
            if (!StringUtils.isEmptyOrNull(deliveryLocationName)) {
                for (String line : StringUtils.splitMultiLineString(deliveryLocationAddress)) {
                    if (!StringUtils.isEmptyOrNull(line)) {
                        drb.printSingleColumnText(line, new MgPosFastReportBuilder.ColumnDetailStyle(), ReportBuilder.Alignment.LEFT);
                    }
                }
            }
        }
    }

    @Override
    protected void printAdvancePaymentDocumentLine(String advancePaymentDocumentText) {
        drb.printSingleColumnText("\n" + advancePaymentDocumentText, new MgPosFastReportBuilder.ColumnDetailStyle(), ReportBuilder.Alignment.LEFT);
    }

    @Override
    protected void printTimestampAndSalesAgent(String timestampText, String salesAgentName) {
        // Both sides get a leading newline so they stay on the same baseline. A null agent prints
        // as empty text.
        drb.printLeftRightText("\n" + timestampText, "\n" + (salesAgentName == null ? "" : salesAgentName), new MgPosFastReportBuilder.ColumnDetailStyle());
    }

    /**
     * Expects at least one buffered VAT row, since the first row alone decides whether the table
     * has three or four columns. The widths add up to 100 in both layouts: 33+25+22+20 or
     * 33+33+34.
     */
    protected void finishVatLines() {
        final boolean additionalVatCell = vatLines.get(0).length == 4;
        MgPosFastReportBuilder.ColumnDetailStyle vatSummaryColumnStyle = new MgPosFastReportBuilder.ColumnDetailStyle();
        TextReportBuilder vatSummaryTextTable = TextReportBuilder.newInstance().setMarginTop(6)
            .addColumn(additionalVatCell ? 33 : 33, ReportBuilder.Alignment.LEFT, vatSummaryColumnStyle)
            .addColumn(additionalVatCell ? 25 : 33, ReportBuilder.Alignment.RIGHT, vatSummaryColumnStyle)
            .addColumn(additionalVatCell ? 22 : 34, ReportBuilder.Alignment.RIGHT, vatSummaryColumnStyle);
        // The builder is reassigned from addColumn's return value, so the fourth column joins the
        // same table.
        if (additionalVatCell) {
            vatSummaryTextTable = vatSummaryTextTable.addColumn(20, ReportBuilder.Alignment.RIGHT, vatSummaryColumnStyle);
        }
        for (String[] vatLine : vatLines) {
            vatSummaryTextTable.addTextLine(vatLine);
        }
        // The whole table is added as one concatenated subreport at paper width, with
        // SUBREPORT_HEIGHT per row.
        vatSummaryTextTable.addAsConcatenatedReportTo(drb, parameters, MgPosFastReportBuilder.getPaperWidth(), SUBREPORT_HEIGHT);
    }

    @Override
    protected void printEmptyLine() {
        // graphical receipts print no empty lines
    }

    @Override
    protected void printNotVatLiableText(String notVatLiableText) {
        drb.printSingleColumnText(notVatLiableText, new MgPosFastReportBuilder.ColumnDetailStyle(), ReportBuilder.Alignment.CENTER);
    }

    /**
     * A null additional amount gives a three-cell row. Rows of different lengths are not checked
     * here, and finishVatLines sizes the table from the first row.
     */
    protected void printVatLine(String vatPercentageString, String vatBaseAmountString, String vatAmountString, String additionalVatAmountString) {
        // collected here and printed as one table in finishVatLines
        if (additionalVatAmountString == null) {
            vatLines.add(new String[] { vatPercentageString, vatBaseAmountString, vatAmountString });
        } else {
            vatLines.add(new String[] { vatPercentageString, vatBaseAmountString, vatAmountString, additionalVatAmountString });
        }
    }

    protected void printCustomerPurchaseOrderReference(String customerReferenceLabelText, String orderDocumentNumberString) {
        drb.printLeftRightText(customerReferenceLabelText, orderDocumentNumberString, new MgPosFastReportBuilder.ColumnDetailStyle());
    }

    protected void printCardLine(String label, String cardNumberFormated) {
        drb.printLeftRightText(label, cardNumberFormated, new MgPosFastReportBuilder.ColumnDetailStyle());
    }

    @Override
    protected void printServicePoints(String servicePointInfo) {
        // Newlines are replaced by ", " so the information fits on one row of SUBREPORT_HEIGHT.
        drb.printSingleColumnText(servicePointInfo.replace("\n", ", "), new MgPosFastReportBuilder.ColumnDetailStyle(), ReportBuilder.Alignment.LEFT, SUBREPORT_HEIGHT);
    }

    protected void printChangeReturnLine(String returnText, String returnAmountText) {
        drb.printCenterRightText(returnText, returnAmountText, new MgPosFastReportBuilder.ColumnDetailStyle());
    }

    @Override
    protected void printPaymentLine(String paymentMethodName, String amount, boolean inOtherCurrency) {
        // The inOtherCurrency flag does not change the layout; every payment prints label and
        // amount in the centre-right layout.
        drb.printCenterRightText(paymentMethodName, amount, new MgPosFastReportBuilder.ColumnDetailStyle());
    }

    protected void printOrderTotal(String totalLabelText, String totalPriceString) {
        // 15-point bold Arial with a top rule separates the total from the rows above it, and the
        // bottom padding of 6 leaves space below.
        Style totalStyle = new Style();
        totalStyle.setFont(new Font(15, "Arial", true));
        totalStyle.setHorizontalAlign(HorizontalAlign.LEFT);
        totalStyle.setBorderTop(Border.PEN_1_POINT);
        totalStyle.setPaddingBottom(6);
        drb.printLeftRightText(totalLabelText, totalPriceString, totalStyle);
    }

    protected void printTotalInOtherCurrency(String label, String inOtherCurrencyString) {
        drb.printCenterRightText(label, inOtherCurrencyString, new MgPosFastReportBuilder.ColumnDetailStyle());
    }

    protected void printOrderDiscount(String label, String amountText) {
        drb.printCenterRightText(label, amountText, new MgPosFastReportBuilder.ColumnDetailStyle());
    }
    protected void printOrderLinesDiscount(String orderLinesDiscountText) {
        // Prints nothing when there is no discount text.
        if (orderLinesDiscountText != null) {
            drb.printSingleColumnText(orderLinesDiscountText, new MgPosFastReportBuilder.ColumnDetailStyle(), ReportBuilder.Alignment.RIGHT);
        }
    }

    protected void printGroupInvoiceLinesHeader() {
        throw new RuntimeException("Not implemented!");
    }

    @Override
    protected void printAvailablePaymentMethod(String availablePaymentMethodName) {
        drb.printSingleColumnText(availablePaymentMethodName, new MgPosFastReportBuilder.ColumnDetailStyle(), ReportBuilder.Alignment.CENTER);
    }

    @Override
    protected void printSignatureCardFailedNote() {
        drb.printCenterCompact("Sicherheitseinrichtung ausgefallen");
        drb.newLine();
    }

    @Override
    protected void printTaxReferenceQrCode(QrCode qrCode) {
        // A large code is drawn from a 360 image into a height of 140, a small one from a 180
        // image into a height of 60.
        boolean large = qrCode.isLarge();
        drb.printImage(qrCode.getImage(large ? 360 : 180), large ? 140 : 60, ReportBuilder.Alignment.CENTER);
    }

    @Override
    protected void printTaxReferenceLines(List<String> taxReferenceLines) {
        for (String taxReferenceLine : taxReferenceLines) {
            drb.printCenterCompact(taxReferenceLine);
        }
    }

    protected void printGroupInvoiceLine(DocumentNumber dispatchDocumentNumber, String description, Money grossTotal, boolean lastLine) {
        throw new RuntimeException("Not implemented!");
    }

    @Override
    protected void printLine(DocumentPrintLine documentPrintLine, String productName, String productPriceString, boolean lowerPrice, boolean definiteSingleLine, String description,
            boolean lineOffer, String grossPrice, String netPriceAndTax, String priceAndTax) {

        // Only values longer than 15 characters change. When the net-price column is shown, all
        // spaces are removed to save width; otherwise only the outer whitespace is trimmed.
        if (priceAndTax.length() > 15) {
            if (showNetPriceColumnOnReceipt && printPricesDetails) {
                priceAndTax = StringUtils.removeSpaces(priceAndTax);
            } else {
                priceAndTax = priceAndTax.trim();
            }
        }

        // lines are printed later through the "linesDataSource" subreport
        lines.add(new Line(
                productName,
                definiteSingleLine? description : null,
                priceAndTax,
                netPriceAndTax,
                grossPrice));
    }

    /**
     * Defines the order-lines subreport and attaches it to the main builder. Its rows come later
     * from the "linesDataSource" parameter that getJasperPrint fills.
     */
    @Override
    protected void printOrderLinesHeader() {
        MgFastReportBuilder linesDataReportBuilder = new MgPosFastReportBuilder(parameters);
        try {

            // The widths add up to 100. With the net column shown, they are 40 for the name, 30
            // for the net column and 30 for the price. Without it, they are 70, 0 and 30.
            int netPriceAndTaxColumnWidth = (showNetPriceColumnOnReceipt && printPricesDetails) ? 30 : 0;
            int priceColumnWidth = 30;
            int nameColumnWidth = 100 - priceColumnWidth - netPriceAndTaxColumnWidth;
            // Column "0" has width 0 and holds the product name text built in createDataSource.
            // The field names "0" to "3" must match the cases in that switch.
            linesDataReportBuilder.addColumn("", "0", String.class, 0, false, null,
                    new MgPosFastReportBuilder.ColumnDetailStyle());
            linesDataReportBuilder.addColumn(
                    isPrintWithoutPrice()? i18n.i18n("GraphicalReceipt.AddColumn.ArtikelKol", "Artikel\\nKoličina") :
                        i18n.i18n("GraphicalReceipt.AddColumn.ArtikelKolCena", "Artikel\\nKol. x Cena"), "1", String.class,
                    nameColumnWidth, false, null, new MgPosFastReportBuilder.ColumnDetailStyle());
            linesDataReportBuilder.addColumn("", "2", String.class, netPriceAndTaxColumnWidth, false, null,
                    new MgPosFastReportBuilder.ColumnDetailStyle());
            // The header depends on settings: it is empty when prices are hidden, otherwise it
            // depends on whether the default party is VAT liable.
            linesDataReportBuilder.addColumn(
                    isPrintWithoutPrice()?  "":Party.defaultParty().isVatLiable()?
                        i18n.i18n("GraphicalReceipt.AddColumn.ZnesekZDDV", "Znesek\\nz DDV")
                        :i18n.i18n("GraphicalReceipt.AddColumn.Znesek", "\\n Znesek"),
                    "3", String.class, priceColumnWidth, new MgPosFastReportBuilder.RightAlignedStyle());
            linesDataReportBuilder.getColumn(3).setHeaderStyle(new MgPosFastReportBuilder.ColumnHeaderStyle(HorizontalAlign.RIGHT));
            // Groups on the first column with its value in the group header, so the product name
            // can print above its quantity and price row.
            linesDataReportBuilder.addGroups(1, GroupLayout.VALUE_IN_HEADER);
            linesDataReportBuilder.setDetailHeight(SUBREPORT_HEIGHT);
            SubreportHeightLayoutManager layoutManager = new SubreportHeightLayoutManager();
            layoutManager.setSubreportHeight(SUBREPORT_HEIGHT);
            // The subreport is tied by name to the data source that getJasperPrint puts into the
            // shared parameters.
            drb.addConcatenatedReport(linesDataReportBuilder.build(), layoutManager, "linesDataSource", 0, SUBREPORT_HEIGHT);

        } catch (DJBuilderException e) {
            throw new RuntimeException(e);
        } catch (ColumnBuilderException e) {
            throw new RuntimeException(e);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    protected void printCustomer(String customerLabelText, String name, String addressLine1, String addressLine2, String zipIdAndPost, String phone, String vatIdentificationString) {
        // The label, the address block and the VAT id become three rows of one full-width column,
        // each with 10 of bottom padding.
        MgPosFastReportBuilder.ColumnDetailStyle customerStyle = new MgPosFastReportBuilder.ColumnDetailStyle();
        customerStyle.setPaddingBottom(10);
        TextReportBuilder customerNameSubreport = TextReportBuilder.newInstance().addColumn(100, ReportBuilder.Alignment.LEFT, customerStyle)
                .addTextLine(customerLabelText)
                .addTextLine(StringUtils.build("\n", name, addressLine1, addressLine2, zipIdAndPost, phone))
                .addTextLine(vatIdentificationString + "\n");
        customerNameSubreport.addAsConcatenatedReportTo(drb, parameters, MgPosFastReportBuilder.getPaperWidth());
    }

    @Override
    protected void printBankAccountText(String paymentDataLabel, String bankAccountText, String referenceText, String paymentDueText) {
        drb.printSingleColumnText(paymentDataLabel, new MgPosFastReportBuilder.PosSubTitleStyle(), ReportBuilder.Alignment.LEFT);
        drb.printSingleColumnText(bankAccountText, new MgPosFastReportBuilder.PosSubTitleStyle(), ReportBuilder.Alignment.LEFT);
        // The reference and due-date rows are left out when their text is null.
        if (referenceText != null) {
            drb.printSingleColumnText(referenceText, new MgPosFastReportBuilder.PosSubTitleStyle(), ReportBuilder.Alignment.LEFT);
        }
        if (paymentDueText != null) {
            drb.printSingleColumnText(paymentDueText, new MgPosFastReportBuilder.PosSubTitleStyle(), ReportBuilder.Alignment.LEFT);
        }
        drb.newLine();
    }

    @Override
    public JasperPrint getJasperPrint() {
        parameters.put("linesDataSource", createDataSource());
        return drb.getJasperPrint();
    }

    private JRDataSource createDataSource() {
        // Fields are picked by their numeric names, which come from the columns in
        // printOrderLinesHeader. A name that is not a number fails in Integer.valueOf.
        return new IteratorDataSource<Line>(lines) {
            public Object getFieldValue(final JRField field) throws JRException {
                final int col = Integer.valueOf(field.getName());
                switch (col) {
                    case 0:
                        // The description goes on a second line under the product name only when
                        // the line has one and the global setting allows it.
                        boolean printDescriptionOnline = getCurrentElement().description != null &&
                                GlobalSettings.getInstance().isDescriptionOnProductTypeOptionVisible();
                        return getCurrentElement().productName +
                                (printDescriptionOnline ? "\n" + getCurrentElement().description : "");
                    case 1:
                        return getCurrentElement().quantityAndPriceAndDiscountString;
                    case 2:
                        return getCurrentElement().netUnitPriceAndTaxString;
                    case 3:
                        return getCurrentElement().grossLineTotalString;
                    default:
                        throw new RuntimeException("unsupported col " + col);
                }
            }
        };
    }

    /**
     * One order line's display texts, already formatted by printLine. The description is null
     * unless the line was marked as a definite single line.
     */
    private static class Line {
        private String productName;
        private String description;
        private String quantityAndPriceAndDiscountString;
        private String netUnitPriceAndTaxString;
        private String grossLineTotalString;

        public Line(String productName, String description, String quantityAndPriceAndDiscountString, String netUnitPriceAndTaxString, String grossLineTotalString) {
            this.productName = productName;
            this.description = description;
            this.quantityAndPriceAndDiscountString = quantityAndPriceAndDiscountString;
            this.netUnitPriceAndTaxString = netUnitPriceAndTaxString;
            this.grossLineTotalString = grossLineTotalString;
        }
    }
}
