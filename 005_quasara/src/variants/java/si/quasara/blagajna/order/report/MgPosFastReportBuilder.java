/*
 * A POS printer that builds a DynamicJasper report instead of sending output to a device. Each
 * print call builds a small text or image subreport and concatenates it onto this builder, using
 * the shared parameters map and a paper width of 200. The page is very tall and pagination is
 * ignored, so the pieces stack into one continuous strip. Every call must come before
 * getJasperPrint, which builds the report and fills it with a single row so the collected pieces
 * render. The nested styles set the fonts, alignment and borders used by the print methods.
 */
package si.quasara.blagajna.order.report;

import ar.com.fdvs.dj.core.DynamicJasperHelper;
import ar.com.fdvs.dj.core.layout.ClassicLayoutManager;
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
import si.quasara.blagajna.order.invoice.ImageReportBuilder;
import si.quasara.blagajna.order.invoice.ReportBuilder;
import si.quasara.blagajna.order.invoice.TextReportBuilder;
import si.quasara.blagajna.product.catalog.gui.MgFastReportBuilder;
import si.quasara.blagajna.sale.report.PosPrinter;
import si.quasara.common.util.PrintUtils;
import si.quasara.common.util.StringUtils;

public class MgPosFastReportBuilder extends MgFastReportBuilder implements PosPrinter {

    /**
     * Used as the page width and as the width passed to every concatenated subreport.
     */
    private static final int PAPER_WIDTH = 200;
    public static final int A4_PAPER_WIDTH = 200;

    /**
     * Base font size. The small style uses 8 and the large bold style uses 13.
     */
    public static final int FONT_SIZE = 10;

    /**
     * Bounding box that printLogo scales the logo into.
     */
    private static final int MAX_LOGO_WIDTH = 200;
    private static final int MAX_LOGO_HEIGHT = 100;

    /**
     * Shared by every concatenated subreport and passed again when the report is filled.
     */
    private Map<String, Object> parameters;

    public MgPosFastReportBuilder(Map<String, Object> parameters) {
        this.parameters = parameters;
        // A page of the paper width that is tall enough to hold a whole receipt without a page
        // break.
        setPageSizeAndOrientation(new Page(100000, getPaperWidth(), true));
        // Margins are zero, except that one margin becomes 3 when PrintUtils reports a narrow
        // print area.
        setMargins(0, 0, 0, PrintUtils.printHasNarrowPrintArea() ? 3 : 0);
        setIgnorePagination(true);
        setUseFullPageWidth(true);
        // The detail and footer variables get minimal heights. The visible content comes from the
        // concatenated subreports.
        setDetailHeight(1);
        setFooterVariablesHeight(1);
        setWhenNoDataAllSectionNoDetail();

        setDefaultStyles(new PosTitleStyle(), new PosSubTitleStyle(),
                new ColumnHeaderStyle(HorizontalAlign.LEFT), new ColumnDetailStyle());
    }

    /**
     * Splits the width evenly, giving left-aligned text in the first half and right-aligned text
     * in the second.
     */
    public void printLeftRightText(String leftText, String rightText, Style style) {
        TextReportBuilder.newInstance()
                .addColumn(50, ReportBuilder.Alignment.LEFT, style)
                .addColumn(50, ReportBuilder.Alignment.RIGHT, style)
                .addTextLine(leftText, rightText)
                .addAsConcatenatedReportTo(this, parameters, getPaperWidth());
    }

    /**
     * Column widths follow the text lengths. For example, "Total" and "12.50" give widths of 5 and
     * 6. The extra 1 keeps the right column nonzero when the right text is empty. Null texts
     * become empty strings.
     */
    public void printDynamicLeftRightText(String leftText, String rightText, Style style) {
        leftText = StringUtils.emptyIfNull(leftText);
        rightText = StringUtils.emptyIfNull(rightText);
        TextReportBuilder.newInstance()
                .addColumn(leftText.length(), ReportBuilder.Alignment.LEFT, style)
                .addColumn(rightText.length() + 1, ReportBuilder.Alignment.RIGHT, style)
                .addTextLine(leftText, rightText)
                .addAsConcatenatedReportTo(this, parameters, getPaperWidth());
    }

    /**
     * Each fraction f gives a column of 100 / f, using integer division, and the remainder becomes
     * one more column with the last alignment. For example, {2, 4} gives 50, 25 and 25, and {3}
     * gives 33 and 67. A fraction of 0 throws ArithmeticException, and {2, 2, 3} gives a remainder
     * of -33 and is rejected.
     */
    public void printColumns(int[] fractions, char[] alignments, Style style, String... strings) {
        int rest = 100;
        TextReportBuilder trb = TextReportBuilder.newInstance();
        for (int i = 0; i < fractions.length; i++) {
            int columnWidth = 100 / fractions[i];
            trb.addColumn(columnWidth, mapAlignments(alignments[i]), style);
            rest -= columnWidth;
        }
        if (rest < 0) {
            throw new IllegalArgumentException("Remaining width < 0");
        }
        trb.addColumn(rest, mapAlignments(alignments[alignments.length - 1]), style);
        trb.addTextLine(strings);
        trb.addAsConcatenatedReportTo(this, parameters, getPaperWidth());
    }

    /**
     * Lowercase letters and any other character fall back to LEFT.
     */
    private ReportBuilder.Alignment mapAlignments(char alignment) {
        switch (alignment) {
            case 'C':
                return ReportBuilder.Alignment.CENTER;
            case 'L':
                return ReportBuilder.Alignment.LEFT;
            case 'R':
                return ReportBuilder.Alignment.RIGHT;
        }
        return ReportBuilder.Alignment.LEFT;
    }

    @Override
    public void println(String text) {
        printSingleColumnText(text, new ColumnDetailStyle(), ReportBuilder.Alignment.LEFT);
    }

    @Override
    public void printCenterDoubleHeight(String textForPrint) {
        // Uses the 13-point bold style and passes FONT_SIZE as the subreport height.
        printSingleColumnText(textForPrint, new LargeBoldStyle(), ReportBuilder.Alignment.CENTER, FONT_SIZE);
    }

    @Override
    public void printCenterDoubleSize(String textForPrint) {
        // Produces the same output as printCenterDoubleHeight.
        printCenterDoubleHeight(textForPrint);
    }

    /**
     * Does nothing, because the output is a report rather than a device with a cutter.
     */
    @Override
    public void cutFull() {
        // do nothing
    }

    @Override
    public void printlnLeftRight(String left, String right) {
        printDynamicLeftRightText(left, right, new ColumnDetailStyle());
    }

    @Override
    public void printSingleLine() {
        // Empty text in a 2-point font with a bottom border, which draws a thin horizontal rule.
        printSingleColumnText("", new SingleLineStyle(), ReportBuilder.Alignment.LEFT);
    }

    @Override
    public void printCenter(String text) {
        printSingleColumnText(text, new ColumnDetailStyle(), ReportBuilder.Alignment.CENTER);
    }

    @Override
    public void printCenterCompact(String text) {
        SmallFontStyle style = new SmallFontStyle();
        printSingleColumnText(text, style, ReportBuilder.Alignment.CENTER, FONT_SIZE);
    }

    @Override
    public void printMultilineCenter(String text) {
        // Produces the same output as printCenter. Long text wraps because ColumnDetailStyle
        // stretches with overflow.
        printSingleColumnText(text, new ColumnDetailStyle(), ReportBuilder.Alignment.CENTER);
    }

    @Override
    public void printRight(String text) {
        printSingleColumnText(text, new RightAlignedStyle(), ReportBuilder.Alignment.RIGHT);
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
    public void newLine() {
        // An empty row at normal font size, giving one line of vertical space.
        printSingleColumnText("", new ColumnDetailStyle(), ReportBuilder.Alignment.LEFT);
    }

    /**
     * Splits the width 60/40. The first column is left-aligned even though the parameter is called
     * centerText.
     */
    public void printCenterRightText(String centerText, String rightText, Style style) {
        TextReportBuilder.newInstance()
                .addColumn(60, ReportBuilder.Alignment.LEFT, style)
                .addColumn(40, ReportBuilder.Alignment.RIGHT, style)
                .addTextLine(centerText, rightText)
                .addAsConcatenatedReportTo(this, parameters, getPaperWidth());
    }

    public void printSingleColumnText(String text, Style style, ReportBuilder.Alignment alignment) {
        printSingleColumnText(text, style, alignment, null);
    }

    /**
     * One column spanning the whole paper width. A null subreportHeight leaves the height to
     * TextReportBuilder.
     */
    public void printSingleColumnText(String text, Style style, ReportBuilder.Alignment alignment,
                                      Integer subreportHeight) {
        TextReportBuilder.newInstance()
                .addColumn(getPaperWidth(), alignment, style)
                .addTextLine(text)
                .addAsConcatenatedReportTo(this, parameters, getPaperWidth(), subreportHeight);
    }

    /**
     * A null argument falls back to the shared OrganizationUnitSettings instance. The logo is
     * added only when logo use on receipts is enabled and a file name is set.
     */
    public void printLogo(OrganizationUnitSettings organizationUnitSettings) {
        if (organizationUnitSettings == null) {
            organizationUnitSettings = OrganizationUnitSettings.getInstance();
        }

        if (organizationUnitSettings.isLogoUsedOnReceipt() && organizationUnitSettings.getPosLogoFileName() != null) {
            int width, height;
            Dimension logoSize = organizationUnitSettings.getPosLogoSize();
            // Logos more than twice as wide as they are tall are limited by width.
            // 600x150 gives 200x50, and 400x200 gives 200x100. A logo of 0x0 throws
            // ArithmeticException.
            if (logoSize.width > 2 * logoSize.height) {
                width = MAX_LOGO_WIDTH;
                height = MAX_LOGO_WIDTH * logoSize.height / logoSize.width;
            }
            else {
                height = MAX_LOGO_HEIGHT;
                width = MAX_LOGO_HEIGHT * logoSize.width / logoSize.height;
            }

            addImageBanner(organizationUnitSettings.getPosLogoFileName(), width, height,
                    (byte) 2, ImageScaleMode.FILL_PROPORTIONALLY);
        }
    }

    /**
     * Encodes the image as PNG into memory and hands it to ImageReportBuilder as a stream. An
     * IOException from the encoding is rethrown as a RuntimeException.
     */
    public void printImage(BufferedImage image, int height, ReportBuilder.Alignment alignment) {
        try {
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            ImageIO.write(image, "png", os);
            InputStream is = new ByteArrayInputStream(os.toByteArray());
            ImageReportBuilder.newInstance()
                    .setImage(is, height, alignment)
                    .addAsConcatenatedReportTo(this, parameters, getPaperWidth());
        }
        catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Builds the accumulated report and fills it with exactly one row, so the parts print once.
     * JRException is rethrown unchecked.
     */
    public JasperPrint getJasperPrint() {
        try {
            DynamicReport dr = build();
            ClassicLayoutManager layoutManager = new ClassicLayoutManager();
            layoutManager.setSubreportHeight(5);
            return DynamicJasperHelper.generateJasperPrint(dr, layoutManager, new SingleRowDataSource(), parameters);
        }
        catch (JRException e1) {
            throw new RuntimeException(e1);
        }
    }

    /**
     * Yields one row and then reports no more rows. The flag is never reset, so a second pass over
     * the same instance yields nothing. Every field reads as an empty string.
     */
    private static class SingleRowDataSource implements JRDataSource {

        // indicates whether next() was already called
        private boolean nextWasAlreadyCalled = false;

        @Override
        public boolean next() throws JRException {
            if (nextWasAlreadyCalled) {
                return false;
            }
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

    /**
     * Default body text: 10-point Arial that stretches to fit wrapped text, with no padding.
     */
    public static class ColumnDetailStyle extends Style {
        public ColumnDetailStyle() {
            setFont(new Font(FONT_SIZE, "Arial", false));
            setStretchWithOverflow(true);
            setPadding(0);
        }
    }

    /**
     * Same as ColumnDetailStyle but two points smaller, giving 8 points.
     */
    public static class SmallFontStyle extends Style {
        public SmallFontStyle() {
            setFont(new Font(FONT_SIZE - 2, "Arial", false));
            setStretchWithOverflow(true);
            setPadding(0);
        }
    }

    /**
     * Header text with a 1-point bottom border and a caller-chosen alignment.
     */
    public static class ColumnHeaderStyle extends Style {
        public ColumnHeaderStyle(HorizontalAlign horizontalAlign) {
            setFont(new Font(FONT_SIZE, "Arial", false));
            setBorderBottom(Border.PEN_1_POINT);
            setHorizontalAlign(horizontalAlign);
            setPadding(0);
        }
    }

    /**
     * A 2-point font keeps the row almost flat, so only the border shows as a line.
     */
    private static class SingleLineStyle extends Style {
        public SingleLineStyle() {
            setFont(new Font(2, "Arial", false));
            setBorderBottom(Border.PEN_1_POINT);
        }
    }

    /**
     * Sets no font. It overrides an existing style and aligns text right.
     */
    public static class RightAlignedStyle extends Style {
        public RightAlignedStyle() {
            setHorizontalAlign(HorizontalAlign.RIGHT);
            setOverridesExistingStyle(true);
            setPadding(0);
        }
    }

    /**
     * 13-point bold Arial that overrides an existing style, used for double-height and double-size
     * text.
     */
    public static class LargeBoldStyle extends Style {
        public LargeBoldStyle() {
            setFont(new Font(FONT_SIZE + 3, "Arial", true));
            setOverridesExistingStyle(true);
            setPadding(0);
        }
    }

    public static int getPaperWidth() {
        return PAPER_WIDTH;
    }

}
