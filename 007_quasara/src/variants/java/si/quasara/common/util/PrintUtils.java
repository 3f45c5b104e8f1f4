/*
 * Prints JasperReports output on system print services, which are looked up by their exact name.
 * Report data is filled and then printed; a ready JasperPrint is either previewed or printed,
 * depending on PrintOptions. PrinterException is logged and rethrown as PrintingException,
 * including when it comes wrapped in a JRException. Other JRExceptions become RuntimeException.
 * Helper methods sort printer names into draft, fiscal and POS printers, based on their text and
 * on the current workstation's POS printer setting.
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

public class PrintUtils
{

	public static final Logger LOG = Logger.getLogger(PrintUtils.class);

	public static PrintService getPrintService(String printerName) throws PrintingException
	{
		// Every installed service is listed, and the first whose name equals printerName exactly,
		// case included, is returned.
		PrintService[] services = PrintServiceLookup.lookupPrintServices(null, null);
		for (PrintService service : services)
		{
			if (service.getName().equals(printerName))
				return service;
		}
		throw new PrintingException(I18n.i18n("ComponentPrinter.NoSuchPrinter", "Cannot find printer {0}", printerName));
	}

	public static void printOnPosPrinter(JasperPrint jasperPrint) throws PrintingException
	{
		print(jasperPrint, new PrintOptions());
	}

	public static void print(ReportData reportData, String printer) throws PrintingException
	{
		print(reportData, printer, null);
	}

	public static void print(ReportData reportData, String printer, String jobName) throws PrintingException
	{
		try
		{
			JasperReport report = reportData.getReport();
			// isPosPrinter throws PrintingException when the printer name is empty or null, so
			// this check comes before any filling.
			if (isPosPrinter(printer) && printHasNarrowPrintArea())
			{
				// lower right margin and page width for printers with a narrow print area
				ReflectionUtils.setFieldValue(report, "rightMargin", 20);
				// The report object itself is changed through reflection, so the narrower layout
				// stays on this JasperReport for any later fill.
				ReflectionUtils.setFieldValue(report, "pageWidth", 230);
			}
			I18n.i18n(report);
			JasperPrint jasperPrint = JasperFillManager.fillReport(report, reportData.getParameters(),
					reportData.getDataSource());
			PrintService printService = PrintUtils.getPrintService(printer);
			PrinterJob printerJob = PrinterJob.getPrinterJob();
			printerJob.setPrintService(printService);
			if (jobName != null)
				jasperPrint.setName(jobName);
			JasperReportPrinter.print(jasperPrint, printerJob, false);
		}
		catch (PrinterException ex)
		{
			handlePrinterException(ex);
		}
		catch (JRException ex)
		{
			handleJRException(ex);
		}
	}

	public static void handleJRException(JRException ex)
	{
		// A printer failure that JasperReports wraps is unwrapped so that callers get
		// PrintingException for it, as they do for a direct PrinterException.
		if (ex.getCause() instanceof PrinterException)
			handlePrinterException((PrinterException) ex.getCause());
		else
			throw new RuntimeException(ex);
	}

	private static void handlePrinterException(PrinterException ex)
	{
		LOG.error("Error while printing", ex);
		throw new PrintingException(ex);
	}

	public static void print(JasperPrint jasperPrint, PrintOptions printOptions)
			throws PrintingException
	{
		// Preview shows the report and ignores the printer, the job name and the copy count.
		if (printOptions.isPreview())
		{
			JasperUtils.showReport(jasperPrint);
			return;
		}
		String printer = printOptions.getPrinter();
		// An empty or null printer is reported as NoPrinterException, which carries whether these
		// were POS print options.
		if (printer == null || printer.length() == 0)
			throw new NoPrinterException(printOptions.isPos());
		String jobName = printOptions.getJobName();
		print(jasperPrint, printer, jobName, printOptions.getNumberOfCopies());
	}

	public static void print(JasperPrint jasperPrint, String printer)
	{
		print(jasperPrint, printer, null);
	}

	public static void print(JasperPrint jasperPrint, String printer, String jobName)
	{
		print(jasperPrint, printer, jobName, 1);
	}

	public static void print(JasperPrint jasperPrint, String printer, String jobName, int copies)
	{
		try
		{
			PrintService printService = PrintUtils.getPrintService(printer);
			PrinterJob printerJob = PrinterJob.getPrinterJob();
			// Copies are set before the service is set, and a failure to set the service is logged
			// and rethrown here instead of going through handleJRException.
			printerJob.setCopies(copies);
			try
			{
				printerJob.setPrintService(printService);
			}
			catch (PrinterException ex)
			{
				LOG.error("Error while printing", ex);
				throw new PrintingException(ex);
			}
			if (jobName != null)
				jasperPrint.setName(jobName);
			JasperReportPrinter.print(jasperPrint, printerJob, false);
		}
		catch (JRException ex)
		{
			handleJRException(ex);
		}
	}

	public static boolean isDraftPrinter(String printer)
	{
		// A name with a colon counts as a draft printer unless it contains "http:"; for example,
		// "COM1:" is a draft printer and getDraftPrinterPort returns "COM1".
		return printer != null && printer.contains(":") && !printer.contains("http:");
	}

	public static String getDraftPrinterPort(String printer)
	{
		return printer.substring(0, printer.indexOf(":"));
	}

	public static boolean isFiscalPrinter(String printer)
	{
		return printer.startsWith("FISCAL");
	}

	public static String getFiscalAdapterKey(String printer)
	{
		assert isFiscalPrinter(printer);
		// Returns the text between the first and second colon, so "FISCAL:A1" gives "A1"; a name
		// without a colon makes the index out of bounds.
		return printer.split(":")[1];
	}

	public static boolean isPosPrinter(String name)
	{
		if (StringUtils.isEmptyOrNull(name))
			throw new PrintingException(I18n.i18n("PrintingException.PrinterNotSetMessage", "Could not print. Printer not set.\nCheck printer settings."));
		// A null workstation POS printer becomes empty text, which never equals the non-empty name
		// checked above.
		return name.equals(StringUtils.emptyIfNull(Workstation.currentWorkstation().getPosPrinter()));
	}

	public static boolean printHasNarrowPrintArea()
	{
		// The name is upper-cased, so the brand match ignores case; a null POS printer becomes
		// empty text and gives false.
		String posPrinter = ((String) ObjectUtils.coalesce(Workstation.currentWorkstation().getPosPrinter(), "")).toUpperCase();
		// Rongta, Epson, Ozek and Partner printers have a narrow print area
		return posPrinter.contains("RONGTA") || posPrinter.contains("EPSON") ||
				posPrinter.contains("OZEK") || posPrinter.contains("PARTNER");
	}

	public static PosPrinter getPosPrinter()
	{
		String posPrinterName = Workstation.currentWorkstation().getPosPrinter();
		boolean draftPrinter = isDraftPrinter(posPrinterName);
		// A draft-printer name gives a DraftPrint for that name, and any other name gives a report
		// builder with empty parameters.
		return draftPrinter ? new DraftPrint(posPrinterName) : new MgPosFastReportBuilder(new HashMap<>());
	}
}
