package si.quasara.common.jasperreports;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRExporterParameter;
import net.sf.jasperreports.engine.JRReport;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.export.JRGraphics2DExporter;
import net.sf.jasperreports.engine.export.JRGraphics2DExporterParameter;

/**
 * Prints a filled report on the printer that a printer job is set up for, page by page, with the
 * report's own page size and orientation.
 */
public class JasperReportPrinter implements Printable {

    private final JasperPrint jasperPrint;

    private JasperReportPrinter(JasperPrint jasperPrint) {
        this.jasperPrint = jasperPrint;
    }

    /**
     * Returns false when the user cancels the print dialog, true when the report was printed. A
     * printer's failure comes as a JRException whose cause is the PrinterException.
     */
    public static boolean print(JasperPrint jasperPrint, PrinterJob printerJob, boolean withPrintDialog) throws JRException {
        if (jasperPrint.getPages().isEmpty()) {
            return true;
        }
        printerJob.setJobName(jasperPrint.getName());
        printerJob.setPrintable(new JasperReportPrinter(jasperPrint), createPageFormat(printerJob, jasperPrint));
        if (withPrintDialog && !printerJob.printDialog()) {
            return false;
        }
        try {
            printerJob.print();
        } catch (PrinterException ex) {
            throw new JRException(ex);
        }
        return true;
    }

    private static PageFormat createPageFormat(PrinterJob printerJob, JasperPrint jasperPrint) {
        PageFormat pageFormat = printerJob.defaultPage();
        Paper paper = pageFormat.getPaper();
        boolean landscape = jasperPrint.getOrientation() == JRReport.ORIENTATION_LANDSCAPE;
        int width = landscape ? jasperPrint.getPageHeight() : jasperPrint.getPageWidth();
        int height = landscape ? jasperPrint.getPageWidth() : jasperPrint.getPageHeight();
        paper.setSize(width, height);
        paper.setImageableArea(0, 0, width, height);
        pageFormat.setPaper(paper);
        pageFormat.setOrientation(landscape ? PageFormat.LANDSCAPE : PageFormat.PORTRAIT);
        return pageFormat;
    }

    public int print(Graphics graphics, PageFormat pageFormat, int pageIndex) throws PrinterException {
        if (pageIndex < 0 || pageIndex >= jasperPrint.getPages().size()) {
            return NO_SUCH_PAGE;
        }
        try {
            // The printer may keep margins of its own: the page is drawn where its printable area begins.
            ((Graphics2D) graphics).translate(pageFormat.getImageableX(), pageFormat.getImageableY());
            JRGraphics2DExporter exporter = new JRGraphics2DExporter();
            exporter.setParameter(JRExporterParameter.JASPER_PRINT, jasperPrint);
            exporter.setParameter(JRGraphics2DExporterParameter.GRAPHICS_2D, (Graphics2D) graphics);
            exporter.setParameter(JRExporterParameter.PAGE_INDEX, Integer.valueOf(pageIndex));
            exporter.exportReport();
        } catch (JRException ex) {
            throw new PrinterException(ex.getMessage());
        }
        return PAGE_EXISTS;
    }
}
