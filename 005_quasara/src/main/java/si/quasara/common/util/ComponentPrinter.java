/*
 * Prints a Swing component on a single page through java.awt.print. The static overloads all end
 * in a one-use instance that sets up a PrinterJob for a named print service. It can set a custom
 * Paper size, and it always requests a MediaPrintableArea in millimetres. The printing system then
 * calls back into the Printable method, which paints the component once. When no printer is given,
 * the current Workstation's POS printer is used. A component without a parent is first laid out in
 * a temporary JWindow, which is disposed after printing.
 */
package si.quasara.common.util;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.print.PageFormat;
import java.awt.print.Paper;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

import javax.print.PrintService;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;
import javax.print.attribute.Size2DSyntax;
import javax.print.attribute.standard.MediaPrintableArea;
import javax.swing.JScrollPane;
import javax.swing.JWindow;
import javax.swing.RepaintManager;

import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.common.gui.mgwidget.MgWidgetUtils;

public class ComponentPrinter implements Printable {

	private static final boolean PRINT_TO_SCREEN = false;

	private Component componentToBePrinted;
	private boolean fitToPaperWidth;
	/**
	 * Set only when the component had no parent, and disposed by print once the job ends.
	 */
	private JWindow window;
	private String jobName;

	/**
	 * Prints with the default job name "JavaPrint" on the POS printer.
	 */
	public static void printComponent(Component c, boolean fitToPaperWidth) throws PrintingException {
		printComponent(c, "JavaPrint", fitToPaperWidth);
	}
	
	public static void printComponent(Component c, String jobName, boolean fitToPaperWidth) throws PrintingException {
		printOnPosPrinter(c, jobName, fitToPaperWidth);
	}
	
	/**
	 * Passes no paper size, so print uses the job's default page format instead of a custom Paper.
	 */
	public static void printComponent(Component c, String jobName, boolean fitToPaperWidth, String printer, float leftMargin, float topMargin, float width, float height) throws PrintingException {
		printComponent(c, jobName, fitToPaperWidth, printer, null, null, leftMargin, topMargin, width, height);
	}
	
	/**
	 * Each call builds a new instance, so no state carries over between print jobs, and
	 * PrinterException is rethrown as the checked PrintingException.
	 */
	public static void printComponent(Component c, String jobName, boolean fitToPaperWidth, String printer, Double paperWidth, Double paperHeight, float leftMargin, float topMargin, float width, float height) throws PrintingException {
		try {
			new ComponentPrinter(c, jobName, fitToPaperWidth).print(printer, paperWidth, paperHeight, leftMargin, topMargin, width, height);	
		} catch (PrinterException ex) {
			throw new PrintingException(ex);
		}
	}

	public static void printOnPosPrinter(Component c, String jobName, boolean fitToPaperWidth) throws PrintingException {
		printOnPosPrinter(c, jobName, fitToPaperWidth, null);
	}
	
	/**
	 * A null printer is resolved from the current workstation, and a NoPrinterException is thrown
	 * if that also gives none.
	 */
	public static void printOnPosPrinter(Component c, String jobName, boolean fitToPaperWidth, String printer) throws PrintingException {
		if (printer == null) {
			printer = Workstation.currentWorkstation().getPosPrinter();
		}
		
		if (printer == null) {
			throw new NoPrinterException(true);
		}

		// The paper width and height go to Paper, which measures in 1/72 inch. The margins and the
		// 72 by 2000 area go to MediaPrintableArea in millimetres.
		final Double WIDTH = 204.295;
		final Double HEIGHT = 11350.0;
		final float LEFT = 0.001f;
		final float TOP = 0.001f;
		
		float width = 72.0f;
		float height = 2000.0f;
		
		printComponent(c, jobName, fitToPaperWidth, printer, WIDTH, HEIGHT, LEFT, TOP, width, height);
	}
	
	private ComponentPrinter(Component componentToBePrinted, String jobName, boolean fitToPaperWidth) {
		this.jobName = jobName;
		this.fitToPaperWidth = fitToPaperWidth;
		this.componentToBePrinted = componentToBePrinted;
	}

	private void print(String printer, Double paperWidth, Double paperHeight, float leftMargin, float topMargin, float width, float height) throws PrinterException, PrintingException {
        PrintService printService = PrintUtils.getPrintService(printer);
        PrinterJob printerJob = PrinterJob.getPrinterJob();
        printerJob.setPrintService(printService);
        printerJob.setJobName(jobName);
        
		// a component without a parent has to be laid out in a window before it can be painted
		if (componentToBePrinted.getParent() == null) {
			// Packing inside a scroll pane gives the component a size and layout even though the
			// window itself is kept at zero size. The component needs a non-zero width here,
			// because it is the divisor when fitting to the paper width.
			window = new JWindow(MgWidgetUtils.findVisibleFrame());
			JScrollPane scrollPane = new JScrollPane(componentToBePrinted);
			window.setContentPane(scrollPane);
			window.setPreferredSize(new Dimension(0, 0));
			window.setLocation(0, 0);
			window.pack();
			window.setVisible(true);
		}
		
        // A custom paper is used only when both dimensions are given; if either one is null, the
        // job's default page format applies.
        if (paperWidth != null && paperHeight != null) {
	        Paper paper = new Paper();
	        paper.setSize(paperWidth, paperHeight);
	        
	        PageFormat format = new PageFormat();
	        format.setPaper(paper);
	        format.setOrientation(PageFormat.PORTRAIT);
	        
	        printerJob.setPrintable(this, format);
        } else {
        	printerJob.setPrintable(this);
        }

        MediaPrintableArea area = new MediaPrintableArea(
        	leftMargin, 
        	topMargin, 
        	width,
        	height, 
        	Size2DSyntax.MM);
        PrintRequestAttributeSet pras = new HashPrintRequestAttributeSet();
        pras.add(area);
        // The finally block disposes the temporary window even when the print call throws.
        try {
        	printerJob.print(pras);
        } finally {
	        if (window != null) {
	        	window.dispose();
	        }
        }
	}
	
	/**
	 * The printing system calls this for page indices until it gets NO_SUCH_PAGE. Only index 0
	 * paints, so the whole component goes on one page.
	 */
	@Override
	public int print(Graphics pg, PageFormat pageFormat, int pageIndex) {
		// pageIndex is 0 for the first page and 1 for the second etc.
		if (pageIndex == 0) {
			Graphics2D g2d = (Graphics2D)pg;
			// Moves the origin to the top-left corner of the imageable area so the component is
			// not drawn into the unprintable margin.
			g2d.translate(pageFormat.getImageableX(), pageFormat.getImageableY());

			if (fitToPaperWidth) {
		        // Scales both axes by the same factor, which keeps the aspect ratio. For example,
		        // an imageable width of 200 and a component width of 400 give a factor of 0.5.
		        double scaleFactor = pageFormat.getImageableWidth() / componentToBePrinted.getSize().width;
		        g2d.scale(scaleFactor, scaleFactor);
		    }
			
			// Turning double buffering off makes paint draw straight into the printer graphics
			// instead of an off-screen buffer; it is turned back on afterwards.
			setDoubleBufferingEnabled(componentToBePrinted, false);
			g2d.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
			componentToBePrinted.paint(g2d);
			setDoubleBufferingEnabled(componentToBePrinted, true);
			return PAGE_EXISTS;
		} else {
			return NO_SUCH_PAGE;
		}
	}

	/**
	 * The flag belongs to the RepaintManager returned for c rather than to c itself, so it also
	 * affects the other components that manager serves.
	 */
	public static void setDoubleBufferingEnabled(Component c, boolean enabled) {
		RepaintManager currentManager = RepaintManager.currentManager(c);
		currentManager.setDoubleBufferingEnabled(enabled);
	}
}
