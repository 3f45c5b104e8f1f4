/*
 * Prints JasperReports output on printers found by name through the Java print service API. It can
 * fill a ReportData first or print a JasperPrint that is already filled, optionally showing a
 * preview instead. It also classifies printer setting strings (draft port prefixes, fiscal adapter
 * keys, a fixed API setting, the workstation POS printer) and picks a PosPrinter implementation.
 * Printer failures are logged and rethrown as PrintingException; other JasperReports errors become
 * RuntimeException.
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

    public static final Logger LOG = org.apache.log4j.Logger.getLogger(PrintUtils.class);


    /**
     * Matched case-insensitively by isAdyenApiPrinter.
     */
    public static final String ADYEN_API_SETTING = "ADYENAPI";

	/**
	 * Scans every installed print service, with no flavor or attribute filter, and returns the
	 * first whose name equals printerName exactly, case included. No match throws
	 * PrintingException naming the printer.
	 */
	public static PrintService getPrintService(String printerName) throws PrintingException {
			
		for (PrintService service : PrintServiceLookup.lookupPrintServices(null, null)) {

			if (service.getName().equals(printerName)) {
				return service;
			}
		}

		throw new PrintingException(I18n.i18n("ComponentPrinter.NoSuchPrinter", "Cannot find printer {0}", new Object[]{printerName}));
	}
	
	/**
	 * Delegates with a fresh PrintOptions, so preview, printer and copies come from that class's
	 * defaults.
	 */
	public static void printOnPosPrinter(JasperPrint jasperPrint) throws PrintingException {
		print(jasperPrint, new PrintOptions());
	}

	public static void print(ReportData reportData, String printer) throws PrintingException {
		print(reportData, printer, null);
	}
	
	/**
	 * The report definition is adjusted and localized before filling, because filling works from
	 * that definition.
	 */
	public static void print(ReportData reportData, String printer, String jobName) throws PrintingException {
		try {
			JasperReport report = reportData.getReport();

			// isPosPrinter throws on an empty printer name, so an unset printer fails here before
			// any fill. On a narrow POS printer, the report object is given a right margin of 26
			// and a page width of 228 through reflection.
			if (isPosPrinter(printer) && printHasNarrowPrintArea()) {
				ReflectionUtils.setFieldValue(report, "rightMargin", 26);
				ReflectionUtils.setFieldValue(report, "pageWidth", 228);
			}
			
			I18n.i18n(report);

			// fill report
			JasperPrint jasperPrint = JasperFillManager.fillReport(report, reportData.getParameters(), reportData.getDataSource());
			PrintService printService = getPrintService(printer);

			// print report
			PrinterJob printerJob = PrinterJob.getPrinterJob();
			printerJob.setPrintService(printService);
			// The job name replaces the report's own name only when it is given.
			if (jobName != null) {
				jasperPrint.setName(jobName);
			}
			
			JasperReportPrinter.print(jasperPrint, printerJob, false);
			
		} catch (PrinterException ex) {
			
			handlePrinterException(ex);
			
		} catch (JRException ex) {
			
			handleJRException(ex);
		}
	}
	
	/**
	 * A JRException caused by a PrinterException is unwrapped so that it surfaces as
	 * PrintingException. Any other JRException is wrapped in an unchecked RuntimeException.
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

	/**
	 * PRINTS OUT THE GIVEN JASPER PRINT OBJECT
	 * @param jasperPrint
	 * @param printOptions
	 */
	public static void print(JasperPrint jasperPrint, PrintOptions printOptions) throws PrintingException {
		
		// Preview mode shows the report on screen and ignores the printer and copies settings.
		if (printOptions.isPreview()) {

			// show report in preview form
			JasperUtils.showReport(jasperPrint);

		} else {

			// get printer name
			String printer = printOptions.getPrinter();

			// check if printer is set
			if (printer == null || printer.length() == 0) {
				// The exception records whether the missing printer was the POS printer.
				throw new NoPrinterException(printOptions.isPos());
			}

			String jobName = printOptions.getJobName();
			print(jasperPrint, printer, jobName, printOptions.getNumberOfCopies());
		}
	}

	public static void print(JasperPrint jasperPrint, String printer) {
		print(jasperPrint, printer, null);
	}
	
	public static void print(JasperPrint jasperPrint, String printer, String jobName) {
		print(jasperPrint, printer, jobName, 1);
	}

	/**
	 * The copy count is set on the job before the service is chosen. A failure in setPrintService
	 * is logged and rethrown as PrintingException.
	 */
	public static void print(JasperPrint jasperPrint, String printer, String jobName, int copies) {

		try {
			// print report
			PrintService printService = getPrintService(printer);
			PrinterJob printerJob = PrinterJob.getPrinterJob();
			printerJob.setCopies(copies);
			try {
				printerJob.setPrintService(printService);
			} catch (PrinterException ex) {
				LOG.error("Error while printing", ex);
				throw new PrintingException(ex);
			}
			
			if (jobName != null) {
				jasperPrint.setName(jobName);
			}
			
			// actual print
			JasperReportPrinter.print(jasperPrint, printerJob, false);
			
		} catch (JRException ex) {
			
			handleJRException(ex);
		}
	}

	public static boolean isDraftPrinter(String printer) {
		return printer != null && printer.contains(":") && !printer.contains("http:");
	}
	
	public static boolean isAdyenApiPrinter(String printer) {
		if(StringUtils.isEmptyOrNull(printer)) {
			return false;
		}
		return printer.equalsIgnoreCase(ADYEN_API_SETTING);
	}

	/**
	 * Returns the text before the first colon, so "COM1:x" gives "COM1". The caller must have
	 * checked isDraftPrinter, or indexOf returns -1 and substring throws.
	 */
	public static String getDraftPrinterPort(String printer) {
		return printer.substring(0, printer.indexOf(":"));
	}
	
	public static boolean isFiscalPrinter(String printer) {
		return printer.startsWith("FISCAL");
	}
	
	/**
	 * Returns the second colon-separated segment, so "FISCAL:abc" gives "abc". The assert is
	 * checked only when assertions are enabled.
	 */
	public static String getFiscalAdapterKey(String printer) {
		assert isFiscalPrinter(printer);
		return printer.split(":")[1];
	}

    /**
     * An empty name throws instead of returning false. An unset workstation POS printer is
     * compared as "", which never equals a non-empty name.
     */
    public static boolean isPosPrinter(String name) {
		
		if (StringUtils.isEmptyOrNull(name)) {
			throw new PrintingException(I18n.i18n("PrintingException.PrinterNotSetMessage", "Could not print. Printer not set.\nCheck printer settings."));
		}
		
		return name.equals(StringUtils.emptyIfNull(Workstation.currentWorkstation().getPosPrinter()));
    }
    
    /**
     * The workstation POS printer name is upper-cased and checked for any of four fixed
     * substrings. A null name becomes "" and returns false.
     */
    public static boolean printHasNarrowPrintArea() {
		final String posPrinter = ObjectUtils.coalesce(Workstation.currentWorkstation().getPosPrinter(), "").toUpperCase();
		return posPrinter.contains("RONGTA") || posPrinter.contains("EPSON") || posPrinter.contains("OZEK")
				|| posPrinter.contains("PARTNER");
    }

	/**
	 * A draft-style POS printer gets a DraftPrint built from the whole setting string. Any other
	 * value, null included, gets a report builder with an empty parameter map.
	 */
	public static PosPrinter getPosPrinter() {
		String posPrinterName = Workstation.currentWorkstation().getPosPrinter();
		boolean draftPrinter = isDraftPrinter(posPrinterName);
		return draftPrinter ? 
				new DraftPrint(posPrinterName)
				: new MgPosFastReportBuilder(new HashMap<>());
	}
}
