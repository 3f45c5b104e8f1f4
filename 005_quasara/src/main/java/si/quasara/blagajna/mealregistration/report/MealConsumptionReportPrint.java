/*
 * Prints a receipt-printer report of the meals one party consumed, filling the print hooks of
 * GeneralPrint from a MealConsumptionReportData that has already computed its totals. The title
 * prints a fixed heading and the party's display name in double height. The header centres each
 * line of the organization unit's configured receipt header between pairs of blank lines. The
 * details block, framed by single lines, gives the report timestamp, the report month, the meal
 * count and the total amount. Pre-details, post-details and footer print nothing, and the data
 * object is only read here.
 */
package si.quasara.blagajna.mealregistration.report;

import java.util.Map;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.printer.GeneralPrint;
import si.quasara.blagajna.sale.report.PosPrinter;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.util.StringUtils;

public class MealConsumptionReportPrint extends GeneralPrint {

	private MealConsumptionReportData data;

	public MealConsumptionReportPrint(PosPrinter printer, MealConsumptionReportData data,
			Map<String, Object> parameters) {
		super(printer, parameters);
		this.data = data;
	}

	@Override
	protected void printTitle() {
		// The party is dereferenced without a check, so the data must carry a non-null party.
		Party party = data.getParty();
		printer.printCenterDoubleHeight(I18n.i18n("MealConsumptionReport.Print.Title", "CONSUMED MEALS"));
		printer.printCenterDoubleHeight(party.getDisplayName());
	}

	@Override
	protected void printHeader() {
		printer.newLine();
		printer.newLine();
		String receiptHeader = OrganizationUnitSettings.getInstance().getReceiptHeader();
		for (String line : StringUtils.splitMultiLineString(receiptHeader)) {
			printer.printCenter(line);
		}

		printer.newLine();
		printer.newLine();
	}

	@Override
	protected void printPreDetails() {
		// NOP
	}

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
		// NOP
	}

	@Override
	protected void printFooter() {
		// NOP
	}

}
