/*
 * Prints product labels, each with an EAN-13 barcode, a title and a euro price, on the
 * workstation's label printer. It also prints template-based label sheets through
 * LabelTemplatePrinter. displayOptionsAndPrint shows an options form, fills each label's price
 * from the chosen price list, then calls printLabels. printLabels expands every label into one
 * copy per amount, cuts out the offset/count window and prints it with this class as the
 * Printable. In print, a page's labels are drawn in two passes, all barcodes and then all texts,
 * each label moved down by a fixed step. The printLabelsFromTemplate overloads chain to one that
 * sizes the paper from the template.
 */
package si.quasara.blagajna.common.util.labels;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.AffineTransform;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.util.ArrayList;
import java.util.List;

import javax.print.PrintService;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.standard.MediaPrintableArea;
import javax.swing.JComponent;

import net.sourceforge.barbecue.BarcodeException;
import net.sourceforge.barbecue.linear.ean.EAN13Barcode;

import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Currency;
import si.quasara.blagajna.common.data.CurrencyConverter;
import si.quasara.blagajna.common.data.LabelTemplate;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.inventory.gui.PrintLabelsOptionsForm;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.blagajna.product.catalog.data.CatalogProductPrice;
import si.quasara.blagajna.product.catalog.data.PriceList;
import si.quasara.common.UserException;
import si.quasara.common.data.Entity;
import si.quasara.common.gui.MgDialog;
import si.quasara.common.util.PrintUtils;
import si.quasara.common.util.PrintingException;

public class LabelPrinter implements Printable {
    /**
     * Already expanded, so each entry draws exactly one label.
     */
    List<Label> labels;
    PriceList priceList;
    final int LABELS_PER_PAGE;
    /**
     * Vertical step between consecutive labels on one page, in page units.
     */
    final double PIXELS_PER_LABEL;
    int remaining;

    public LabelPrinter(List<Label> labels, int LABELS_PER_PAGE, double PIXELS_PER_LABEL) {
        this.labels = labels;
        this.LABELS_PER_PAGE = LABELS_PER_PAGE;
        this.PIXELS_PER_LABEL = PIXELS_PER_LABEL;
    }

    private void printBarcode(Graphics2D g2d, String value) throws BarcodeException {
        // A 13-character code is cut to its first 12 characters; other lengths pass unchanged, and
        // EAN13Barcode throws BarcodeException for values it rejects.
        if (value.length() == 13) {
            value = value.substring(0, 12);
        }
        EAN13Barcode barcode = new EAN13Barcode(value);
        int width = barcode.getSize().width;
        int height = barcode.getSize().height;
        // Saved and restored at the end so later drawing is unaffected by this method's translate
        // and scale.
        AffineTransform T = g2d.getTransform();

	// Together the three steps scale the barcode uniformly by 79/width, so it is drawn 79 units
	// wide with its bottom-right corner at (182, 34). For example, a barcode 158 wide is halved.
	g2d.translate(182, 34);
	g2d.scale(79.0 / width, 79.0 / width);
	g2d.translate(-width, -height);

        Shape clip = g2d.getClip();
        // The clip is set in barcode coordinates to the barcode's own bounds, and the caller's
        // clip is put back right after painting.
        g2d.setClip(0, 0, width, height);
        barcode.paint(g2d);
        g2d.setClip(clip); 

        g2d.setTransform(T);
    }

    /**
     * Draws the title at x 113 and the price at x 185, both on a baseline one unit below the font
     * size. Any string wider than 62 units is shrunk to fit, and the transform and clip are
     * restored after each string.
     */
    private void printTexts(Graphics2D g2d, String title, String priceEUR) {
        AffineTransform T = g2d.getTransform();
        Shape clip = g2d.getClip();

	g2d.translate(113, g2d.getFont().getSize() + 1);
	double width = g2d.getFont().getStringBounds(title, g2d.getFontRenderContext()).getWidth();
	// For example, a title 124 units wide is scaled by 0.5 about the translated origin, so it
	// shrinks toward its left end.
	if (width > 62) {
	    g2d.scale(62.0 / width, 62.0 / width);
	} 

	// The clip starts at the top of the font line and is 18 units tall. Its width is the unscaled
	// string width, which the scale then shrinks along with the text.
	g2d.setClip(0, - g2d.getFont().getSize() - 1, (int) Math.ceil(width), 18);
	g2d.drawString(title, 0, 0);

	g2d.setClip(clip);
	g2d.setTransform(T);

	g2d.translate(185, g2d.getFont().getSize() + 1);
	// A null price gives a zero width and a zero-wide clip, and nothing is drawn for it.
	width = priceEUR == null ? 0 : g2d.getFont().getStringBounds(priceEUR, g2d.getFontRenderContext()).getWidth();
	if (width > 62) {
	    g2d.scale(62.0 / width, 62.0 / width);
	} 
	
	g2d.setClip(0, - g2d.getFont().getSize() - 1, (int) Math.ceil(width), 36);
        if (priceEUR != null) {
            // The price baseline sits 9 units below the title baseline.
            g2d.drawString(priceEUR, 0, 9);
        }

	g2d.setClip(clip);
	g2d.setTransform(T);

    }

    @Override
    public int print(Graphics graphics, PageFormat pageFormat, int pageIndex) throws PrinterException {
        // The page count is the label count divided by labels per page, rounded up; for example, 5
        // labels at 2 per page give pages 0 to 2. Any higher index returns NO_SUCH_PAGE, which
        // ends the job. All drawing follows from pageIndex, so a repeated call for the same page
        // draws the same content.
        if (pageIndex < Math.ceil((double) labels.size() / LABELS_PER_PAGE)) {
            Graphics2D g2d = (Graphics2D) graphics;

            double offset = 0;
            // shift left by 8 mm (at 72 dpi)
            g2d.translate(pageFormat.getImageableX() - 22.677165354330707,
                    pageFormat.getImageableY());
	    // T holds the page origin. Each label is placed by resetting to T and translating by the
	    // running offset, so translations never compound.
	    AffineTransform T = g2d.getTransform();

            // EAN 13
            int startIndex = LABELS_PER_PAGE * pageIndex;
            int endIndex = LABELS_PER_PAGE * (pageIndex + 1);
            // The last page may hold fewer labels than LABELS_PER_PAGE.
            if (endIndex > labels.size()) {
                endIndex = labels.size();
            }
            for (Label label : labels.subList(startIndex, endIndex)) {
                if (label.getBarcode() != null) {
                    try {
			printBarcode(g2d, label.getBarcode());
                    } catch (BarcodeException e) {
                        // An invalid barcode is logged and skipped; the label's texts still print.
                        PrintUtils.LOG.error("Barcode not valid!", e);
                    }
                }
                g2d.setTransform(T);
                offset += PIXELS_PER_LABEL;
                // The offset is cut to an int at each step, so with a step of 46.08 the labels
                // start at 0, 46, 92 and so on.
                g2d.translate(0, (int) offset);
            }
            // Reset so the text pass starts again at the first label of the page.
            offset = 0;
            g2d.setTransform(T);

	    // TEXTs
            for (Label label : labels.subList(startIndex, endIndex)) {
		// Texts are drawn in a second pass after every barcode on the page.
		printTexts(g2d, label.getTitle(), label.getPriceEUR());
                g2d.setTransform(T);
                offset += PIXELS_PER_LABEL;
                g2d.translate(0, (int) offset);
            }

            return Printable.PAGE_EXISTS;
        } else {
            return Printable.NO_SUCH_PAGE;
        }
    }

    public static void displayOptionsAndPrint(List<Label> labels, List<PriceList> priceLists, Session session, JComponent parent) {

	// The form receives the sum of all amounts, which is the number of physical labels after
	// expansion.
	int totalLabels = 0;
	for (Label label : labels) {
	    totalLabels += label.getAmount();
	}

        final PrintLabelsOptionsForm form = new PrintLabelsOptionsForm(priceLists, totalLabels);
        final MgDialog dialog = new MgDialog(parent, I18n.i18n("LabelPrinter.Title", "Print labels"), true, form);

        form.getOkCancel().addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                if ("OK".equals(e.getActionCommand())) {
                    int offset = form.getOffset();
                    int count = form.getCount();
                    Currency sit = null;
                    Currency eur = Currency.EUR;
                    PriceList priceList = form.getPriceList();
                    boolean pricesWithVat = form.pricesWithVat();
                    for (Label label : labels) {
                        // Every label's reference must be a CatalogProduct, as set through the
                        // constructor that takes a reference or through setReference.
                        CatalogProduct catalogProduct = (CatalogProduct) label.getReference();
                        CatalogProductPrice productPrice = catalogProduct.getPrice(priceList);
                        // Gross or net price, as chosen on the form; a product with no entry in
                        // the chosen list gives null.
                        Money price = productPrice == null ? null : pricesWithVat ? productPrice.getGrossPrice() : productPrice.getNetPrice();
                        // A label with no price in the chosen list prints no price.
                        label.setPriceEUR(null);
                        if (price != null && eur != null) {
                            // A price already in euros is formatted directly; any other currency
                            // is first converted with CurrencyConverter.
                            if (price.getCurrency().equals(eur)) {
                                label.setPriceEUR(price.toLocalizedString());
                            } else {
                                label.setPriceEUR(CurrencyConverter.exchange(price, eur).toLocalizedString());
                            }
                        }
                    }
                    // Prices are written into the caller's Label objects, so they stay set after
                    // printing.
                    printLabels(labels, offset, count);
                } else {
                    //Close dialog
                    dialog.dispose();
                }
            }
        });

        dialog.pack();
        dialog.setVisible(true);
    }

    public static void printLabels(List<Label> labels, int offset, int count) throws PrintingException {
        // One label per page. The paper is 90 × 2.88 = 259.2 by 32 × 2.88 = 92.16 units.
        final int LABELS_PER_PAGE = 1;
        final double PIXELS_PER_MM = 2.88;
        final double PIXELS_PER_LABEL = 46.08;

        String printer = Workstation.currentWorkstation().getLabelPrinter();
        // With no label printer set for the workstation, a UserException is thrown before any job
        // is created.
        if (printer == null) {
            throw new UserException(I18n.i18n("ComponentPrinter.NoLabelPrinterDefined", "Workstation has no label printer defined."));
        }
        PrintService printService = PrintUtils.getPrintService(printer);
        PrinterJob printerJob = PrinterJob.getPrinterJob();
        try {
            printerJob.setPrintService(printService);
        } catch (PrinterException ex) {
            throw new RuntimeException("Cannot print", ex);
        }

        PageFormat pageFormat = printerJob.defaultPage();
        Paper p = pageFormat.getPaper();

        pageFormat.setOrientation(PageFormat.PORTRAIT);
        p.setSize(90 * PIXELS_PER_MM, 32 * PIXELS_PER_MM);

        // 3.6 and 1.28 inches at 72 units per inch give 259.2 and 92.16, the same as the paper
        // size set above.
        MediaPrintableArea map = new MediaPrintableArea(0, 0, 3.6f, 1.2800001f, MediaPrintableArea.INCH);
        PrintRequestAttributeSet mpas = new HashPrintRequestAttributeSet();
        mpas.add(map);

        pageFormat.setPaper(p);
        // Expansion example: amounts 2 and 3 give five single-copy entries, and offset 1 with
        // count 3 then prints entries 1 to 3. An offset larger than the expanded size fails in
        // subList. The copies keep title, price and barcode but no reference.
        List<Label> inflatedList = new ArrayList<Label>();
        for (Label label : labels) {
            for (int i = 0; i < label.getAmount(); i++) {
                inflatedList.add(new Label(label.getTitle(), label.getPriceEUR(), label.getBarcode(), 1));
            }
        }
        // Math.min keeps the window end inside the list when the count runs past the last label.
        Printable printablePart = new LabelPrinter(inflatedList.subList(offset, Math.min(inflatedList.size(), offset + count)), LABELS_PER_PAGE, PIXELS_PER_LABEL);
        printerJob.setPrintable(printablePart, pageFormat);

        try {
            // The attribute set sends the printable area along with the job.
            printerJob.print(mpas);
        } catch (PrinterException ex) {
            PrintUtils.LOG.error("Exception while printing", ex);
            // A print failure is logged in full and reported to the user as a plain error.
            throw new UserException("Error printing");
        }
    }

    public static void printLabelsFromTemplate(List<? extends Entity> entities, LabelTemplate template, Session session) throws PrintingException {
	// Passing null custom properties fills each entity without a custom value.
	printLabelsFromTemplate(entities, template, session, null);
    }

    public static void printLabelsFromTemplate(List<? extends Entity> entities, LabelTemplate template, Session session, List customProperties) throws PrintingException {
	// Defaults to the workstation's label printer.
	printLabelsFromTemplate(entities, template, session, customProperties, Workstation.currentWorkstation().getLabelPrinter());
    }

    public static void printLabelsFromTemplate(List<? extends Entity> entities, LabelTemplate template, Session session, List customProperties, String printer) throws PrintingException {
        // 72 points per inch divided by 25.4 millimetres per inch gives points per millimetre,
        // which turns template millimetres into page units.
        final double PIXELS_PER_MM = 72.0 / 25.4;

        if (printer == null) {
            throw new UserException(I18n.i18n("ComponentPrinter.NoA4PrinterDefined", "Workstation has no A4 printer defined."));
        }
        PrintService printService = PrintUtils.getPrintService(printer);
        PrinterJob printerJob = PrinterJob.getPrinterJob();
        try {
            printerJob.setPrintService(printService);
        } catch (PrinterException ex) {
            throw new RuntimeException("Cannot print", ex);
        }

        PageFormat pageFormat = printerJob.defaultPage();
        Paper p = pageFormat.getPaper();

        pageFormat.setOrientation(PageFormat.PORTRAIT);
        // For example, a 210 mm wide template gives a paper about 595.3 points wide.
        p.setSize(template.getPaperWidth() * PIXELS_PER_MM, template.getPaperHeight() * PIXELS_PER_MM);

        // The printable area starts at the origin and spans the whole paper, in millimetres.
        MediaPrintableArea map = new MediaPrintableArea(0, 0, template.getPaperWidth(), template.getPaperHeight(), MediaPrintableArea.MM);
        PrintRequestAttributeSet mpas = new HashPrintRequestAttributeSet();
        mpas.add(map);

        pageFormat.setPaper(p);
	Printable printablePart = new LabelTemplatePrinter(entities, template, session, customProperties);
	printerJob.setPrintable(printablePart, pageFormat);

        try {
            printerJob.print(mpas);
        } catch (PrinterException ex) {
            PrintUtils.LOG.error("Exception while printing", ex);
            throw new UserException("Error printing");
        }
    }

    /**
     * One label to print. The amount is the number of copies, and the reference is the object used
     * for the price lookup in displayOptionsAndPrint.
     */
    public static class Label {

        private String title;
        private String priceEUR;
        private String barcode;
        private int amount;
        private Object reference;

        /**
         * Starts with no price, which is filled in later from the reference.
         */
        public Label(String title, String barcode, int amount, Object reference) {
            this(title, null, barcode, amount);
            this.reference = reference;
        }

        public Label(String title, String priceEUR, String barcode, int amount) {
            this.title = title;
            this.priceEUR = priceEUR;
            this.barcode = barcode;
            this.amount = amount;
        }

        public String getTitle() {
            return title;
        }

        public String getPriceEUR() {
            return priceEUR;
        }

        public void setPriceEUR(String priceEUR) {
            this.priceEUR = priceEUR;
        }

        public String getBarcode() {
            return barcode;
        }

        public int getAmount() {
            return amount;
        }

        public Object getReference() {
            return reference;
        }

        public void setReference(Object reference) {
            this.reference = reference;
        }
    }
}
