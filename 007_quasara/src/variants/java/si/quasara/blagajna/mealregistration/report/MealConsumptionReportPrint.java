/*
 * Lays out the meal-consumption report for a POS printer by filling the `GeneralPrint` hooks from
 * already loaded `MealConsumptionReportData`. The title prints a double-height heading and the
 * party's display name. The details print, between two single lines, the load timestamp, the month
 * of the interval, the meal count and the total amount. The remaining hooks are left empty.
 */
package si.quasara.blagajna.mealregistration.report;

import java.util.Map;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.printer.GeneralPrint;
import si.quasara.blagajna.sale.report.PosPrinter;
import si.quasara.common.i18n.DateFormatKey;

public class MealConsumptionReportPrint extends GeneralPrint {

    /**
     * Already filled by its own constructor; printing only reads getters and runs no queries.
     */
    private MealConsumptionReportData data;

    public MealConsumptionReportPrint(PosPrinter printer, MealConsumptionReportData data, Map<String, Object> parameters) {
        super(printer, parameters);
        this.data = data;
    }

    @Override
    protected void printTitle() {
        // The printed title uses `getDisplayName()`, while the HTML preview uses `getName()`.
        Party party = data.getParty();
        printer.printCenterDoubleHeight(I18n.i18n("MealConsumptionReport.Print.Title", "CONSUMED MEALS"));
        printer.printCenterDoubleHeight(party.getDisplayName());
    }

    @Override
    protected void printPreDetails() {
        // not used
    }

    /**
     * The timestamp is the moment the data was loaded. The count goes through `longValue()`, so a
     * fractional total quantity is truncated.
     */
    @Override
    protected void printDetails() {
        printer.printSingleLine();
        printer.printlnLeftRight(I18n.i18n("MealConsumptionReport.Print.Timestamp", "Report date:"),
                I18n.i18n(data.getReportTimestamp(), DateFormatKey.SHORT_DATETIME));
        printer.printlnLeftRight(I18n.i18n("MealConsumptionReport.Print.ReportInterval", "Report interval:"),
                data.getReportIntervalString());

        printer.printlnLeftRight(I18n.i18n("MealConsumptionReport.Print.ConsumedMealsLabel", "Consumed meals:"),
                String.valueOf(data.getConsumed().longValue()));

        printer.printlnLeftRight(I18n.i18n("MealConsumptionReport.Print.ConsumedTotalAmount", "Consumed total amount:"),
                I18n.i18n(data.getConsumedAmount()));
        printer.printSingleLine();
    }

    @Override
    protected void printPostDetails() {
        // not used

    }

    @Override
    protected void printFooter() {
        // not used
    }

}
