/*
 * Builds a shared-tip statistics screen for the panel's date interval and lets the user print a
 * summary of it. generateInternal reads the tip settings of the organization unit and picks the
 * simple or full calculation, which decides both how TipCalculations produces the per-person rows
 * and which table layout is rendered. The rows are summed once, then formatted into an HTML string
 * that fills the editor pane. A close-and-print button panel gets a callback that sends the
 * headers, rows and totals to printReport. printReport chooses a draft or report-builder printer
 * and hands everything to the inner TipCalculationPrint to lay out the receipt.
 */
package si.quasara.blagajna.common.cashregister.statistics;

import java.awt.BorderLayout;
import java.math.BigDecimal;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JEditorPane;

import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.cashregister.paymentplugin.PaymentPluginsHelper;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.common.workstation.data.SharedTipParameters;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.order.report.MgPosFastReportBuilder;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.printer.DraftPrint;
import si.quasara.blagajna.printer.Print;
import si.quasara.blagajna.sale.report.PosPrinter;
import si.quasara.blagajna.statistics.SharedTipStatisticRow;
import si.quasara.blagajna.statistics.TipCalculations;
import si.quasara.blagajna.user.WorkLogUtils;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.gui.RightAlignedPanel;
import si.quasara.common.gui.panel.JStackPanel;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.util.PrintUtils;
import si.quasara.common.util.Sum;

public class StatisticsPanelForSharedTip extends StatisticsPanel {

	/**
	 * Only the stack panel and interval reach the superclass, with the interval type fixed to
	 * DATE_INTERVAL, so this panel always reports a date range.
	 */
	public StatisticsPanelForSharedTip(DateTimeInterval dateTimeInterval, JStackPanel stackPanel, BigDecimal tipPercentage, BigDecimal paymentsTotalPercentage,
			Integer weightToAverage, Integer minMinutesAtWork) {
		super(stackPanel, SalesStatisticsIntervalType.DATE_INTERVAL, dateTimeInterval);
	}

	/**
	 * Runs with the caller's open Hibernate session, which both the work-log query and the tip
	 * calculations use, so it must stay open until this method returns.
	 */
	@Override
	protected void generateInternal(Session session) {
		boolean simpleCalculatorInUse = OrganizationUnitSettings.getInstance().isSimpleTipsCalculatorInUse();
		SharedTipParameters sharedTipParameters = OrganizationUnitSettings.getInstance().getSharedTipParameters();

		// In simple mode the share kept by each person is whatever the two simple percentages
		// leave over, e.g. 20 and 10 give 100 - 20 - 10 = 70. Otherwise it comes straight from the
		// shared tip parameters.
		BigDecimal ownTipPercentage = simpleCalculatorInUse ?
				new BigDecimal("100").subtract(sharedTipParameters.getSimplePercentage1()).subtract(sharedTipParameters.getSimplePercentage2()) :
				sharedTipParameters.getOwnTipPercentage();

		// Minutes at work are keyed by organization unit and then by user. Only the full
		// calculation needs them, so in simple mode the map is passed on empty. Here it is filled
		// for the current organization unit only.
		Map<Party, Map<User, Long>> minutesAtWorkByOegUnitsMap = new HashMap<Party, Map<User, Long>>();
		if (!simpleCalculatorInUse) {
			minutesAtWorkByOegUnitsMap.put(Party.currentOrganizationUnit(),
					WorkLogUtils.getMinutesAtWorkForAllUsers(session, this.dateTimeInterval, Party.currentOrganizationUnit()));
		}

		// Both calculations use the same tip-capable payment methods and interval. The full one
		// also takes the work minutes, the minimum payments percentage, the weight toward the
		// average tip and the minimum minutes needed for a person to be included.
		List<SharedTipStatisticRow> rows = simpleCalculatorInUse ?
				TipCalculations.getSimpleSharedTipStatisticRows(session, this.dateTimeInterval,
						PaymentPluginsHelper.getTransitionalPaymentPluginWithTipSupportPaymentMethods(),
						ownTipPercentage, sharedTipParameters.getSimplePercentage1(), sharedTipParameters.getSimplePercentage2()) :
				TipCalculations.getSharedTipStatisticRows(session, this.dateTimeInterval,
						PaymentPluginsHelper.getTransitionalPaymentPluginWithTipSupportPaymentMethods(), minutesAtWorkByOegUnitsMap,
						ownTipPercentage, sharedTipParameters.getMinPaymentsTotalPercentage(), sharedTipParameters.getWeightToAverageTip(), sharedTipParameters.getMinMinutesAtWork());

		String header = I18n.i18n("StatisticsPanelForTip.Header", "Tip in period:");
		// An open interval with a null end date is shown as ending at the current time, so the
		// second header line always has two dates.
		String header2 = I18n.i18n("StatisticsPanelForMyTip.Header2", "from {0} to {1}", new Object[] {
				I18n.i18n(this.dateTimeInterval.getFromDate(), DateFormatKey.SHORT_DATETIME),
				I18n.i18n(this.dateTimeInterval.getToDate() == null ? Calendar.getInstance().getTime() : this.dateTimeInterval.getToDate(), DateFormatKey.SHORT_DATETIME) });
		JEditorPane content = getStatisticContentJEditPane();

		// The three Money totals are reassigned from the result of add on each row, while the two
		// simple-split totals are collected in Sum objects.
		Money ownTipTotal = Money.ZERO;
		Money sharedTipTotal = Money.ZERO;
		Money tipTotal = Money.ZERO;

		Money paymentsTotal = Money.ZERO;

		Sum<Money> simpleShareTipTotal1 = new Sum<>();
		Sum<Money> simpleShareTipTotal2 = new Sum<>();

		// One pass over the rows gives the footer totals and the average, whichever mode is
		// active. In simple mode the shared column totals are accumulated but never shown on
		// screen.
		for (SharedTipStatisticRow row : rows) {
			ownTipTotal = ownTipTotal.add(row.getOwnTipTotal());
			sharedTipTotal = sharedTipTotal.add(row.getSharedTipTotal());
			tipTotal = tipTotal.add(row.getEarnedTipTotal());

			paymentsTotal = paymentsTotal.add(row.getPaymentsTotal());

			simpleShareTipTotal1.add(row.getSimpleTipTotal1());
			simpleShareTipTotal2.add(row.getSimpleTipTotal2());
		}

		// These parameter lines are built in both modes, but only the full calculation renders
		// header3 to header6.
		String header3 = "Koliko napitnine obdrži: " + ownTipPercentage + "%";
		String header4 = "% prometa/min glede na povprečje, ko se upošteva lastna napitnina: " + sharedTipParameters.getMinPaymentsTotalPercentage() + "%";
		String header5 = "Utež razlike do povprečne napitnine: " + sharedTipParameters.getWeightToAverageTip();
		String header6 = "Minimalno minut dela, da se oseba vključi v kalkulacijo: " + sharedTipParameters.getMinMinutesAtWork() + "min";
		// The average tip percentage is computed from the summed earned tips against the summed
		// payments over all rows, so a person with high turnover counts for more than one with low
		// turnover.
		String header7 = "Povprečna napitnina: " + TipCalculations.calculatePercentage(tipTotal, paymentsTotal) + "%";

		// The HTML is assembled by hand as one string, and the editor pane renders it in a single
		// setText call.
		StringBuilder stringBuilder = new StringBuilder("<html><font face='Arial' size='12'>");
		stringBuilder.append(header).append("</font><br>");
		stringBuilder.append("<b><font face='Arial' size='6'>").append(header2).append("</font></b><br><br>");
		if (!simpleCalculatorInUse) {
			stringBuilder.append("<b><font face='Arial' size='6'>").append(header3).append("</font></b><br>");
			stringBuilder.append("<b><font face='Arial' size='6'>").append(header4).append("</font></b><br>");
			stringBuilder.append("<b><font face='Arial' size='6'>").append(header5).append("</font></b><br>");
			stringBuilder.append("<b><font face='Arial' size='6'>").append(header6).append("</font></b><br>");
		}
		stringBuilder.append("<b><font face='Arial' size='6'>").append(header7).append("</font></b><br>");

		stringBuilder.append("<br>");

		// Data rows alternate between two background colours. isOddLine starts false, so the first
		// person row gets bgColor2.
		String bgColor1 = "#CCD3DD", bgColor2 = "#EAEAEA";
		boolean isOddLine = false;
		stringBuilder.append("<table width='100%'>");

		// The simple table has five columns: person, tip percentage, own tip and the two simple
		// split amounts. Each amount cell shows its percentage, the earned tip and the result.
		if (simpleCalculatorInUse) {
			stringBuilder.append("<tr>");
			stringBuilder.append("<td bgcolor='").append("#3c9df3").append("'><font face='Arial' size='8'>").append("Oseba").append("</font></td>");
			stringBuilder.append("<td bgcolor='").append("#3c9df3").append("' width='200' align='right'><font face='Arial' size='7'>").append("% napitnine").append("</font></td>");
			stringBuilder.append("<td bgcolor='").append("#3c9df3").append("' width='300' align='right'><font face='Arial' size='7'>").append("Lastna napitnina").append("</font></td>");
			stringBuilder.append("<td bgcolor='").append("#3c9df3").append("' width='300' align='right'><font face='Arial' size='7'>").append("Delitev 1").append("</font></td>");
			stringBuilder.append("<td bgcolor='").append("#3c9df3").append("' width='300' align='right'><font face='Arial' size='7'>").append("Delitev 2").append("</font></td>");
			stringBuilder.append("</tr>");

			for (SharedTipStatisticRow row : rows) {
				stringBuilder.append("<tr>");
				stringBuilder.append("<td bgcolor='").append(isOddLine ? bgColor1 : bgColor2).append("'>").append("<font face='Arial' size='7'>").append(row.getUser().getPublicName()).append("</font>").append("</td>");
				// The tip percentage is that person's earned tip relative to that person's
				// payments.
				stringBuilder.append("<td bgcolor='").append(isOddLine ? bgColor1 : bgColor2).append("' width='200' align='right'>").append("<font face='Arial' size='6'>").append(TipCalculations.calculatePercentage(row.getEarnedTipTotal(), row.getPaymentsTotal())).append("%").append("</font></td>");
				stringBuilder.append("<td bgcolor='").append(isOddLine ? bgColor1 : bgColor2).append("' width='300' align='right'>").append("<font face='Arial' size='6'>").append(row.getOwnTipPercentage()).append("% od ").append(row.getEarnedTipTotal().toLocalizedString()).append(" = ").append(row.getOwnTipTotal().toLocalizedString()).append("</font></td>");
				stringBuilder.append("<td bgcolor='").append(isOddLine ? bgColor1 : bgColor2).append("' width='300' align='right'>").append("<font face='Arial' size='6'>").append(row.getSimpleTipPercentage1()).append("% od ").append(row.getEarnedTipTotal().toLocalizedString()).append(" = ").append(row.getSimpleTipTotal1().toLocalizedString()).append("</font></td>");
				stringBuilder.append("<td bgcolor='").append(isOddLine ? bgColor1 : bgColor2).append("' width='300' align='right'>").append("<font face='Arial' size='6'>").append(row.getSimpleTipPercentage2()).append("% od ").append(row.getEarnedTipTotal().toLocalizedString()).append(" = ").append(row.getSimpleTipTotal2().toLocalizedString()).append("</font></td>");
				stringBuilder.append("</tr>");

				isOddLine = !isOddLine;
			}

			// The footer leaves the percentage column empty and shows the own tip total plus the
			// two split totals.
			stringBuilder.append("<tr>");
			stringBuilder.append("<td bgcolor='").append("#3c9df3").append("'><font face='Arial' size='8'>").append(I18n.i18n("StatisticsPanelForTip.TotalTip", "Total tip:")).append("</font></td>");
			stringBuilder.append("<td bgcolor='").append("#3c9df3").append("' width='200' align='right'><font face='Arial' size='7'>").append("").append("</font></td>");
			stringBuilder.append("<td bgcolor='").append("#3c9df3").append("' width='300' align='right'><font face='Arial' size='7'>").append(ownTipTotal.toLocalizedString()).append("</font></td>");
			stringBuilder.append("<td bgcolor='").append("#3c9df3").append("' width='300' align='right'><font face='Arial' size='7'>").append(simpleShareTipTotal1.getValue().toLocalizedString()).append("</font></td>");
			stringBuilder.append("<td bgcolor='").append("#3c9df3").append("' width='300' align='right'><font face='Arial' size='7'>").append(simpleShareTipTotal2.getValue().toLocalizedString()).append("</font></td>");
			stringBuilder.append("</tr>");
		} else {
			// The full table has seven columns: person, minutes, tip percentage, own tip, share of
			// the pool as a percentage, amount from the pool, and what the person receives.
			stringBuilder.append("<tr>");
			stringBuilder.append("<td bgcolor='").append("#3c9df3").append("'><font face='Arial' size='8'>").append("Oseba").append("</font></td>");
			stringBuilder.append("<td bgcolor='").append("#3c9df3").append("' width='100' align='right'><font face='Arial' size='7'>").append("Minut").append("</font></td>");
			stringBuilder.append("<td bgcolor='").append("#3c9df3").append("' width='200' align='right'><font face='Arial' size='7'>").append("% napitnine").append("</font></td>");
			stringBuilder.append("<td bgcolor='").append("#3c9df3").append("' width='300' align='right'><font face='Arial' size='7'>").append("Lastna napitnina").append("</font></td>");
			stringBuilder.append("<td bgcolor='").append("#3c9df3").append("' width='200' align='right'><font face='Arial' size='7'>").append("% skupne").append("</font></td>");
			stringBuilder.append("<td bgcolor='").append("#3c9df3").append("' width='200' align='right'><font face='Arial' size='7'>").append("Iz skupne").append("</font></td>");
			stringBuilder.append("<td bgcolor='").append("#3c9df3").append("' width='200' align='right'><font face='Arial' size='7'>").append("Dobi").append("</font></td>");
			stringBuilder.append("</tr>");

			for (SharedTipStatisticRow row : rows) {
				stringBuilder.append("<tr>");
				stringBuilder.append("<td bgcolor='").append(isOddLine ? bgColor1 : bgColor2).append("'>").append("<font face='Arial' size='7'>").append(row.getUser().getPublicName()).append("</font>").append("</td>");

				stringBuilder.append("<td bgcolor='").append(isOddLine ? bgColor1 : bgColor2).append("' width='100' align='right'>").append("<font face='Arial' size='6'>").append(row.getMinutesAtWork()).append("</font></td>");
				stringBuilder.append("<td bgcolor='").append(isOddLine ? bgColor1 : bgColor2).append("' width='200' align='right'>")
						.append("<font face='Arial' size='6'>")
						.append(TipCalculations.calculatePercentage(row.getEarnedTipTotal(), row.getPaymentsTotal()))
						.append("%")
						.append("</font></td>");
				stringBuilder.append("<td bgcolor='").append(isOddLine ? bgColor1 : bgColor2).append("' width='300' align='right'>").append("<font face='Arial' size='6'>").append(row.getOwnTipPercentage()).append("% od ").append(row.getEarnedTipTotal().toLocalizedString()).append(" = ").append(row.getOwnTipTotal().toLocalizedString()).append("</font></td>");
				stringBuilder.append("<td bgcolor='").append(isOddLine ? bgColor1 : bgColor2).append("' width='200' align='right'>").append("<font face='Arial' size='6'>").append(row.getSharedTipPercentage()).append("%").append("</font></td>");
				stringBuilder.append("<td bgcolor='").append(isOddLine ? bgColor1 : bgColor2).append("' width='200' align='right'>").append("<font face='Arial' size='6'>").append(row.getSharedTipTotal().toLocalizedString()).append("</font></td>");
				// What a person receives is the own tip plus the amount from the shared pool,
				// worked out per row rather than read from the row.
				stringBuilder.append("<td bgcolor='").append(isOddLine ? bgColor1 : bgColor2).append("' width='200' align='right'>").append("<font face='Arial' size='6'>").append(row.getOwnTipTotal().add(row.getSharedTipTotal()).toLocalizedString()).append("</font></td>");
				stringBuilder.append("</tr>");

				isOddLine = !isOddLine;
			}

			stringBuilder.append("<tr>");
			stringBuilder.append("<td bgcolor='").append("#3c9df3").append("'><font face='Arial' size='8'>").append(I18n.i18n("StatisticsPanelForTip.TotalTip", "Total tip:")).append("</font></td>");
			stringBuilder.append("<td bgcolor='").append("#3c9df3").append("' width='100' align='right'><font face='Arial' size='7'>").append("").append("</font></td>");
			stringBuilder.append("<td bgcolor='").append("#3c9df3").append("' width='200' align='right'><font face='Arial' size='7'>").append("").append("</font></td>");
			stringBuilder.append("<td bgcolor='").append("#3c9df3").append("' width='300' align='right'><font face='Arial' size='7'>").append(ownTipTotal.toLocalizedString()).append("</font></td>");
			// The footer always prints 100% in the pool percentage column instead of summing the
			// row percentages.
			stringBuilder.append("<td bgcolor='").append("#3c9df3").append("' width='200' align='right'><font face='Arial' size='7'>").append("100%").append("</font></td>");
			stringBuilder.append("<td bgcolor='").append("#3c9df3").append("' width='200' align='right'><font face='Arial' size='7'>").append(sharedTipTotal.toLocalizedString()).append("</font></td>");
			// The last footer cell shows the summed earned tip total, not a sum of the own plus
			// shared values in the rows above.
			stringBuilder.append("<td bgcolor='").append("#3c9df3").append("' width='200' align='right'><font face='Arial' size='7'>").append(tipTotal.toLocalizedString()).append("</font></td>");
			stringBuilder.append("</tr>");
		}

		stringBuilder.append("</table>");
		content.setText(stringBuilder.toString());

		// The totals are reassigned inside the loop, so they are copied into effectively final
		// locals before the print lambda can capture them.
		Money finalOwnTipTotal = ownTipTotal;
		Money finalSharedTipTotal = sharedTipTotal;
		Money finalTipTotal = tipTotal;
		// Printing is deferred until the button is pressed. It then reuses the rows and totals
		// computed here instead of querying again.
		RightAlignedPanel closeButtonPanel = getCloseAndPrintButtonOnRightPanel(
				() -> printReport(header, header2, rows, finalOwnTipTotal, finalSharedTipTotal, finalTipTotal));

		// The content is wrapped in a scroll pane at the centre, with the button panel pinned to
		// the bottom edge.
		this.add(decorateWithJScrollPane(content), BorderLayout.CENTER);
		this.add(closeButtonPanel, BorderLayout.PAGE_END);
	}

	/**
	 * The workstation's POS printer setting decides the output path: a draft printer prints the
	 * lines directly, and anything else goes through the report builder. The same reportParams map
	 * is given to both the builder and the Print object.
	 */
	private void printReport(String header, String header2, List<SharedTipStatisticRow> rows, Money ownTipTotal, Money sharedTipTotal, Money tipTotal) {
		Map reportParams = new HashMap();
		String posPrinter = Workstation.currentWorkstation().getPosPrinter();
		boolean isDraftPrinter = PrintUtils.isDraftPrinter(posPrinter);
		PosPrinter printer = isDraftPrinter ?
				new DraftPrint(posPrinter) :
				new MgPosFastReportBuilder(reportParams);
		new TipCalculationPrint(printer, reportParams).printReport(header, header2, rows, ownTipTotal, sharedTipTotal, tipTotal);
	}

	/**
	 * Lays out the printed summary on the chosen PosPrinter: the two headers, one line per person
	 * with the name on the left and own plus shared tip on the right, framed by single lines, then
	 * the total tip. The parameter lines and the table columns shown on screen are not printed.
	 * The output is sent once by calling print(false) at the end, so every println must happen
	 * before that call.
	 */
	private class TipCalculationPrint extends Print {

		public TipCalculationPrint(PosPrinter printer, Map reportParams) {
			super(printer, reportParams);
		}

		public void printReport(String header, String header2, List<SharedTipStatisticRow> rows, Money ownTipTotal, Money sharedTipTotal, Money tipTotal) {
			printer.println(header);
			printer.println(header2);
			printer.newLine();

			printer.printSingleLine();
			for (SharedTipStatisticRow row : rows) {
				printer.printlnLeftRight(row.getUser().getPublicName(), row.getOwnTipTotal().add(row.getSharedTipTotal()).toLocalizedString());
			}
			printer.printSingleLine();

			// The total label is looked up by key only, with no fallback text, unlike the
			// on-screen footer.
			printer.printlnLeftRight(I18n.i18n("StatisticsPanelForTip.TotalTip"), tipTotal.toLocalizedString());

			printer.newLine();
			printer.newLine();

			print(false);
		}
	}
}
