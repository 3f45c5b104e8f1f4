/*
 * Loads meal-consumption totals for one party and period when the report is constructed, then
 * prints them on the POS printer or renders them as a small HTML preview. The single-argument
 * constructor uses the current organization unit and the current month's interval passed through
 * `shift(SHIFT_HOURS)`. Both `print` and `createHTMLPreview` read the same
 * `MealConsumptionReportData` snapshot, so neither goes back to the database.
 */
package si.quasara.blagajna.mealregistration.report;

import java.util.HashMap;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.sale.report.PosPrinter;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.util.PrintUtils;

public class MealConsumptionReport {
    /**
     * Hour count handed to `DateTimeInterval.shift` when the default monthly interval is built.
     */
    public static final int SHIFT_HOURS = 5;
    private MealConsumptionReportData data;

    public MealConsumptionReport(Party party) {
        // Creating a report runs the database queries immediately, because the data object loads
        // itself in its constructor.
        this(Party.currentOrganizationUnit(), party, getCurrentMonthInterval());
    }

    private static DateTimeInterval getCurrentMonthInterval() {
        DateTimeInterval interval = DateTimeInterval.createThisMonthDateInterval();
        return interval.shift(SHIFT_HOURS);
    }

    public MealConsumptionReport(Party orgUnit, Party party, DateTimeInterval interval) {
        // The totals are fixed here; printing or previewing later shows these values even if new
        // registrations arrive in between.
        data = new MealConsumptionReportData(orgUnit, party, interval);
    }

    public void print() {
        PosPrinter printer = PrintUtils.getPosPrinter();
        // An empty parameter map is passed, so the print gets no extra parameters.
        MealConsumptionReportPrint print = new MealConsumptionReportPrint(printer, data, new HashMap<>());
        print.performPrint(false);
    }

    /**
     * The meal count is shown through `longValue()`, which drops any fraction, so a summed
     * quantity of 2.5 appears as "2".
     */
    public String createHTMLPreview() {
        String title = I18n
                .i18n("MealConsumptionReport.Preview.Title", "CONSUMED MEALS: {0}", new Object[] { data.getParty().getName() });
        String interval = I18n.i18n("MealConsumptionReport.Preview.ReportInterval", "Interval: {0}",
                new Object[] { data.getReportIntervalString() });
        String consumedMeals = I18n.i18n("MealConsumptionReport.Preview.ConsumedMeals", "Consumed meals: {0}",
                new Object[] { String.valueOf(data.getConsumed().longValue()) });
        String consumedTotal = I18n.i18n("MealConsumptionReport.Preview.ConsumedTotal", "Consumed total amount: {0}",
                new Object[] { I18n.i18n(data.getConsumedAmount()) });

        // The title uses font size 12 and the other three lines use size 6, each separated by
        // `<br>`.
        return "<html>" + "<font face='Arial' size='12'>" + title + "</font><br>" + "<font face='Arial' size='6'>" + interval
                + "</font><br>" + "<font face='Arial' size='6'>" + consumedMeals + "</font><br>" + "<font face='Arial' size='6'>"
                + consumedTotal + "</font>" + "</html>";
    }

    public void show() {
        throw new UnsupportedOperationException("Not implemented");
    }

}
