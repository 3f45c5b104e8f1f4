/*
 * Static helpers that send Jasper reports to named printers. A ReportData is filled into a
 * JasperPrint, possibly narrowed for the workstation's POS printer, and passed to
 * JasperReportPrinter on a PrinterJob bound to the PrintService whose name matches exactly.
 * Callers using PrintOptions may instead get a preview or a NoPrinterException. Printer-name
 * strings also classify the target: draft printers contain a colon, fiscal ones start with FISCAL,
 * and the POS printer is the one set on the current Workstation. Printer failures are logged and
 * rethrown as PrintingException; other Jasper failures become RuntimeException.
 */
package si.quasara.common.util;

import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.util.HashMap;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;

import org.apache.log4j.Logger;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.PrintOptions;
import si.quasara.blagajna.common.report.ReportData;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.order.report.MgPosFastReportBuilder;
import si.quasara.blagajna.printer.DraftPrint;
import si.quasara.blagajna.sale.report.PosPrinter;
import si.quasara.common.jasperreports.JasperReportPrinter;

public class PrintUtils {

	public static final Logger LOG = Logger.getLogger(PrintUtils.class);

	/**
	 * Find PrintService with provided name among all available print services.
	 * 
	 * @param printerName
	 * @return located printer
	 * @throws PrintingException
	 *             if no printer is found
	 */
	public static PrintService getPrintService(String printerName) throws PrintingException {
		// Matches by exact, case-sensitive name across every service the platform reports; the
		// first match wins and no match throws.
		for (PrintService service : PrintServiceLookup.lookupPrintServices(null, null)) {
			if (service.getName().equals(printerName)) {
				return service;
			}
		}
		throw new PrintingException(I18n.i18n("ComponentPrinter.NoSuchPrinter", "Cannot find printer {0}",
				new Object[] { printerName }));
	}

	public static void printOnPosPrinter(JasperPrint jasperPrint) throws PrintingException {
		print(jasperPrint, new PrintOptions());
	}

	public static void print(ReportData reportData, String printer) throws PrintingException {
		print(reportData, printer, null);
	}

	/**
	 * The JasperReport taken from reportData is changed in place, so the margin and width changes
	 * are undone in finally whatever the outcome.
	 */
	public static void print(ReportData reportData, String printer, String jobName) throws PrintingException {
		JasperReport report = null;
		boolean narrowed = false;
		int originalRightMargin = 0;
		int originalPageWidth = 0;
		try {
			report = reportData.getReport();
			// isPosPrinter throws PrintingException for a null or empty printer, so such a call
			// fails here before anything is filled.
			if (isPosPrinter(printer) && printHasNarrowPrintArea()) {
				originalRightMargin = report.getRightMargin();
				originalPageWidth = report.getPageWidth();
				narrowed = true;
				// Fixed narrow layout values are set through reflection; the originals saved just
				// above are restored in finally.
				ReflectionUtils.setFieldValue(report, "rightMargin", 20);
				ReflectionUtils.setFieldValue(report, "pageWidth", 230);
			}
			I18n.i18n(report); // XXX: report should be cloned
			JasperPrint jasperPrint = JasperFillManager.fillReport(report, reportData.getParameters(), reportData
					.getDataSource());

			PrintService printService = getPrintService(printer);
			PrinterJob printerJob = PrinterJob.getPrinterJob();
			printerJob.setPrintService(printService);

			if (jobName != null) {
				jasperPrint.setName(jobName);
			}
			JasperReportPrinter.print(jasperPrint, printerJob, false);
		} catch (PrinterException ex) {
			handlePrinterException(ex);
		} catch (JRException ex) {
			handleJRException(ex);
		} finally {
			// Restores only when narrowing happened; otherwise report may still be null if
			// getReport failed, and the zero defaults would overwrite real values.
			if (narrowed) {
				ReflectionUtils.setFieldValue(report, "rightMargin", originalRightMargin);
				ReflectionUtils.setFieldValue(report, "pageWidth", originalPageWidth);
			}
		}
	}

	/**
	 * A JRException whose cause is a PrinterException is logged and rethrown as PrintingException;
	 * any other cause is wrapped in an unchecked RuntimeException.
	 */
	public static void handleJRException(JRException ex) {
		if (ex.getCause() instanceof PrinterException) {
			handlePrinterException((PrinterException) ex.getCause());
		} else {
			throw new RuntimeException(ex);
		}				
	}

	private static void handlePrinterException(PrinterException ex) {
		LOG.error("Error while printing", ex);
		throw new PrintingException(ex);
	}

	public static void print(JasperPrint jasperPrint, PrintOptions printOptions) throws PrintingException {
		// Preview short-circuits: the report is shown and no printer name is needed.
		if (printOptions.isPreview()) {
			JasperUtils.showReport(jasperPrint);
			return;
		}

		String printer = printOptions.getPrinter();
		if ((printer == null) || (printer.length() == 0)) {
			throw new NoPrinterException(printOptions.isPos());
		} else {
			String jobName = printOptions.getJobName();
			print(jasperPrint, printer, jobName);
		}
	}

	public static void print(JasperPrint jasperPrint, String printer) {
		print(jasperPrint, printer, null);
	}

	/**
	 * Binds the printer the same way as the ReportData path but does no filling or narrowing; the
	 * JasperPrint's name is overwritten only when jobName is given.
	 */
	public static void print(JasperPrint jasperPrint, String printer, String jobName) {
		try {
			PrintService printService = getPrintService(printer);
			PrinterJob printerJob = PrinterJob.getPrinterJob();
			try {
				printerJob.setPrintService(printService);
			} catch (PrinterException ex) {
				LOG.error("Error while printing", ex);
				throw new PrintingException(ex);
			}

			if (jobName != null) {
				jasperPrint.setName(jobName);
			}
			JasperReportPrinter.print(jasperPrint, printerJob, false);
		} catch (JRException ex) {
			handleJRException(ex);
		}
	}

	public static boolean isDraftPrinter(String printer) {
		return printer != null && printer.contains(":") && !printer.contains("http:");
	}

	/**
	 * Takes the text before the first colon, e.g. COM1 from COM1:9600; a name without a colon
	 * throws StringIndexOutOfBoundsException.
	 */
	public static String getDraftPrinterPort(String printer) {
		return printer.substring(0, printer.indexOf(":"));
	}

	public static boolean isFiscalPrinter(String printer) {
		return printer.startsWith("FISCAL");
	}

	/**
	 * Returns the second colon-separated field, e.g. abc from FISCAL:abc:x; a bare FISCAL has no
	 * second field and the array index is out of bounds.
	 */
	public static String getFiscalAdapterKey(String printer) {
		assert isFiscalPrinter(printer);
		return printer.split(":")[1];
	}

	public static boolean isPosPrinter(String name) {
		if (StringUtils.isEmptyOrNull(name)) {
			throw new PrintingException(I18n.i18n("PrintingException.PrinterNotSetMessage",
					"Could not print. Printer not set.\nCheck printer settings."));
		}
		// Compares against the workstation's POS printer, with an unset one treated as empty, so a
		// non-empty name never matches an unset POS printer.
		return name.equals(StringUtils.emptyIfNull(Workstation.currentWorkstation().getPosPrinter()));
	}

	public static boolean printHasNarrowPrintArea() {
		// Does a case-insensitive substring check on the workstation's POS printer name; an unset
		// name becomes empty and yields false.
		String posPrinter = ((String) ObjectUtils.coalesce(Workstation.currentWorkstation().getPosPrinter(), ""))
				.toUpperCase();
		return posPrinter.contains("RONGTA") || posPrinter.contains("EPSON") || posPrinter.contains("OZEK")
				|| posPrinter.contains("PARTNER");
	}

	public static PosPrinter getPosPrinter() {
		String posPrinterName = Workstation.currentWorkstation().getPosPrinter();
		boolean draftPrinter = isDraftPrinter(posPrinterName);
		// A draft-style POS name gets a DraftPrint for that name; any other name, including null,
		// gets a report builder with an empty parameter map.
		return draftPrinter ? new DraftPrint(posPrinterName) : new MgPosFastReportBuilder(new HashMap<String, Object>());
	}
}
