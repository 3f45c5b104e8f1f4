/*
 * Implements the receipt printer interface by assembling a DynamicJasper report. Each print call
 * builds a small text, barcode or image subreport and concatenates it to this builder, so the
 * order of the calls is the order on the page. The constructor sets up a single very tall page of
 * fixed width with no pagination and default styles. It also keeps the parameter map that every
 * subreport and the final fill share. getJasperPrint builds the report and fills it once against a
 * data source with exactly one empty row. The nested Style subclasses supply the fonts, borders
 * and alignment that the print methods pass in.
 */
package si.quasara.blagajna.order.report;

import ar.com.fdvs.dj.core.DynamicJasperHelper;
import ar.com.fdvs.dj.domain.DynamicReport;
import ar.com.fdvs.dj.domain.Style;
import ar.com.fdvs.dj.domain.constants.Border;
import ar.com.fdvs.dj.domain.constants.Font;
import ar.com.fdvs.dj.domain.constants.HorizontalAlign;
import ar.com.fdvs.dj.domain.constants.ImageScaleMode;
import ar.com.fdvs.dj.domain.constants.Page;

import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import javax.imageio.ImageIO;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;
import net.sf.jasperreports.engine.JasperPrint;

import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.order.invoice.BarcodeReportBuilder;
import si.quasara.blagajna.order.invoice.ImageReportBuilder;
import si.quasara.blagajna.order.invoice.ReportBuilder.Alignment;
import si.quasara.blagajna.order.invoice.SubreportHeightLayoutManager;
import si.quasara.blagajna.order.invoice.TextReportBuilder;
import si.quasara.blagajna.product.catalog.gui.MgFastReportBuilder;
import si.quasara.blagajna.sale.report.PosPrinter;
import si.quasara.common.util.PrintUtils;
import si.quasara.common.util.StringUtils;
import si.quasara.fiscalisation.slo.QrCode;

public class MgPosFastReportBuilder extends MgFastReportBuilder implements PosPrinter {

	/**
	 * Base point size: SmallFontStyle uses 2 less and LargeBoldStyle 3 more.
	 */
	public static final int FONT_SIZE = 10;
	
	/**
	 * This is the width used for every page, column and default QR code here, through
	 * getPaperWidth.
	 */
	private static final int PAPER_WIDTH = 200;
	public static final int A4_PAPER_WIDTH = 200;

	/**
	 * The bounding box that printLogo scales the logo into while keeping its aspect ratio.
	 */
	private static final int MAX_LOGO_WIDTH = 200;
	private static final int MAX_LOGO_HEIGHT = 100;


	/**
	 * The same map is handed to every concatenated subreport and to the final fill.
	 */
	private Map<String, Object> parameters;

	public MgPosFastReportBuilder(Map<String, Object> parameters) {
		this.parameters = parameters;
		// A page 100000 tall at paper width, with pagination ignored below, keeps the whole
		// receipt on one continuous page.
		setPageSizeAndOrientation(new Page(100000, getPaperWidth(), true));
		// The fourth margin gets 5 only when the printer reports a narrow print area. All other
		// margins are 0.
		setMargins(0, 0, 0, PrintUtils.printHasNarrowPrintArea()?5:0);
		setIgnorePagination(true);
		setUseFullPageWidth(true);
		setDetailHeight(1);
		setFooterVariablesHeight(1);
		setWhenNoDataAllSectionNoDetail();

		setDefaultStyles(
				new PosTitleStyle(),
				new PosSubTitleStyle(),
				new ColumnHeaderStyle(HorizontalAlign.LEFT),
				new ColumnDetailStyle()
				);
		

	}

	/**
	 * Splits the line into two equal halves, the left text aligned left and the right text aligned
	 * right.
	 */
	public void printLeftRightText(String leftText, String rightText, Style style) {
		TextReportBuilder.newInstance()
		.addColumn(50, Alignment.LEFT, style)
		.addColumn(50, Alignment.RIGHT, style)
		.addTextLine(leftText, rightText)
		.addAsConcatenatedReportTo(this, parameters, getPaperWidth());
	}
	
	/**
	 * Column shares follow the text lengths. "Total" and "12,50" give shares of 5 and 6, and the
	 * extra 1 keeps the right column from being zero when its text is empty. Null texts become
	 * empty first.
	 */
	public void printDynamicLeftRightText(String leftText, String rightText, Style style) {
		leftText = StringUtils.emptyIfNull(leftText);
		rightText = StringUtils.emptyIfNull(rightText);
		TextReportBuilder.newInstance()
		.addColumn(leftText.length(), Alignment.LEFT, style)
		.addColumn(rightText.length()+1, Alignment.RIGHT, style)
		.addTextLine(leftText, rightText)
		.addAsConcatenatedReportTo(this, parameters, getPaperWidth());
	}

	/**
	 * Each fraction is a divisor of 100, not a width. For example, {2, 4} gives columns of 50 and
	 * 25, and the remaining 25 becomes one extra last column. strings should therefore hold
	 * fractions.length + 1 values. The last column takes the last alignment, so alignments needs
	 * at least fractions.length entries. A fraction of 0 throws ArithmeticException, and {2, 2, 4}
	 * adds up to 125 and is rejected below.
	 */
	public void printColumns(int[] fractions, char[] alignments, Style style, String... strings) {
		int rest = 100;
		TextReportBuilder trb = TextReportBuilder.newInstance();
		for (int i = 0; i < fractions.length; i++) {
			int columnWidth = (100 / fractions[i]);
			trb.addColumn(columnWidth, mapAlignments(alignments[i]), style);
			rest -= columnWidth;
		}
		if (rest < 0) {
			throw new IllegalArgumentException("Remaining width < 0");
		}
		// When the fractions use the full 100, this last column is still added, with a width of 0.
		trb.addColumn(rest, mapAlignments(alignments[alignments.length - 1]), style);
		trb.addTextLine(strings);
		trb.addAsConcatenatedReportTo(this, parameters, getPaperWidth());
	}

	/**
	 * Any character other than C, L or R falls back to left alignment.
	 */
	private Alignment mapAlignments(char alignment) {
		switch (alignment) {
		case 'C':
			return Alignment.CENTER;
		case 'L':
			return Alignment.LEFT;
		case 'R':
			return Alignment.RIGHT;
		}
		return Alignment.LEFT;
	}

	@Override
	public void println(String text) {
		printSingleColumnText(text, new ColumnDetailStyle(), Alignment.LEFT);
	}

	@Override
	public void printCenterDoubleHeight(String textForPrint) {
		// The 10 is the subreport height, passed on to printSingleColumnText.
		printSingleColumnText(textForPrint, new LargeBoldStyle(), Alignment.CENTER, 10);
	}

	@Override
	public void printCenterDoubleSize(String textForPrint) {
		// Double size is rendered exactly like double height.
		printCenterDoubleHeight(textForPrint);
	}

	@Override
	public void printlnDoubleSize(String textForPrint) {
		printSingleColumnText(textForPrint, new LargeBoldStyle(), Alignment.LEFT, 10);
	}

	@Override
	public void cutFull() {
		// ignore
	}

	@Override
	public void printlnLeftRight(String left, String right) {
		printDynamicLeftRightText(left, right, new ColumnDetailStyle());
	}

	@Override
	public void printlnLeftRightDoubleSize(String left, String right) {
		printDynamicLeftRightText(left, right, new LargeBoldStyle());
	}

	@Override
	public void printlnLeftRightBottomBorder(String left, String right) {
		printDynamicLeftRightText(left, right, new ColumnDetailWithBottomBorderStyle());
	}

	@Override
	public void printSingleLine() {
		// Empty text in a 2-point font with a bottom border draws a thin horizontal rule.
		printSingleColumnText("", new SingleLineStyle(), Alignment.LEFT);
	}

	@Override
	public void printCenter(String text) {
		printSingleColumnText(text, new ColumnDetailStyle(), Alignment.CENTER);
	}
	
	@Override
	public void printCenterCompact(String text) {
		SmallFontStyle style = new SmallFontStyle();
		// FONT_SIZE is passed here as the subreport height. The smaller font itself comes from
		// SmallFontStyle.
		printSingleColumnText(text, style, Alignment.CENTER, FONT_SIZE);
	}

	@Override
	public void printMultilineCenter(String text) {
		printSingleColumnText(text, new ColumnDetailStyle(), Alignment.CENTER);
	}

	@Override
	public void printRight(String text) {
		printSingleColumnText(text, new RightAlignedStyle(), Alignment.RIGHT);
	}

	@Override
	public void printColumns(int[] fractions, char[] alignments, String... strings) {
		printColumns(fractions, alignments, new ColumnDetailStyle(), strings);
	}

	@Override
	public boolean isDraft() {
		return false;
	}

	@Override
	public void printQrCode(QrCode qrCode) {
		// The size defaults to the paper width of 200.
		printQrCode(qrCode, PAPER_WIDTH);
	}
	
	@Override
	public void printQrCode(QrCode qrCode, int size) {
		// The size is used both to generate the QR image and as its height on the page.
		printImage(qrCode.getImage(size), size, Alignment.CENTER);
	}
	
	@Override
	public void printBarCode(String code) {
		BarcodeReportBuilder.newInstance()
		.setBarcode(code, 40, Alignment.CENTER)
		.addAsConcatenatedReportTo(this, parameters, getPaperWidth());
	}
	
	@Override
	public void printImage(BufferedImage image, int height) {
		// This overload prints the image unscaled. The three-argument overload passes a null scale
		// mode instead.
		printImage(image, height, Alignment.CENTER, ImageScaleMode.NO_RESIZE);
	}
	
	@Override
	public void newLine() {
		printSingleColumnText("", new ColumnDetailStyle(), Alignment.LEFT);
	}

	public void printCenterRightText(String centerText, String rightText, Style style) {
		TextReportBuilder.newInstance()
		.addColumn(60, Alignment.LEFT, style)
		.addColumn(40, Alignment.RIGHT, style)
		.addTextLine(centerText, rightText)
		.addAsConcatenatedReportTo(this, parameters, getPaperWidth());
	}

	public void printSingleColumnText(String text, Style style, Alignment alignment) {
		// A null height is passed through, so the subreport builder decides the height.
		printSingleColumnText(text, style, alignment, null);
	}

	public void printSingleColumnText(String text, Style style, Alignment alignment, Integer subreportHeight) {
		TextReportBuilder.newInstance()
		.addColumn(getPaperWidth(), alignment, style)
		.addTextLine(text)
		.addAsConcatenatedReportTo(this, parameters, getPaperWidth(), subreportHeight);
	}
	
	
	/**
	 * A null settings argument falls back to the shared instance. Nothing is printed if the logo
	 * is disabled for receipts or has no file name.
	 */
	public void printLogo(OrganizationUnitSettings organizationUnitSettings) {
		if (organizationUnitSettings == null) {
			organizationUnitSettings = OrganizationUnitSettings.getInstance();
		}
		if (organizationUnitSettings.isLogoUsedOnReceipt() && organizationUnitSettings.getPosLogoFileName() != null) {
			Dimension logoSize = organizationUnitSettings.getPosLogoSize();
			
			int width, height;
			// Ratios wider than the maximum box are capped by width, the rest by height. For
			// example, 600x150 gives a ratio of 4, so width is 200 and height 50. 300x200 gives a
			// ratio of 1.5, so height is 100 and width 150. A logo of 0x0 throws
			// ArithmeticException.
			if (logoSize.width * MAX_LOGO_HEIGHT > MAX_LOGO_WIDTH * logoSize.height) {
				width = MAX_LOGO_WIDTH;
				height = width * logoSize.height / logoSize.width;
			} else {
				height = MAX_LOGO_HEIGHT;
				width = height * logoSize.width / logoSize.height;
			}
			
			// The logo is added as an image banner on the report itself rather than as a
			// concatenated subreport, using the size computed above.
			addImageBanner(organizationUnitSettings.getPosLogoFileName(),
				width,
				height,
				(byte) 2,
				ImageScaleMode.FILL_PROPORTIONALLY);
		}
	}
	
	public void printImage(BufferedImage image, int height, Alignment alignment) {
		printImage(image, height, alignment, null);
	}
	
	/**
	 * The image is encoded to PNG in memory so the image builder can read it as a stream. An
	 * encoding failure is rethrown as a RuntimeException.
	 */
	public void printImage(BufferedImage image, int height, Alignment alignment, ImageScaleMode scaleMode) {
		try {
			ByteArrayOutputStream os = new ByteArrayOutputStream();
		    ImageIO.write(image, "png", os);
		    InputStream is = new ByteArrayInputStream(os.toByteArray());

			ImageReportBuilder.newInstance()
				.setImage(is, height, alignment, scaleMode)
				.addAsConcatenatedReportTo(this, parameters, getPaperWidth());
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Call this after all print calls, since build only includes what has been concatenated so
	 * far. A JRException is rethrown unchecked.
	 */
	public JasperPrint getJasperPrint() {
		try {
			DynamicReport dr = build();
			SubreportHeightLayoutManager layoutManager = new SubreportHeightLayoutManager();
			layoutManager.setSubreportHeight(5);
			return DynamicJasperHelper.generateJasperPrint(dr, layoutManager, new SingleRowDataSource(), parameters);
		} catch (JRException e1) {
			throw new RuntimeException(e1);
		}
	}

	/**
	 * Supplies exactly one row: the first next returns true and every later call returns false.
	 * Every field value is an empty string, so the report is filled once and only the concatenated
	 * content shows.
	 */
	private static class SingleRowDataSource implements JRDataSource {

		private boolean nextWasAlreadyCalled = false;
		
		@Override
		public boolean next() throws JRException {
			if (nextWasAlreadyCalled) return false;
			
			nextWasAlreadyCalled = true;
			return true;
		}

		@Override
		public Object getFieldValue(JRField jrField) throws JRException {
			return "";
		}
	}

	public static class PosTitleStyle extends Style {
		public PosTitleStyle() {
			setFont(new Font(FONT_SIZE, "Arial", false));
			setHorizontalAlign(HorizontalAlign.CENTER);
		}
	}

	public static class PosSubTitleStyle extends Style {
		public PosSubTitleStyle() {
			setFont(new Font(FONT_SIZE, "Arial", false));
			setHorizontalAlign(HorizontalAlign.CENTER);
		}
	}

	public static class ColumnDetailStyle extends Style {
		public ColumnDetailStyle() {
			setFont(new Font(FONT_SIZE, "Arial", false));
			setStretchWithOverflow(true);
			setPadding(0);
		}
	}

	public static class ColumnDetailWithBottomBorderStyle extends Style {
		public ColumnDetailWithBottomBorderStyle() {
			setFont(new Font(FONT_SIZE, "Arial", false));
			setStretchWithOverflow(true);
			setBorderBottom(Border.PEN_1_POINT);
			setPadding(0);
		}
	}

	public static class SmallFontStyle extends Style {
		public SmallFontStyle() {
			setFont(new Font(FONT_SIZE-2, "Arial", false));
			setStretchWithOverflow(true);
			setPadding(0);
		}
	}

	public static class ColumnHeaderStyle extends Style {
		public ColumnHeaderStyle(HorizontalAlign horizontalAlign) {
			setFont(new Font(FONT_SIZE, "Arial", false));
			setBorderBottom(Border.PEN_1_POINT);
			setHorizontalAlign(horizontalAlign);
			setPadding(0);
		}
	}

	/**
	 * The 2-point font keeps the line holding the border as short as possible.
	 */
	private static class SingleLineStyle extends Style {
		public SingleLineStyle() {
			setFont(new Font(2, "Arial", false));
			setBorderBottom(Border.PEN_1_POINT);
		}
	}

	public static class RightAlignedStyle extends Style {
		public RightAlignedStyle() {
			setHorizontalAlign(HorizontalAlign.RIGHT);
			setOverridesExistingStyle(true);
			setPadding(0);
		}
	}

	public static class LargeBoldStyle extends Style {
		public LargeBoldStyle() {
			setFont(new Font(FONT_SIZE+3, "Arial", true));
			setOverridesExistingStyle(true);
			setPadding(0);
		}
	}

	/**
	 * Static, so the constructor can use it for the page size. It always returns 200.
	 */
	public static int getPaperWidth() {
		return PAPER_WIDTH;
	}

}
