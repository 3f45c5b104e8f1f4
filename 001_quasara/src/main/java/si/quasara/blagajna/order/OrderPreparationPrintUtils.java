/*
 * Builds and prints kitchen or bar preparation tickets from an order's pending preparation events.
 * Each event is resolved to the workstation's printer for its preparation point, and its lines are
 * grouped by course. The groups become one ticket per course or a single combined ticket,
 * depending on the organization unit's split setting. printPreparationEvents logs the tickets and
 * sounds all buzzers before printing any ticket, clears the pending events only when every ticket
 * printed, and always closes the report data. A local event bus consumer runs the same path when a
 * sales order is closed while courses are triggered manually.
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
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.order.data.event.PreparationEvent;
import si.quasara.blagajna.printer.data.OrderPreparationPrinter;
import si.quasara.common.event.LocalEventBus;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.NoPrinterException;
import si.quasara.common.util.PrintUtils;
import si.quasara.common.util.PrintingException;

public class OrderPreparationPrintUtils {
    /**
     * Registers a consumer for SALES_ORDER_CLOSED events; it does nothing unless manual course
     * triggering is enabled, and it prints only for orders that are already persistent.
     */
    public static void initLocalBusConsumer() {
        LocalEventBus.getInstance().registerConsumer(new LocalEventBus.Consumer<SalesOrder>() {
            public LocalEventBus.EventType getType() {
                return LocalEventBus.EventType.SALES_ORDER_CLOSED;
            }

            @Override
            public void consume(SalesOrder order) {
                if (OrganizationUnitSettings.getInstance().isManuallyTriggerCourses()) {
                    // Pending courses are executed first so their lines join the pending
                    // preparation events that are printed below.
                    order.executeAllPendingCourses();
                    if (HibernateUtils.isPersistent(order)) {
                        OrderPrintUtils.LOG.info("Sales order closed local event received. Printing preparation events.");
                        printPreparationEvents(order);
                        // Pending lines and events are cleared even if printing failed, so a
                        // closed order does not keep unsent preparation work.
                        order.clearPendingLines();
                        order.clearPendingPreparationEvents();
                    }
                }
            }
        });
    }

    /**
     * Collects the tickets for every pending preparation event of the order, keeping the events'
     * order; an order with no pending events yields an empty list.
     */
    public static List<PreparationPrint> getPreparationPrints(Order order) {
        List<PreparationPrint> prints = new ArrayList<PreparationPrint>();
        for (PreparationEvent preparationEvent : order.getPendingPreparationEvents()) {
            prints.addAll(getPreparationPrints(order, preparationEvent));
        }
        return prints;
    }

    public static List<PreparationPrint> getPreparationPrints(Order order, PreparationEvent preparationEvent) {
        return getPreparationPrints(order, preparationEvent.getOrderPreparationPoint(), preparationEvent.getLines());
    }

    /**
     * Returns an empty list when no printer is assigned to the preparation point. Otherwise it
     * groups the lines by course and builds the tickets. For example, lines in courses 1 and 2
     * give two tickets titled "Preparation report - 1" and "Preparation report - 2" in split mode,
     * or one ticket titled "Preparation report" that holds both courses otherwise.
     */
    public static List<PreparationPrint> getPreparationPrints(Order order, OrderPreparationPoint preparationPoint,
            Set<PreparationLine> preparationLines) {
        OrderPreparationPrinter preparationPrinter = getPreparationPrinter(preparationPoint);
        if (preparationPrinter == null) {
            return new ArrayList<PreparationPrint>();
        }
        List<PreparationPrint> prints = new ArrayList<PreparationPrint>();
        Map<Integer, Set<PreparationLine>> courseToPreparationLinesMap = getLinesByCourses(preparationLines);
        if (OrganizationUnitSettings.getInstance().isPrintSplitPreparationLinesReport()) {
            for (Map.Entry<Integer, Set<PreparationLine>> entry : courseToPreparationLinesMap.entrySet()) {
                Integer courseNumber = entry.getKey();
                List<CourseAndPreparationLines> printLines = new ArrayList<CourseAndPreparationLines>();
                // Each split ticket carries only its own course, with lines rebuilt through
                // getPrintLines.
                printLines.add(new CourseAndPreparationLines(courseNumber, getPrintLines(entry.getValue())));
                addPrint(order, preparationPoint, preparationPrinter, prints, courseNumber, printLines);
            }
        } else {
            List<CourseAndPreparationLines> lines = getPrintLines(courseToPreparationLinesMap);
            // A null course number keeps the course suffix off the combined ticket's title.
            addPrint(order, preparationPoint, preparationPrinter, prints, null, lines);
        }
        return prints;
    }

    /**
     * With courses in use, each line goes into the set for its course number. Without courses, the
     * given set is stored whole under a single null key, which HashMap allows, so callers still
     * see exactly one group.
     */
    private static Map<Integer, Set<PreparationLine>> getLinesByCourses(Set<PreparationLine> preparationLines) {
        Map<Integer, Set<PreparationLine>> linesByCourses = new HashMap<Integer, Set<PreparationLine>>();
        if (RestaurantUtils.isUsingCourses()) {
            for (PreparationLine line : preparationLines) {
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

    /**
     * Adds the ticket only when createPrint returns one; groups whose report data is empty produce
     * no ticket.
     */
    private static void addPrint(Order order, OrderPreparationPoint preparationPoint,
            OrderPreparationPrinter preparationPrinter, List<PreparationPrint> prints, Integer courseNumber,
            List<CourseAndPreparationLines> printLines) {
        PreparationPrint print = createPrint(order, preparationPoint, preparationPrinter, courseNumber, printLines);
        if (print != null) {
            prints.add(print);
        }
    }

    private static OrderPreparationPrinter getPreparationPrinter(OrderPreparationPoint preparationPoint) {
        return Workstation.currentWorkstation().getPreparationPrinter(preparationPoint);
    }

    /**
     * Builds the report data, with prices shown according to the global setting. Empty report data
     * is closed at once and null is returned, so no ticket holds data that nobody will close. A
     * non-null course number is appended to the title, as in "Preparation report - 3".
     */
    public static PreparationPrint createPrint(Order order, OrderPreparationPoint preparationPoint,
            OrderPreparationPrinter preparationPrinter, Integer courseNumber,
            List<CourseAndPreparationLines> printLines) {
        PreparationLinesReportData reportData = new PreparationLinesReportData(order, preparationPoint,
                GlobalSettings.getInstance().isPriceVisibleOnOrderPreparationLines(), printLines);
        if (reportData.isEmpty()) {
            reportData.close();
            return null;
        }
        String reportTitle = "Preparation report" + (courseNumber == null ? "" : " - " + courseNumber);
        return new PreparationPrint(preparationPrinter, reportData, reportTitle);
    }

    /**
     * Turns each course group into a CourseAndPreparationLines entry, keeping the map's key, which
     * may be null, as the course number.
     */
    public static List<CourseAndPreparationLines> getPrintLines(Map<Integer, Set<PreparationLine>> courseToLinesMap) {
        List<CourseAndPreparationLines> printLines = new ArrayList<CourseAndPreparationLines>();
        for (Map.Entry<Integer, Set<PreparationLine>> entry : courseToLinesMap.entrySet()) {
            printLines.add(new CourseAndPreparationLines(entry.getKey(), getPrintLines(entry.getValue())));
        }
        return printLines;
    }

    /**
     * Builds a new PreparationLine from each given line and collects them in a fresh set, so the
     * report works on its own line objects; duplicates collapse according to PreparationLine's
     * equals.
     */
    public static Set<PreparationLine> getPrintLines(Set<PreparationLine> preparationLines) {
        Set<PreparationLine> lines = new HashSet<PreparationLine>();
        for (PreparationLine preparationLine : preparationLines) {
            lines.add(new PreparationLine(preparationLine));
        }
        return lines;
    }

    /**
     * Each ticket's report data is closed in the finally block, whether printing succeeded, was
     * logged as failed, or threw.
     */
    public static void printPreparationEvents(Order order) {
        List<PreparationPrint> prints = getPreparationPrints(order);
        try {
            // Logging happens only when the LogPreparationEvents configuration property is true
            // and at least one ticket exists; the banner lines frame all tickets of this call.
            if (Configuration.getBooleanProperty("LogPreparationEvents")) {
                if (!prints.isEmpty()) {
                    OrderPrintUtils.LOG.info("====================== PREPARATION EVENT ===========================");
                    for (PreparationPrint print : prints) {
                        print.logToLogger();
                    }
                    OrderPrintUtils.LOG.info("====================== PREPARATION EVENT ===========================");
                }
            }
            try {
                // All buzzers sound before any ticket prints. If a ticket fails part way, the
                // earlier tickets have already printed and the events stay pending.
                for (PreparationPrint print : prints) {
                    print.soundBuzzer();
                }
                for (PreparationPrint print : prints) {
                    print.print();
                }
                // Reached only after every ticket printed, so pending events survive any failure
                // and can be printed again.
                order.clearPendingPreparationEvents();
            } catch (PrintingException ex) {
                OrderPrintUtils.LOG.warn("Cannot print preparation event!", ex);
            } catch (RuntimeException ex) {
                // Runtime failures caused by JasperReports are logged like printing failures; any
                // other runtime exception propagates after the tickets are closed.
                if (ex.getCause() instanceof JRException) {
                    OrderPrintUtils.LOG.warn("Cannot print preparation event!", ex);
                } else {
                    throw ex;
                }
            }
        } finally {
            for (PreparationPrint print : prints) {
                print.close();
            }
        }
    }

    public static boolean isDraftPrinter(OrderPreparationPrinter orderPreparationPrinter) {
        return PrintUtils.isDraftPrinter(orderPreparationPrinter.getSystemPrinter());
    }

    /**
     * A single ticket: the target printer, the report data it owns until close is called, and the
     * title passed to non-draft printing.
     */
    public static class PreparationPrint {
        private OrderPreparationPrinter orderPreparationPrinter;
        private PreparationLinesReportData preparationLinesReportData;
        private String reportTitle;

        private PreparationPrint(OrderPreparationPrinter orderPreparationPrinter,
                PreparationLinesReportData preparationLinesReportData, String reportTitle) {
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
         * Fails with NoPrinterException when the preparation printer has no system printer. Draft
         * printers get the DraftPreparationLinesReport rendering, which sounds its own buzzer;
         * other printers get the report through PrintUtils with the title.
         */
        public void print() {
            String printer = orderPreparationPrinter.getSystemPrinter();
            if (printer == null) {
                throw new NoPrinterException(true);
            }
            if (PrintUtils.isDraftPrinter(printer)) {
                DraftPreparationLinesReport report = new DraftPreparationLinesReport(printer,
                        preparationLinesReportData);
                if (orderPreparationPrinter.isBuzzerAttached()) {
                    report.soundBuzzer();
                }
                report.printToDraftPrinter(printer);
            } else {
                PrintUtils.print(preparationLinesReportData, printer, reportTitle);
            }
        }

        /**
         * Renders the ticket as draft printer text for any printer type, passing the system
         * printer name even when it is null.
         */
        public String getAsString() {
            DraftPreparationLinesReport report = new DraftPreparationLinesReport(orderPreparationPrinter.getSystemPrinter(), preparationLinesReportData);
            return report.getAsString();
        }

        /**
         * Only a buzzer on a non-draft printer is sounded here, because print() handles draft
         * printers' buzzers. A PrintException from the buzzer is only logged, so printing
         * continues.
         */
        private void soundBuzzer() {
            if (orderPreparationPrinter.getSystemPrinter() == null) {
                throw new NoPrinterException(true);
            }
            if (orderPreparationPrinter.isBuzzerAttached() && !isDraftPrinter(orderPreparationPrinter)) {
                try {
                    BuzzerUtils.soundBuzzer(orderPreparationPrinter.getSystemPrinter());
                } catch (PrintException ex) {
                    OrderPrintUtils.LOG.warn(
                            "Cannot activate buzzer attached to printer: " + orderPreparationPrinter.getSystemPrinter(), ex);
                }
            }
        }

        /**
         * Logs the report data, including course grouping only when courses are in use.
         */
        private void logToLogger() {
            preparationLinesReportData.log(RestaurantUtils.isUsingCourses());
        }

        /**
         * Releases the report data; printPreparationEvents calls this for every ticket it built.
         */
        public void close() {
            preparationLinesReportData.close();
        }
    }
}
