/*
 * Turns an order's pending preparation events into preparation reports and prints them. For each
 * event, the printer comes from the current workstation for the event's preparation point. The
 * lines are grouped by course, or under a null key when courses are off, and copied into report
 * data. A setting chooses one print per course or a single print holding every course group.
 * printPreparationEvents builds the prints, optionally logs them, sounds buzzers, prints, and
 * finally closes each print's report data. PreparationPrint holds a printer, its report data and a
 * title.
 */
package si.quasara.blagajna.order;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.print.PrintException;

import net.sf.jasperreports.engine.JRException;

import si.quasara.blagajna.common.Configuration;
import si.quasara.blagajna.common.util.RestaurantUtils;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.device.buzzer.BuzzerUtils;
import si.quasara.blagajna.order.data.DraftPreparationLinesReport;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.data.OrderPreparationPoint;
import si.quasara.blagajna.order.data.PreparationLine;
import si.quasara.blagajna.order.data.PreparationLinesReportData;
import si.quasara.blagajna.order.data.event.PreparationEvent;
import si.quasara.blagajna.printer.data.OrderPreparationPrinter;
import si.quasara.common.util.NoPrinterException;
import si.quasara.common.util.PrintUtils;
import si.quasara.common.util.PrintingException;

public class OrderPreparationPrintUtils {
	/**
	 * Collects prints from every pending event into one list; an event can contribute zero, one or
	 * several prints.
	 */
	public static List<PreparationPrint> getPreparationPrints(Order order) {
		List<PreparationPrint> prints = new ArrayList<PreparationPrint>();
		for (PreparationEvent preparationEvent: order.getPendingPreparationEvents()) {
			prints.addAll(getPreparationPrints(order, preparationEvent));
		}

		return prints;
	}

	public static List<PreparationPrint> getPreparationPrints(Order order, PreparationEvent preparationEvent) {
		return getPreparationPrints(order, preparationEvent.getOrderPreparationPoint(), preparationEvent.getLines());
	}

	public static List<PreparationPrint> getPreparationPrints(Order order, OrderPreparationPoint preparationPoint, Set<PreparationLine> preparationLines) {
		OrderPreparationPrinter preparationPrinter = getPreparationPrinter(preparationPoint);
		// With no printer assigned to this preparation point on the current workstation, the event
		// produces no prints, so its lines are not printed here.
		if (preparationPrinter == null) {
			return new ArrayList<PreparationPrint>();
		}

		List<PreparationPrint> prints = new ArrayList<PreparationPrint>();
		Map<Integer, Set<PreparationLine>> courseToPreparationLinesMap = getLinesByCourses(preparationLines);
		// In split mode each course key gets its own print. Example: courses 1 and 2 give the
		// titles "Preparation report - 1" and "Preparation report - 2". Otherwise all groups go
		// into one print whose title has no course suffix.
		if (OrganizationUnitSettings.getInstance().isPrintSplitPreparationLinesReport()) {
			for (Map.Entry<Integer, Set<PreparationLine>> entry: courseToPreparationLinesMap.entrySet()) {
				Integer courseNumber = entry.getKey();
				List<CourseAndPreparationLines> printLines = new ArrayList<CourseAndPreparationLines>();
				printLines.add(new CourseAndPreparationLines(courseNumber, getPrintLines(entry.getValue())));
				addPrint(order, preparationPoint, preparationPrinter, prints, courseNumber, printLines);
			}
		} else {
			List<CourseAndPreparationLines> lines = getPrintLines(courseToPreparationLinesMap);
			addPrint(order, preparationPoint, preparationPrinter, prints, null, lines);
		}

		return prints;
	}

	/**
	 * When courses are used, keys are the lines' course numbers. Otherwise the single null key
	 * maps to the caller's set itself, without a copy; getPrintLines copies it later. With courses
	 * off, split mode therefore yields one print titled without a suffix.
	 */
	private static Map<Integer, Set<PreparationLine>> getLinesByCourses(Set<PreparationLine> preparationLines) {
		Map<Integer, Set<PreparationLine>> linesByCourses = new HashMap<Integer, Set<PreparationLine>>();
		if (RestaurantUtils.isUsingCourses()) {
			for (PreparationLine line: preparationLines) {
				int course = line.getCourse();
				Set<PreparationLine> set = linesByCourses.get(course);
				if (set == null) {
					set = new HashSet<PreparationLine>();
					linesByCourses.put(course, set);
				}

				set.add(line);
			}
		} else {
			linesByCourses.put(null, preparationLines);
		}

		return linesByCourses;
	}

	private static void addPrint(Order order, OrderPreparationPoint preparationPoint,
			OrderPreparationPrinter preparationPrinter, List<PreparationPrint> prints, Integer courseNumber,
			List<CourseAndPreparationLines> printLines) {
		// createPrint returns null for empty report data, and such prints are dropped from the
		// list.
		PreparationPrint print = createPrint(order, preparationPoint, preparationPrinter, courseNumber, printLines);
		if (print != null) {
			prints.add(print);
		}
	}

	private static OrderPreparationPrinter getPreparationPrinter(OrderPreparationPoint preparationPoint) {
		return Workstation.currentWorkstation().getPreparationPrinter(preparationPoint);
	}

	public static PreparationPrint createPrint(Order order, OrderPreparationPoint preparationPoint, OrderPreparationPrinter preparationPrinter, Integer courseNumber,
			List<CourseAndPreparationLines> printLines) {
		final PreparationLinesReportData reportData = new PreparationLinesReportData(order, preparationPoint, GlobalSettings.getInstance().isPriceVisibleOnOrderPreparationLines(), printLines);
		// No PreparationPrint will own empty report data, so it is closed here before returning
		// null.
		if (reportData.isEmpty()) {
			reportData.close();
			return null;
		}

		String reportTitle = "Preparation report" + (courseNumber == null ? "" : " - " + courseNumber);

		return new PreparationPrint(preparationPrinter, reportData, reportTitle);
	}

	/**
	 * Keeps each map key as the group's course number and copies that group's lines.
	 */
	public static List<CourseAndPreparationLines> getPrintLines(Map<Integer, Set<PreparationLine>> courseToLinesMap) {
		List<CourseAndPreparationLines> printLines = new ArrayList<CourseAndPreparationLines>();
		for (Map.Entry<Integer, Set<PreparationLine>> entry: courseToLinesMap.entrySet()) {
			printLines.add(new CourseAndPreparationLines(entry.getKey(), getPrintLines(entry.getValue())));
		}

		return printLines;
	}

	/**
	 * Copies every line with the copy constructor, so the report holds new instances rather than
	 * the event's lines.
	 */
	public static Set<PreparationLine> getPrintLines(Set<PreparationLine> preparationLines) {
		Set<PreparationLine> lines = new HashSet<PreparationLine>();
		for (PreparationLine preparationLine: preparationLines) {
			lines.add(new PreparationLine(preparationLine));
		}

		return lines;
	}

	public static void printPreparationEvents(Order order) {
		List<PreparationPrint> prints = getPreparationPrints(order);

		try {
			// Logging needs both the LogPreparationEvents property and at least one print. The
			// banner is written before and after the per-print output.
			if (Configuration.getBooleanProperty("LogPreparationEvents") && !prints.isEmpty()) {
				OrderPrintUtils.LOG.info("====================== PREPARATION EVENT ===========================");
				for (PreparationPrint print: prints) {
					print.logToLogger();
				}

				OrderPrintUtils.LOG.info("====================== PREPARATION EVENT ===========================");
			}

			try {
				// Every buzzer sounds before any report prints. Both loops share one try block, so
				// a caught failure skips the prints that remain.
				for (PreparationPrint print: prints) {
					print.soundBuzzer();
				}

				for (PreparationPrint print: prints) {
					print.print();
				}
			} catch (PrintingException ex) {
				OrderPrintUtils.LOG.warn("Cannot print preparation event!", ex);
			} catch (RuntimeException ex) {
				// only report failures wrapped around a JRException are swallowed
				if (!(ex.getCause() instanceof JRException)) {
					// Any other runtime exception is passed on to the caller; the finally block
					// still closes all report data.
					throw ex;
				}

				OrderPrintUtils.LOG.warn("Cannot print preparation event!", ex);
			}
		} finally {
			// Runs on success, on a swallowed failure and on a rethrown exception alike, so no
			// report data stays open.
			for (PreparationPrint print: prints) {
				print.close();
			}
		}
	}

	public static boolean isDraftPrinter(OrderPreparationPrinter orderPreparationPrinter) {
		return PrintUtils.isDraftPrinter(orderPreparationPrinter.getSystemPrinter());
	}

	public static class PreparationPrint {
		private OrderPreparationPrinter orderPreparationPrinter;
		private PreparationLinesReportData preparationLinesReportData;
		private String reportTitle;


		/**
		 * Private, so instances come from createPrint, which never passes empty report data.
		 */
		private PreparationPrint(OrderPreparationPrinter orderPreparationPrinter, PreparationLinesReportData preparationLinesReportData, String reportTitle) {
			this.orderPreparationPrinter = orderPreparationPrinter;
			this.preparationLinesReportData = preparationLinesReportData;
			this.reportTitle = reportTitle;
		}

		public OrderPreparationPrinter getOrderPreparationPrinter() {
			return orderPreparationPrinter;
		}

		public String getReportTitle() {
			return reportTitle;
		}

		/**
		 * A null system printer raises NoPrinterException. For a draft printer, the buzzer is
		 * sounded through the draft report just before printing. Other printers go through
		 * PrintUtils with the stored title, and their buzzer is handled by soundBuzzer.
		 */
		public void print() {
			String printer = orderPreparationPrinter.getSystemPrinter();
			if (printer == null) {
				throw new NoPrinterException(true);
			}

			if (PrintUtils.isDraftPrinter(printer)) {
				DraftPreparationLinesReport report = new DraftPreparationLinesReport(printer, preparationLinesReportData);
				if (orderPreparationPrinter.isBuzzerAttached()) {
					report.soundBuzzer();
				}

				report.printToDraftPrinter(printer);
			} else {
				PrintUtils.print(preparationLinesReportData, printer, reportTitle);
			}
		}

		/**
		 * Always renders through a draft report, whatever kind of printer is configured.
		 */
		public String getAsString() {
			DraftPreparationLinesReport report = new DraftPreparationLinesReport(orderPreparationPrinter.getSystemPrinter(), preparationLinesReportData);

			return report.getAsString();
		}

		/**
		 * Fails the same way as print when no system printer is set. The buzzer sounds here only
		 * for non-draft printers, because print sounds it for draft ones. A PrintException from
		 * BuzzerUtils is logged as a warning and does not stop printing.
		 */
		private void soundBuzzer() {
			if (orderPreparationPrinter.getSystemPrinter() == null) {
				throw new NoPrinterException(true);
			}

			if (orderPreparationPrinter.isBuzzerAttached() && !isDraftPrinter(orderPreparationPrinter)) {
				try {
					BuzzerUtils.soundBuzzer(orderPreparationPrinter.getSystemPrinter());
				} catch (PrintException ex) {
					OrderPrintUtils.LOG.warn("Cannot activate buzzer attached to printer: " + orderPreparationPrinter.getSystemPrinter(), ex);
				}
			}
		}

		private void logToLogger() {
			preparationLinesReportData.log(RestaurantUtils.isUsingCourses());
		}

		/**
		 * Releases the report data; printPreparationEvents calls this for every print in its
		 * finally block.
		 */
		public void close() {
			preparationLinesReportData.close();
		}
	}
}
