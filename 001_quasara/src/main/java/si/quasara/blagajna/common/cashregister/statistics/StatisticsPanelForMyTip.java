/*
 * Shows and prints tips for the panel's interval under the current user's username. Card tips
 * recorded from the POS terminal are set against payments made with the tip-capable payment plugin
 * methods. When the tips-in-cash module is enabled, manually added tips are also set against
 * payments made with the default payment method. generateInternal queries the amounts through
 * TipCalculations, renders them as HTML and wires a print handler that passes the same amounts to
 * the inner MyTipPrint. The cash percentage and base total are shown only to users holding
 * SEE_CASH_PAYMENTS_IN_STATISTICS_IN_CASH_REGISTER; others see just the cash tip amount.
 */
package si.quasara.blagajna.common.cashregister.statistics;

import java.awt.BorderLayout;
import java.math.BigDecimal;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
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
import si.quasara.blagajna.user.data.Privilege;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.gui.RightAlignedPanel;
import si.quasara.common.gui.panel.JStackPanel;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.util.PrintUtils;

public class StatisticsPanelForMyTip extends StatisticsPanel {

    public StatisticsPanelForMyTip(SalesStatisticsIntervalType salesStatisticsIntervalType,
                                   DateTimeInterval dateTimeInterval, JStackPanel stackPanel) {
        super(stackPanel, salesStatisticsIntervalType, dateTimeInterval);
    }

    @Override
    protected void generateInternal(Session session) {
        // The card tip counts only tips of type FROM_POS_TERMINAL. Its base is the payment total
        // restricted to the methods of transitional payment plugins with tip support.
        Money tip = TipCalculations.getMyTip(session, dateTimeInterval, TipCalculations.TipType.FROM_POS_TERMINAL);
        Money cardPaymentsTotal = TipCalculations.getMyPaymentsTotal(session, dateTimeInterval, PaymentPluginsHelper.getTransitionalPaymentPluginWithTipSupportPaymentMethods());

        boolean tipsInCashEnabled = GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.TIPS_IN_CASH);
        // With the module disabled, both cash figures stay Money.ZERO and no queries run for them,
        // yet they are still passed to the print handler.
        Money tipInCash = tipsInCashEnabled ? TipCalculations.getMyTip(session, dateTimeInterval, TipCalculations.TipType.MANUALY_ADDED) : Money.ZERO;
        Money cashPaymentsTotal = tipsInCashEnabled ? TipCalculations.getMyPaymentsTotal(session, dateTimeInterval, Collections.singletonList(GlobalSettings.getInstance().getDefaultPaymentMethod())) : Money.ZERO;

        final String header = I18n.i18n("StatisticsPanelForMyTip.Header", "{0} - tip in period:", User.currentUser().getUsername());
        // An open-ended interval shows the current time as its end.
        final String header2 = I18n.i18n("StatisticsPanelForMyTip.Header2", "from {0} to {1}",
                I18n.i18n(dateTimeInterval.getFromDate(), DateFormatKey.SHORT_DATETIME),
                I18n.i18n(dateTimeInterval.getToDate() == null ? Calendar.getInstance().getTime() :
                        dateTimeInterval.getToDate(), DateFormatKey.SHORT_DATETIME));

        final JEditorPane content = getStatisticContentJEditPane();
        StringBuilder stringBuilder = new StringBuilder("<html><font face='Arial' size='12'>");
        stringBuilder.append(header).append("</font><br><b><font face='Arial' size='6'>").append(header2).append("</font></b><br>");
        // The card row is formatted as percentage, then " % ", the localized word "of", the card
        // payment total, " = " and the tip amount.
        stringBuilder.append("<table width='100%'>").append("<tr><td><font face='Arial' size='9'>")
                .append(I18n.i18n("StatisticsPanelForMyTip.TotalTip", "Total card payments tip:")).append("</font></td>")
                .append("<td align='right'><font face='Arial' size='7'>")
                .append(TipCalculations.calculatePercentage(tip, cardPaymentsTotal)).append(" % ")
                .append(I18n.i18n("StatisticsPanelForMyTip.PercentageOfTotal", "of")).append(" ")
                .append(cardPaymentsTotal.toLocalizedString()).append(" = ").append(tip.toLocalizedString())
                .append("</font></td></tr>");

        if (tipsInCashEnabled) {
            stringBuilder.append("<tr><td><font face='Arial' size='9'>")
                    .append(I18n.i18n("StatisticsPanelForMyTip.TipInCash", "Tip in cash:")).append("</font></td>")
                    .append("<td align='right'><font face='Arial' size='7'>")
                    .append(getTipInCashString(tipInCash, cashPaymentsTotal)).append(tipInCash.toLocalizedString())
                    .append("</font></td></tr>");
        }
        stringBuilder.append("</table>");
        content.setText(stringBuilder.toString());

        // The handler recomputes both percentages from the amounts captured here, so the printout
        // uses the same figures as the screen.
        final RightAlignedPanel closeButtonPanel = getCloseAndPrintButtonOnRightPanel(() ->
                printReport(header, header2, TipCalculations.calculatePercentage(tip, cardPaymentsTotal), tip,
                cardPaymentsTotal, TipCalculations.calculatePercentage(tipInCash, cashPaymentsTotal),
                        tipInCash, cashPaymentsTotal));

        add(decorateWithJScrollPane(content), BorderLayout.CENTER);
        add(closeButtonPanel, BorderLayout.PAGE_END);
    }

    /**
     * Returns the percentage-and-base prefix for the cash row only to users with the cash-payments
     * privilege. Otherwise it returns an empty string, leaving only the cash tip amount visible.
     */
    private String getTipInCashString(Money tipInCash, Money cashPaymentsTotal) {
        if (User.currentUser().hasPrivilege(Privilege.SEE_CASH_PAYMENTS_IN_STATISTICS_IN_CASH_REGISTER)) {
            return TipCalculations.calculatePercentage(tipInCash, cashPaymentsTotal) + " % " + I18n.i18n("StatisticsPanelForMyTip.PercentageOfTotal", "of") + " " + cashPaymentsTotal.toLocalizedString() + " = ";
        }
        return "";
    }

    private void printReport(String header, String header2, BigDecimal percentageCardPayments, Money cardPaymentsTip,
                             Money cardPaymentsTotal, BigDecimal percentageCashPayments, Money cashPaymentsTip,
                             Money cashPaymentsTotal) {
        Map parameters = new HashMap();
        String posPrinter = Workstation.currentWorkstation().getPosPrinter();
        boolean isDraftPrinter = PrintUtils.isDraftPrinter(posPrinter);
        // A draft POS printer gets a DraftPrint bound to the printer name. Any other setting goes
        // through MgPosFastReportBuilder, which shares the parameters map given to MyTipPrint.
        PosPrinter printer = isDraftPrinter ? new DraftPrint(posPrinter) : new MgPosFastReportBuilder(parameters);
        new MyTipPrint(printer, parameters).printReport(header, header2, percentageCardPayments, cardPaymentsTip,
                cardPaymentsTotal, percentageCashPayments, cashPaymentsTip, cashPaymentsTotal);
    }

    /**
     * Lays out the tip report line by line on the chosen printer, mirroring the on-screen rows.
     */
    private class MyTipPrint extends Print {

        public MyTipPrint(PosPrinter printer, Map parameters) {
            super(printer, parameters);
        }

        public void printReport(String header, String header2, BigDecimal percentageCardPayments, Money cardPaymentsTip,
                                Money cardPaymentsTotal, BigDecimal percentageCashPayments, Money cashPaymentsTip,
                                Money cashPaymentsTotal) {
            printer.println(header);
            printer.println(header2);
            printer.newLine();
            printer.println(I18n.i18n("StatisticsPanelForMyTip.TotalTip", "Total card payments tip:"));
            printer.println(getTipLine(percentageCardPayments, cardPaymentsTip, cardPaymentsTotal));

            // The module and the privilege are checked again at print time rather than taken from
            // generation, so a change in settings or current user between the two shows in the
            // printout.
            if (GlobalSettings.getInstance().isModuleEnabled(AdvantikModule.TIPS_IN_CASH)) {
                printer.newLine();
                printer.println(I18n.i18n("StatisticsPanelForMyTip.TipInCash"));

                if (User.currentUser().hasPrivilege(Privilege.SEE_CASH_PAYMENTS_IN_STATISTICS_IN_CASH_REGISTER)) {
                    printer.println(getTipLine(percentageCashPayments, cashPaymentsTip, cashPaymentsTotal));
                } else {
                    // Without the privilege, only the cash tip amount is printed, matching the
                    // screen.
                    printer.println(cashPaymentsTip.toLocalizedString());
                }
            }

            printer.newLine();
            printer.newLine();
            print(false);
        }

        /**
         * Builds the same "percentage % of total = tip" text as the screen, using
         * BigDecimal.toString, so the percentage prints with whatever scale calculatePercentage
         * produced.
         */
        private String getTipLine(BigDecimal percentage, Money tip, Money total) {
            return percentage.toString() + " % " + I18n.i18n("StatisticsPanelForMyTip.PercentageOfTotal", "of") +
                    " " + total.toLocalizedString() + " = " + tip.toLocalizedString();
        }
    }
}
