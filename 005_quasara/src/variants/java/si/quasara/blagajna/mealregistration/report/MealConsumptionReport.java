/*
 * Builds a meal consumption report for one party and prints it on the POS printer. The
 * one-argument constructor uses the current organization unit and the current month shifted by
 * SHIFT_HOURS. The data is computed in the constructor, so print uses totals as they were at
 * construction time.
 */
package si.quasara.blagajna.mealregistration.report;

import java.util.HashMap;

import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.sale.report.PosPrinter;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.util.PrintUtils;

public class MealConsumptionReport {

	public static final int SHIFT_HOURS = 5;

	private MealConsumptionReportData data;

	public MealConsumptionReport(Party party) {
		this(Party.currentOrganizationUnit(), party, getCurrentMonthInterval());
	}

	/**
	 *
	 * @return interval of the current month, shifted by SHIFT_HOURS.
	 */
	private static DateTimeInterval getCurrentMonthInterval() {
		DateTimeInterval interval = DateTimeInterval.createThisMonthDateInterval();
		// The month boundaries are shifted by SHIFT_HOURS hours rather than taken at calendar
		// midnight.
		return interval.shift(SHIFT_HOURS);
	}

	public MealConsumptionReport(Party orgUnit, Party party, DateTimeInterval interval) {
		this.data = new MealConsumptionReportData(orgUnit, party, interval);
	}

	public void print() {
		PosPrinter printer = PrintUtils.getPosPrinter();
		// The print gets an empty, modifiable parameter map.
		MealConsumptionReportPrint print = new MealConsumptionReportPrint(printer, data,
				new HashMap<String, Object>());
		print.performPrint(false);
	}

	public void show() {
		throw new UnsupportedOperationException("Not implemented");
	}
}
