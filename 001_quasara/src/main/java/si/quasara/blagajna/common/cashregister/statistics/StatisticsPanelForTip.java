/*
 * Builds the tip statistics for the selected period. It loads tip rows per user and tip type from
 * TipCalculations, sorts them, and renders them as an HTML table in an editor pane. While
 * rendering, it keeps separate running totals for card-terminal tips and for all other (cash)
 * tips. Those totals, the headers and the row list are then handed to a print action, which writes
 * a plain-text version through the inner TipPrint class. For manually added tips, the percentage
 * and the payment base are hidden unless the current user holds the cash-payments statistics
 * privilege.
 */
package si.quasara.blagajna.common.cashregister.statistics;

import java.awt.BorderLayout;
import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JEditorPane;

import org.hibernate.Session;

import si.quasara.blagajna.AdvantikModule;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.cashregister.paymentplugin.PaymentPluginsHelper;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.order.report.MgPosFastReportBuilder;
import si.quasara.blagajna.printer.DraftPrint;
import si.quasara.blagajna.printer.Print;
import si.quasara.blagajna.sale.report.PosPrinter;
import si.quasara.blagajna.statistics.TipCalculations;
import si.quasara.blagajna.statistics.TipStatisticRow;
import si.quasara.blagajna.user.data.Privilege;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.gui.RightAlignedPanel;
import si.quasara.common.gui.panel.JStackPanel;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.util.PrintUtils;
import si.quasara.common.util.StringUtils;

/**
 * Statistics panel whose content is produced by generateInternal; the constructor only forwards
 * the period type, interval and stack panel to the base class.
 */
public class StatisticsPanelForTip extends StatisticsPanel {

    public StatisticsPanelForTip(SalesStatisticsIntervalType defaultPeriodType, DateTimeInterval dateTimeInterval,
                                 JStackPanel stackPanel) {
        super(stackPanel, defaultPeriodType, dateTimeInterval);
    }

    /**
     * Builds the whole view in one pass: query, sort, HTML rows with running totals, total rows,
     * then the close/print buttons that reuse the same totals.
     */
    @Override
    protected void generateInternal(Session session) {
        // Only payment methods of transitional payment plugins that support tips are passed to the
        // query; the sort uses TipStatisticRow's natural ordering.
        List<TipStatisticRow> tipStatistics =
                TipCalculations.getTipStatisticRows(session, dateTimeInterval, PaymentPluginsHelper.getTransitionalPaymentPluginWithTipSupportPaymentMethods());
        Collections.sort(tipStatistics);

        String header = I18n.i18n("StatisticsPanelForTip.Header", "Tip in period:");
        // An open-ended interval has a null to-date, so the current time is shown as the end
        // instead, and the header always names two dates.
        String header2 = I18n.i18n(
                "StatisticsPanelForMyTip.Header2", "from {0} to {1}",
                I18n.i18n(dateTimeInterval.getFromDate(), DateFormatKey.SHORT_DATETIME),
                I18n.i18n(dateTimeInterval.getToDate() == null ?
                        Calendar.getInstance().getTime() :
                        dateTimeInterval.getToDate(), DateFormatKey.SHORT_DATETIME));

        JEditorPane statisticContentJEditPane = getStatisticContentJEditPane();
        StringBuilder sb = new StringBuilder(
                "<html><font face='Arial' size='12'>").append(
                header).append(
                "</font><br><b><font face='Arial' size='6'>").append(
                header2).append("</font></b><br>");

        String color1 = "#CCD3DD";
        String color2 = "#EAEAEA";
        // Toggled after every row so that row colors alternate; it starts false, so the first row
        // gets color2, the second color1, and so on.
        boolean isOddLine = false;
        // Read once per generation; it decides whether the type column shows a label and whether a
        // separate cash total row is appended, while the card/cash split of the totals happens
        // regardless.
        boolean isTipsInCashEnabled = GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.TIPS_IN_CASH);

        sb.append("<table width='100%'>");
        // The four accumulators start at zero, and the card total row is always rendered, so an
        // empty result still shows a total line with zero amounts.
        Money tipTotal = Money.ZERO;
        Money paymentsTotal = Money.ZERO;
        Money tipInCashTotal = Money.ZERO;
        Money cashPaymentsTotal = Money.ZERO;
        for (TipStatisticRow tipRow : tipStatistics) {
            Money tip = tipRow.getTipTotal();
            Money payments = tipRow.getTipPaymentsTotal();
            // Only FROM_POS_TERMINAL rows feed the card totals; every other type goes to the cash
            // totals. For example, card tips 5 and 3 with one cash tip of 2 give tipTotal 8 and
            // tipInCashTotal 2.
            if (tipRow.getTipType().equals(TipCalculations.TipType.FROM_POS_TERMINAL)) {
                tipTotal = tipTotal.add(tip);
                paymentsTotal = paymentsTotal.add(payments);
            } else {
                tipInCashTotal = tipInCashTotal.add(tip);
                cashPaymentsTotal = cashPaymentsTotal.add(payments);
            }
            sb.append("<tr>")
                    .append("<td bgcolor='").append(isOddLine ? color1 : color2).append("'><font face='Arial' size='7'>")
                    .append(tipRow.getUser() == null ? "" : tipRow.getUser().getPublicName())
                    .append("</font></td>")
                    .append("<td bgcolor='").append(isOddLine ? color1 : color2).append("' width='150' align='right'><font face='Arial' size='6'>")
                    .append(isTipsInCashEnabled ? (tipRow.getTipType().equals(TipCalculations.TipType.FROM_POS_TERMINAL) ? "Kartice" : "Gotovina") : "")
                    .append("</font></td>")
                    .append("<td bgcolor='").append(isOddLine ? color1 : color2).append("' width='150' align='right'><font face='Arial' size='6'>")
                    .append(getTipPercentageLine(tipRow.getTipPercentage(), tipRow.getTipType()))
                    .append("</font></td>")
                    .append("<td bgcolor='").append(isOddLine ? color1 : color2).append("' align='right'><font face='Arial' size='6'>")
                    .append(getPaymentsTotalLine(payments, tipRow.getTipType()))
                    .append("</font></td>")
                    .append("<td bgcolor='").append(isOddLine ? color1 : color2).append("' width='150' align='right'><font face='Arial' size='6'>")
                    .append(tip.toLocalizedString())
                    .append("</font></td>")
                    .append("</tr>");
            // Flipped per data row only; the total rows use a fixed color and are not affected.
            isOddLine = !isOddLine;
        }
        // total
        sb.append("<tr>")
                .append("<td bgcolor='").append("#3c9df3").append("'><font face='Arial' size='8'>")
                .append(I18n.i18n("StatisticsPanelForTip.TotalTip", "Total tip:"))
                .append("</font></td>")
                .append("<td bgcolor='").append("#3c9df3").append("' width='150' align='right'><font face='Arial' size='7'>")
                .append(isTipsInCashEnabled ? "Kartice" : "")
                .append("</font></td>")
                .append("<td bgcolor='").append("#3c9df3").append("' width='150' align='right'><font face='Arial' size='7'>")
                .append(getTipPercentageLine(TipCalculations.calculatePercentage(tipTotal, paymentsTotal), TipCalculations.TipType.FROM_POS_TERMINAL))
                .append("</font></td>")
                .append("<td bgcolor='").append("#3c9df3").append("' align='right'><font face='Arial' size='7'>")
                .append(getPaymentsTotalLine(paymentsTotal, TipCalculations.TipType.FROM_POS_TERMINAL))
                .append("</font></td>")
                .append("<td bgcolor='").append("#3c9df3").append("' width='150' align='right'><font face='Arial' size='7'>")
                .append(tipTotal.toLocalizedString())
                .append("</font></td>")
                .append("</tr>");

        // total in cash
        if (isTipsInCashEnabled) {
            // The cash total row is added only when the module is enabled; it passes MANUALY_ADDED
            // to the helpers, so its percentage and payment cells are blank for users without the
            // privilege.
            sb.append("<tr>")
                    .append("<td bgcolor='").append("#3c9df3").append("'><font face='Arial' size='8'>")
                    .append("")
                    .append("</font></td>")
                    .append("<td bgcolor='").append("#3c9df3").append("' width='150' align='right'><font face='Arial' size='7'>")
                    .append("Gotovina")
                    .append("</font></td>")
                    .append("<td bgcolor='").append("#3c9df3").append("' width='150' align='right'><font face='Arial' size='7'>")
                    .append(getTipPercentageLine(TipCalculations.calculatePercentage(tipInCashTotal, cashPaymentsTotal), TipCalculations.TipType.MANUALY_ADDED))
                    .append("</font></td>")
                    .append("<td bgcolor='").append("#3c9df3").append("' align='right'><font face='Arial' size='7'>")
                    .append(getPaymentsTotalLine(cashPaymentsTotal, TipCalculations.TipType.MANUALY_ADDED))
                    .append("</font></td>")
                    .append("<td bgcolor='").append("#3c9df3").append("' width='150' align='right'><font face='Arial' size='7'>")
                    .append(tipInCashTotal.toLocalizedString())
                    .append("</font></td>")
                    .append("</tr>");
        }

        sb.append("</table>");
        statisticContentJEditPane.setText(sb.toString());

        // The accumulators are reassigned inside the loop, so they are not effectively final;
        // these copies let the lambda below capture them.
        final Money finalTipTotal = tipTotal;
        final Money finalPaymentsTotal = paymentsTotal;
        final Money finalTipInCashTotal = tipInCashTotal;
        final Money finalCashPaymentsTotal = cashPaymentsTotal;
        // The print action captures the headers, the sorted list and the totals built here, so the
        // printout reflects the data as of this generation rather than a fresh query.
        RightAlignedPanel closeButtonPanel = getCloseAndPrintButtonOnRightPanel(() ->
                printReport(header, header2, tipStatistics, finalTipTotal, finalPaymentsTotal, finalTipInCashTotal, finalCashPaymentsTotal));

        // The content goes in the center inside a scroll pane, and the button panel is placed at
        // the bottom edge.
        add(decorateWithJScrollPane(statisticContentJEditPane), BorderLayout.CENTER);
        add(closeButtonPanel, BorderLayout.PAGE_END);
    }

    /**
     * Returns an empty string only for MANUALY_ADDED tips when the current user lacks the
     * privilege; otherwise it appends " %" to the value, so 12.50 becomes "12.50 %". Card
     * percentages are never hidden.
     */
    private String getTipPercentageLine(BigDecimal percentage, TipCalculations.TipType tipType) {
        if (tipType.equals(TipCalculations.TipType.MANUALY_ADDED) &&
                !User.currentUser().hasPrivilege(Privilege.SEE_CASH_PAYMENTS_IN_STATISTICS_IN_CASH_REGISTER)) {
            return "";
        } else {
            return percentage + " %";
        }
    }

    /**
     * Applies the same privilege rule as getTipPercentageLine, but yields "od " followed by the
     * localized amount.
     */
    private String getPaymentsTotalLine(Money paymentsTotal, TipCalculations.TipType tipType) {
        if (tipType.equals(TipCalculations.TipType.MANUALY_ADDED) &&
                !User.currentUser().hasPrivilege(Privilege.SEE_CASH_PAYMENTS_IN_STATISTICS_IN_CASH_REGISTER)) {
            return "";
        } else {
            return "od " + paymentsTotal.toLocalizedString();
        }
    }

    /**
     * Chooses the output device from the workstation's POS printer setting: a draft printer gets a
     * DraftPrint bound to that printer name, and otherwise a MgPosFastReportBuilder is used. The
     * same parameters map is given to both the builder and TipPrint.
     */
    private void printReport(String header, String header2, List<TipStatisticRow> tipStatistics, final Money tipTotal, final Money paymentsTotal,
                             final Money tipInCashTotal, final Money cashPaymentsTotal) {
        Map parameters = new HashMap();
        PosPrinter printer;
        String posPrinter = Workstation.currentWorkstation().getPosPrinter();
        boolean isDraftPrinter = PrintUtils.isDraftPrinter(posPrinter);
        if (isDraftPrinter) {
            printer = new DraftPrint(posPrinter);
        } else {
            printer = new MgPosFastReportBuilder(parameters);
        }
        TipPrint print = new TipPrint(printer, parameters);
        print.printReport(header, header2, tipStatistics, tipTotal, paymentsTotal, tipInCashTotal, cashPaymentsTotal);
    }
    
    /**
     * Print subclass that writes the tip report line by line to the PosPrinter passed to its
     * constructor.
     */
    private class TipPrint extends Print {
        public TipPrint(PosPrinter printer, Map params) {
            super(printer, params);
        }

        /**
         * Output order: the two header lines, a blank line, a separator, one left/right line per
         * row, another separator, the card total, the optional cash total, the total payments, two
         * blank lines, and finally the print call.
         */
        public void printReport(String header, String header2, List<TipStatisticRow> tipStatistics, final Money tipTotal,
                                final Money paymentsTotal, final Money tipInCashTotal, final Money cashPaymentsTotal) {
            // The module flag and the privilege are read again when printing, so they can differ
            // from the values used when the panel was generated.
            boolean isTipsInCashEnabled = GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.TIPS_IN_CASH);
            boolean canSeeCashPayments = User.currentUser().hasPrivilege(Privilege.SEE_CASH_PAYMENTS_IN_STATISTICS_IN_CASH_REGISTER);
            
            printer.println(header);
            printer.println(header2);
            printer.newLine();
            printer.printSingleLine();
            for (TipStatisticRow currentTip : tipStatistics) {
                // The left side is the user's public name plus a type suffix when the module is
                // enabled. The right side is the tip, formatted with plain concatenation rather
                // than toLocalizedString, followed by the percentage in parentheses unless the tip
                // is manual and the user lacks the privilege.
                printer.printlnLeftRight(
                        (currentTip.getUser() == null ? "" : currentTip.getUser().getPublicName()) + (isTipsInCashEnabled ? (currentTip.getTipType().equals(TipCalculations.TipType.FROM_POS_TERMINAL) ? " - kartice" : " - gotovina") : ""),
                        currentTip.getTipTotal() + (currentTip.getTipType().equals(TipCalculations.TipType.MANUALY_ADDED) && !canSeeCashPayments ? "" : " (" + currentTip.getTipPercentage() + "%)")
                );
            }
            printer.printSingleLine();
            // The card total always carries its percentage, computed from the card tip and card
            // payment totals.
            printer.printlnLeftRight(
                    I18n.i18n("StatisticsPanelForTip.TotalTip") + (isTipsInCashEnabled ? " kartice" : ""), 
                            tipTotal.toLocalizedString()
                            + " (" + TipCalculations.calculatePercentage(tipTotal, paymentsTotal) + "%)"
            );
            if (isTipsInCashEnabled) {
                printer.printlnLeftRight(
                        StringUtils.repeatChar(' ', I18n.i18n("StatisticsPanelForTip.TotalTip").length()) + " gotovina", 
                                tipInCashTotal.toLocalizedString()
                                + (canSeeCashPayments ? " (" + TipCalculations.calculatePercentage(tipInCashTotal, cashPaymentsTotal) + "%)" : "")
                );
            }
            // Users with the privilege see card plus cash payment bases summed; everyone else sees
            // only the card payment total.
            printer.printlnLeftRight(I18n.i18n("StatisticsPanelForMyTip.TotalPayments"),
                    canSeeCashPayments ? paymentsTotal.add(cashPaymentsTotal).toLocalizedString() : paymentsTotal.toLocalizedString());
            printer.newLine();
            printer.newLine();
            print(false);
        }
    
    }

}
