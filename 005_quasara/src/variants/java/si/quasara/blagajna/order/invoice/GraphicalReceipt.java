/*
 * Renders a receipt as a graphical JasperReports print by implementing the Receipt print callbacks
 * on top of an MgPosFastReportBuilder. Most callbacks append a styled band to that builder at
 * once. Order lines and VAT lines are buffered instead: printLine collects Line objects that the
 * subreport added by printOrderLinesHeader reads through the "linesDataSource" parameter, and
 * printVatLine collects rows that finishVatLines emits as one table. The builder, the parameter
 * map and both buffers are per-instance state shared by all callbacks. getJasperPrint binds the
 * buffered lines into the parameters before asking the builder for the print.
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
	 * Height passed to concatenated subreports and to some single-column text bands.
	 */
	public static final int SUBREPORT_HEIGHT = 10;

	/**
	 * Main report builder; it is given the parameters map, and getJasperPrint relies on entries
	 * added to that map later being seen when the print is produced.
	 */
	private final MgPosFastReportBuilder drb;
	/**
	 * Order lines buffered by printLine; read only when getJasperPrint creates the lines data
	 * source.
	 */
	private List<Line> lines = new ArrayList<Line>();
	private Map<String, Object> parameters = new HashMap<String, Object>();
	/**
	 * Rows of three or four cells buffered by printVatLine and rendered together by
	 * finishVatLines.
	 */
	private List<String[]> vatLines = new LinkedList<String[]>();

	public GraphicalReceipt(SalesOrder order, boolean orderLinesOnly) {
		// The null second argument rules out the boolean overloads, so this resolves to the
		// private (Order, PrintableDocument, boolean) constructor: orderLinesOnly becomes
		// printSmallEventSummary, and header/footer, gift voucher offer and print count increase
		// are all true.
		this(order, null, orderLinesOnly);
	}

	public GraphicalReceipt(PrintableDocument document, boolean withGiftVoucherOffer) {
		// Print count increase defaults to true.
		this(document, withGiftVoucherOffer, true);
	}

	public GraphicalReceipt(PrintableDocument document, boolean withGiftVoucherOffer, boolean increasePrintCount) {
		// Header and footer on, small event summary off.
		this(document, true, withGiftVoucherOffer, false, increasePrintCount);
	}

	public GraphicalReceipt(PrintableDocument document, boolean withHeaderAndFooter, boolean withGiftVoucherOffer,
	                        boolean printSmallEventSummary) {
		this(document, withHeaderAndFooter, withGiftVoucherOffer, printSmallEventSummary, true);
	}

	private GraphicalReceipt(PrintableDocument document, boolean withHeaderAndFooter, boolean withGiftVoucherOffer,
	                         boolean printSmallEventSummary, boolean increasePrintCount) {
		// The order is taken from the document.
		this(document.getOrder(), document, withHeaderAndFooter, withGiftVoucherOffer, printSmallEventSummary,
				increasePrintCount);
	}

	private GraphicalReceipt(Order order, PrintableDocument document, boolean printSmallEventSummary) {
		this(order, document, true, true, printSmallEventSummary, true);
	}

	private GraphicalReceipt(Order order, PrintableDocument document, boolean withHeaderAndFooter,
	                         boolean withGiftVoucherOffer, boolean printSmallEventSummary, boolean increasePrintCount) {
		// The parameters field initializer has already run at this point, so the builder receives
		// the same map that later callbacks and getJasperPrint fill.
		drb = new MgPosFastReportBuilder(parameters);

		// When PrintReceiptInSeparateSession is true (default false), initAndPrintInOwnSession is
		// used and receives no increasePrintCount flag; otherwise initAndPrint gets every flag.
		if (Configuration.getBooleanProperty("PrintReceiptInSeparateSession", false))
			initAndPrintInOwnSession(order, document, withHeaderAndFooter, withGiftVoucherOffer, printSmallEventSummary);
		else
			initAndPrint(order, document, withHeaderAndFooter, withGiftVoucherOffer, printSmallEventSummary,
					increasePrintCount);
	}

	@Override
	protected void printHeader(String headerAsLines) {
		// The logo comes first, taken from the organization unit settings of the order's vendor
		// party.
		drb.printLogo(OrganizationUnitSettings.get(order.getVendor().getParty()));
		List<String> lines = StringUtils.splitMultiLineString(headerAsLines);
		for (Iterator<String> it = lines.iterator(); it.hasNext(); ) {
			String line = it.next();
			// lines starting with '#' are printed in large bold font
			boolean largeLine = line.startsWith("#");
			// For example "#Shop" prints "Shop" in large bold; other lines print in the small
			// font.
			if (largeLine)
				line = line.substring(1);
			// !it.hasNext() is true only for the last header line, which gets extra bottom
			// padding.
			drb.printSingleColumnText(line, getHeaderLineStyle(largeLine, !it.hasNext()),
					ReportBuilder.Alignment.CENTER, SUBREPORT_HEIGHT);
		}
	}

	/**
	 * Builds both styles on each call and returns one; only the last header line gets 5 units of
	 * bottom padding.
	 */
	private Style getHeaderLineStyle(boolean largeLine, boolean isLast) {
		MgPosFastReportBuilder.SmallFontStyle smallFontStyle = new MgPosFastReportBuilder.SmallFontStyle();
		MgPosFastReportBuilder.LargeBoldStyle largeFontStyle = new MgPosFastReportBuilder.LargeBoldStyle();
		if (isLast) {
			int padding = 5;
			largeFontStyle.setPaddingBottom(padding);
			smallFontStyle.setPaddingBottom(padding);
		}
		return largeLine ? largeFontStyle : smallFontStyle;
	}

	@Override
	protected void printDocumentNumber(String text) {
		MgPosFastReportBuilder.PosSubTitleStyle posSubTitleStyle = new MgPosFastReportBuilder.PosSubTitleStyle();
		posSubTitleStyle.setPaddingBottom(0);
		drb.printSingleColumnText(text, posSubTitleStyle, ReportBuilder.Alignment.CENTER);
	}

	@Override
	protected void printPrintCount(String text) {
		// The two trailing newlines add blank space below the text inside the same band.
		drb.printSingleColumnText(text + "\n\n", new MgPosFastReportBuilder.SmallFontStyle(),
				ReportBuilder.Alignment.CENTER);
	}

	@Override
	protected void printAdvantikLogoText(String text) {
		drb.printSingleColumnText(text + "\n\n", new MgPosFastReportBuilder.SmallFontStyle(),
				ReportBuilder.Alignment.CENTER);
	}

	@Override
	protected void addSignatureField(String description) {
		Style signatureDesignModeStyle = new MgPosFastReportBuilder.ColumnDetailStyle();
		// The bottom border draws the signing line; the leading newlines leave room above it.
		signatureDesignModeStyle.setBorderBottom(Border.THIN);
		drb.printSingleColumnText("\n\n" + description + "\n", signatureDesignModeStyle, ReportBuilder.Alignment.LEFT);
	}

	@Override
	protected void printFooter(String text) {
		drb.printSingleColumnText("\n" + text, new MgPosFastReportBuilder.SmallFontStyle(),
				ReportBuilder.Alignment.CENTER);
	}

	@Override
	protected void printOrderDescription(String invoiceDescription) {
		drb.printSingleColumnText(invoiceDescription, new MgPosFastReportBuilder.ColumnDetailStyle(),
				ReportBuilder.Alignment.LEFT);
	}

	@Override
	protected void printTimestampAndSalesAgent(String timestampAsString, String salesAgentName) {
		// A null agent name prints as empty text; both sides start with a newline so they stay on
		// the same vertical offset.
		drb.printLeftRightText("\n" + timestampAsString, "\n" + (salesAgentName == null ? "" : salesAgentName),
				new MgPosFastReportBuilder.ColumnDetailStyle());
	}

	@Override
	protected void finishVatLines() {
		// The first row decides the layout for every row: four cells add an extra VAT column. With
		// no VAT lines buffered, get(0) throws IndexOutOfBoundsException.
		boolean printAdditionalVatColumn = vatLines.get(0).length == 4;
		MgPosFastReportBuilder.ColumnDetailStyle style = new MgPosFastReportBuilder.ColumnDetailStyle();
		// Column widths add up to 100 in both layouts: 33/33/34, or 33/25/22/20 with the extra
		// column.
		TextReportBuilder builder =
				TextReportBuilder.newInstance().setMarginTop(6).addColumn(33, ReportBuilder.Alignment.LEFT, style).
						addColumn(printAdditionalVatColumn ? 25 : 33, ReportBuilder.Alignment.RIGHT, style).
						addColumn(printAdditionalVatColumn ? 22 : 34, ReportBuilder.Alignment.RIGHT, style);
		if (printAdditionalVatColumn)
			builder = builder.addColumn(20, ReportBuilder.Alignment.RIGHT, style);
		for (String[] vatLine : vatLines)
			builder.addTextLine(vatLine);
		// All buffered rows go out as one concatenated subreport at paper width.
		builder.addAsConcatenatedReportTo(drb, parameters, MgPosFastReportBuilder.getPaperWidth(), SUBREPORT_HEIGHT);
	}

	@Override
	protected void printEmptyLine() {
	}

	@Override
	protected void printNotVatLiableText(String text) {
		drb.printSingleColumnText(text, new MgPosFastReportBuilder.ColumnDetailStyle(),
				ReportBuilder.Alignment.CENTER);
	}

	@Override
	protected void printVatLine(String vatText, String totalText, String vatAmountText, String additionalVatText) {
		// A null additional VAT text gives a three-cell row, otherwise four; since finishVatLines
		// sizes columns from the first row, all rows of one receipt are expected to share one
		// shape.
		if (additionalVatText == null)
			vatLines.add(new String[] { vatText, totalText, vatAmountText });
		else
			vatLines.add(new String[] { vatText, totalText, vatAmountText, additionalVatText });
	}

	@Override
	protected void printCustomerPurchaseOrderReference(String purchaseOrderLabelText, String purchaseOrderNumber) {
		drb.printLeftRightText(purchaseOrderLabelText, purchaseOrderNumber,
				new MgPosFastReportBuilder.ColumnDetailStyle());
	}

	@Override
	protected void printCardLine(String description, String cardNumberAndPaidAmount) {
		drb.printLeftRightText(description, cardNumberAndPaidAmount, new MgPosFastReportBuilder.ColumnDetailStyle());
	}

	@Override
	protected void printServicePoints(String servicePointsAsString) {
		// Multi-line text is flattened, e.g. "A\nB" becomes "A, B".
		drb.printSingleColumnText(servicePointsAsString.replace("\n", ", "),
				new MgPosFastReportBuilder.ColumnDetailStyle(), ReportBuilder.Alignment.LEFT, SUBREPORT_HEIGHT);
	}

	@Override
	protected void printChangeReturnLine(String text, String value) {
		drb.printCenterRightText(text, value, new MgPosFastReportBuilder.ColumnDetailStyle());
	}

	@Override
	protected void printPaymentLine(String description, String amount, boolean insertEmptyLineAfterIfNeeded) {
		drb.printCenterRightText(description, amount, new MgPosFastReportBuilder.ColumnDetailStyle());
	}

	@Override
	protected void printOrderTotal(String text, String value) {
		// Uses a plain Style instead of the detail style: 15-point bold Arial, a 1-point rule
		// above the total and 6 units of padding below.
		Style totalDesignModeStyle = new Style();
		totalDesignModeStyle.setFont(new Font(15, "Arial", true));
		totalDesignModeStyle.setHorizontalAlign(HorizontalAlign.LEFT);
		totalDesignModeStyle.setBorderTop(Border.PEN_1_POINT);
		totalDesignModeStyle.setPaddingBottom(6);
		drb.printLeftRightText(text, value, totalDesignModeStyle);
	}

	@Override
	protected void printTotalInOtherCurrency(String text, String value) {
		drb.printCenterRightText(text, value, new MgPosFastReportBuilder.ColumnDetailStyle());
	}

	@Override
	protected void printOrderDiscount(String text, String value) {
		drb.printCenterRightText(text, value, new MgPosFastReportBuilder.ColumnDetailStyle());
	}

	@Override
	protected void printOrderLinesDiscount(String text) {
		// Null means there is no discount text, and nothing is printed.
		if (text == null)
			return;
		drb.printSingleColumnText(text, new MgPosFastReportBuilder.ColumnDetailStyle(), ReportBuilder.Alignment.RIGHT);
	}

	@Override
	protected void printGroupInvoiceLinesHeader() {
		throw new RuntimeException("Not implemented!");
	}

	@Override
	protected void printElectronicPaymentInfo(String text) {
		drb.printSingleColumnText(text, new MgPosFastReportBuilder.SmallFontStyle(), ReportBuilder.Alignment.CENTER);
	}

	@Override
	protected void printAvailablePaymentMethod(String text) {
		drb.printSingleColumnText(text, new MgPosFastReportBuilder.ColumnDetailStyle(),
				ReportBuilder.Alignment.CENTER);
	}

	@Override
	protected void printSignatureCardFailedNote() {
		drb.printCenterCompact("Sicherheitseinrichtung ausgefallen");
		drb.newLine();
	}

	@Override
	protected void printTaxReferenceQrCode(QrCode qrCode) {
		boolean large = qrCode.isLarge();
		// Large codes request a 360 image shown in a 140-high band; others request 180 and 60.
		drb.printImage(qrCode.getImage(large ? 360 : 180), large ? 140 : 60, ReportBuilder.Alignment.CENTER);
	}

	@Override
	protected void printTaxReferenceLine(String taxReferenceLabel) {
		drb.printCenterCompact(taxReferenceLabel);
	}

	@Override
	protected void printGroupInvoiceLine(DocumentNumber dispatchDocumentNumber, String description, Money amount,
	                                     boolean lastLine) {
		throw new RuntimeException("Not implemented!");
	}

	@Override
	protected void printLine(DocumentPrintLine documentPrintLine, String productName, String grossUnitPriceString,
	                         boolean lastLine, boolean hasDescription, String description, boolean hasDiscount,
	                         String grossLineTotalString, String netUnitPriceAndTaxString,
	                         String quantityAndPriceAndDiscountString) {
		// Only buffers the row for the lines subreport; the description is kept only when
		// hasDescription is true, otherwise null.
		lines.add(new Line(productName, hasDescription ? description : null, quantityAndPriceAndDiscountString,
				netUnitPriceAndTaxString, grossLineTotalString));
	}

	@Override
	protected void printOrderLinesHeader() {
		// A separate builder for the lines subreport; this local drb shadows the field, which is
		// reached as this.drb below.
		MgFastReportBuilder drb = new MgPosFastReportBuilder(parameters);
		try {
			// Column property names are the strings "0" to "3"; createDataSource parses them back
			// to integers to pick the Line field.
			String productNameReportColumn = "0";
			drb.addColumn("", productNameReportColumn, String.class, 0, false, null,
					new MgPosFastReportBuilder.ColumnDetailStyle());
			String quantityAndPriceReportColumn = "1";
			drb.addColumn(i18n.i18n("GraphicalReceipt.AddColumn.ArtikelKolCena", "Artikel\\nKol. x Cena"),
					quantityAndPriceReportColumn, String.class, 34, false, null,
					new MgPosFastReportBuilder.ColumnDetailStyle());
			String linePriceAndTaxReportColumn = "2";
			drb.addColumn("", linePriceAndTaxReportColumn, String.class, 33, false, null,
					new MgPosFastReportBuilder.ColumnDetailStyle());
			String grossReportColumn = "3";
			// Header text depends on whether the default party is VAT liable.
			drb.addColumn(Party.defaultParty().isVatLiable() ?
					i18n.i18n("GraphicalReceipt.AddColumn.ZnesekZDDV", "Znesek\\nz DDV") :
					i18n.i18n("GraphicalReceipt.AddColumn.Znesek", "\\n Znesek"),
					grossReportColumn, String.class, 33,
					new MgPosFastReportBuilder.RightAlignedStyle());
			// Index 3 is the fourth column added, the gross amount, so its header is right-aligned
			// like its values.
			drb.getColumn(3).setHeaderStyle(new MgPosFastReportBuilder.ColumnHeaderStyle(HorizontalAlign.RIGHT));
			drb.addGroups(1, GroupLayout.VALUE_IN_HEADER);
			drb.setDetailHeight(10);
			ClassicLayoutManager layoutManager = new ClassicLayoutManager();
			layoutManager.setSubreportHeight(10);
			// The subreport reads its rows from the "linesDataSource" parameter, which
			// getJasperPrint fills, so lines buffered by printLine before that call all appear.
			this.drb.addConcatenatedReport(drb.build(), layoutManager, "linesDataSource", 0, SUBREPORT_HEIGHT);
		} catch (DJBuilderException e) {
			throw new RuntimeException(e);
		} catch (ColumnBuilderException e) {
			throw new RuntimeException(e);
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	protected void printCustomer(String customerLabelText, String customerName, String addressLine,
	                             String addressLine2, String zipAndPost, String phoneNumberText, String vatIdText) {
		MgPosFastReportBuilder.ColumnDetailStyle columnDetailStyle = new MgPosFastReportBuilder.ColumnDetailStyle();
		// Bottom padding of 10 applies to each of the three text rows below.
		columnDetailStyle.setPaddingBottom(10);
		TextReportBuilder builder = TextReportBuilder.newInstance().
				addColumn(100, ReportBuilder.Alignment.LEFT, columnDetailStyle).
				addTextLine(customerLabelText).
				addTextLine(StringUtils.build("\n",
						new Object[] { customerName, addressLine, addressLine2, zipAndPost, phoneNumberText })).
				addTextLine(vatIdText + "\n");
		builder.addAsConcatenatedReportTo(drb, parameters, MgPosFastReportBuilder.getPaperWidth());
	}

	@Override
	protected void printBankAccountText(String paymentDataLabel, String bankAccountText, String referenceText,
	                                    String paymentDue) {
		drb.printSingleColumnText(paymentDataLabel, new MgPosFastReportBuilder.PosSubTitleStyle(),
				ReportBuilder.Alignment.LEFT);
		drb.printSingleColumnText(bankAccountText, new MgPosFastReportBuilder.PosSubTitleStyle(),
				ReportBuilder.Alignment.LEFT);
		// Reference and payment due are optional and skipped when null; label and account are
		// always printed.
		if (referenceText != null)
			drb.printSingleColumnText(referenceText, new MgPosFastReportBuilder.PosSubTitleStyle(),
					ReportBuilder.Alignment.LEFT);
		if (paymentDue != null)
			drb.printSingleColumnText(paymentDue, new MgPosFastReportBuilder.PosSubTitleStyle(),
					ReportBuilder.Alignment.LEFT);
		drb.newLine();
	}

	@Override
	public JasperPrint getJasperPrint() {
		// A new data source is created on every call, so each print iterates the buffered lines
		// from the start.
		parameters.put("linesDataSource", createDataSource());
		return drb.getJasperPrint();
	}

	private JRDataSource createDataSource() {
		// Anonymous IteratorDataSource over the buffered lines; field names are the column indices
		// set in printOrderLinesHeader.
		return new IteratorDataSource<Line>(lines) {
			@Override
			public Object getFieldValue(JRField jrField) throws JRException {
				// A non-numeric field name throws NumberFormatException; numbers other than 0 to 3
				// reach the default case.
				int col = Integer.valueOf(jrField.getName());
				switch (col) {
					case 0:
						// Product name, plus the description on a second line when one was kept,
						// e.g. "Milk\n1 l".
						return getCurrentElement().productName + (getCurrentElement().description == null ? "" :
								"\n" + getCurrentElement().description);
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
	 * Display strings of one buffered order line; description is null when absent.
	 */
	private static class Line {
		private String productName;
		private String description;
		private String quantityAndPriceAndDiscountString;
		private String netUnitPriceAndTaxString;
		private String grossLineTotalString;

		public Line(String productName, String description, String quantityAndPriceAndDiscountString,
		            String netUnitPriceAndTaxString, String grossLineTotalString) {
			this.productName = productName;
			this.description = description;
			this.quantityAndPriceAndDiscountString = quantityAndPriceAndDiscountString;
			this.netUnitPriceAndTaxString = netUnitPriceAndTaxString;
			this.grossLineTotalString = grossLineTotalString;
		}
	}

}
