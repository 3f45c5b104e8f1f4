/*
 * Builds an on-screen and printable report of delivery revenues per delivery dispatcher for the
 * panel's date interval. generateInternal loads per-dispatcher invoice summaries into the results
 * field. It folds them into a name-sorted map of dispatcher to payment method to one summed
 * amount. It then renders HTML with a grand total and the fragments returned by the inherited
 * generateRevenueByUsers. The overridden createAdditionalDataTable and the print path both read
 * the results field, so they depend on generateInternal having assigned it first. Printing goes
 * through the inner DeliveriesCheckoutsPrint, fed by a draft printer or a report builder depending
 * on the workstation's POS printer.
 */
package si.quasara.blagajna.common.cashregister.statistics;

import java.awt.BorderLayout;
import java.text.Collator;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;

import javax.swing.JEditorPane;

import org.hibernate.Session;
import org.jetbrains.annotations.NotNull;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.workstation.data.Workstation;
import si.quasara.blagajna.order.gui.DocumentNumber;
import si.quasara.blagajna.order.report.MgPosFastReportBuilder;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.printer.DraftPrint;
import si.quasara.blagajna.printer.Print;
import si.quasara.blagajna.sale.data.PaymentMethod;
import si.quasara.blagajna.sale.report.PosPrinter;
import si.quasara.blagajna.statistics.DeliveredInvoiceSummary;
import si.quasara.blagajna.statistics.PaymentMethodCache;
import si.quasara.blagajna.statistics.StatisticsUtils;
import si.quasara.blagajna.user.data.User;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.gui.RightAlignedPanel;
import si.quasara.common.gui.panel.JStackPanel;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.util.PrintUtils;
import si.quasara.common.util.StringUtils;

public class StatisticsPanelForDeliveriesCheckouts extends StatisticsPanel {

    /**
     * Raw invoice summaries per dispatcher from the latest generateInternal run.
     * createAdditionalDataTable and the printed report list individual invoices from it, while the
     * aggregated map is rebuilt from it on each run.
     */
    private Map<User, List<DeliveredInvoiceSummary>> results;

    public StatisticsPanelForDeliveriesCheckouts(SalesStatisticsIntervalType salesStatisticsIntervalType,
                                                 DateTimeInterval dateTimeInterval, JStackPanel stackPanel) {
        super(stackPanel, salesStatisticsIntervalType, dateTimeInterval);
    }

    @Override
    protected void generateInternal(Session session) {
        // Assigned first, because everything below, including the print handler, works from this
        // field or from the map derived from it.
        results = StatisticsUtils.getRevenuesByDeliveryDispatchers(session, dateTimeInterval);
        Map<User, Map<PaymentMethod, List<Money>>> resultMap = toResultMap(session, results);

        final String header = I18n.i18n("StatisticsForToday.ShowStatisticsForDeliveriesCheckouts.Header", "{0} - sale interval:", Party.currentOrganizationUnit().getName());
        // When the interval has no end date, the current time is shown as its end, so an open
        // interval reads as running up to now.
        final String header2 = I18n.i18n("StatisticsForToday.ShowStatisticsForDeliveriesCheckouts.Header2", "from {0} to {1}",
                I18n.i18n(dateTimeInterval.getFromDate(), DateFormatKey.SHORT_DATETIME),
                I18n.i18n(dateTimeInterval.getToDate() == null ? Calendar.getInstance().getTime() : dateTimeInterval.getToDate(), DateFormatKey.SHORT_DATETIME));

        final JEditorPane content = getStatisticContentJEditPane();
        StringBuilder stringBuilder = new StringBuilder("<html><font face='Arial' size='12'>");
        stringBuilder.append(header).append("</font><br><b><font face='Arial' size='6'>").append(header2).append("</font></b><br>");

        // The grand total is the sum of every per-method amount of every dispatcher, taken from
        // the aggregated map rather than from the raw summaries.
        Money total = getTotal(resultMap);
        stringBuilder.append("<table width='100%'><tr><td><b><font face='Arial' size='6'>").append(I18n.i18n("StatisticsForToday.ShowStatisticsForDeliveriesCheckouts.TotalDeliveries", "Total deliveries:")).append("</font></b></td>");
        stringBuilder.append("<td align='right'><font face='Arial' size='6'>").append(total.toLocalizedAmountString()).append("</font></td>")
                .append("<td width='1'><font face='Arial' size='4'>").append(total.getCurrency().toLocalizedString()).append("</td></tr>");
        stringBuilder.append("</table>");
        // The inherited method yields at least two HTML fragments. Element 1 goes above the
        // dispatcher heading and element 0 below it, so the order here sets the page layout.
        List<String> resultsToShowStrings = generateRevenueByUsers(resultMap, dateTimeInterval, SalesStatisticsType.FOR_ORGANIZATION_UNIT, session);
        stringBuilder.append(resultsToShowStrings.get(1))
                .append("<br><font face='Arial' size='5'>" + I18n.i18n("StatisticsForToday.ShowStatisticsForDeliveriesCheckouts.StatisticsByUser", "Statistics by deliveries dispatchers:"))
                .append("</font><hr><br>").append(resultsToShowStrings.get(0)).append("</html>");
        content.setText(stringBuilder.toString());

        // The handler captures this run's headers, total and aggregated map, so printing repeats
        // what is shown without querying again. The per-invoice lines still come from the results
        // field.
        final RightAlignedPanel closeButtonPanel = getCloseAndPrintButtonOnRightPanel(new PrintHandler() {
            @Override
            public void handlePrint() {
                printReport(header, header2, total, resultMap);
            }
        });
        add(decorateWithJScrollPane(content), BorderLayout.CENTER);
        add(closeButtonPanel, BorderLayout.PAGE_END);
    }

    private void printReport(String header, String header2, Money total, Map<User, Map<PaymentMethod, List<Money>>> byUserResults) {
        Map parameters = new HashMap();
        String posPrinter = Workstation.currentWorkstation().getPosPrinter();
        boolean isDraftPrinter = PrintUtils.isDraftPrinter(posPrinter);
        // A draft POS printer gets a DraftPrint bound to the printer name. Any other setting goes
        // through MgPosFastReportBuilder, which shares the parameters map also handed to the Print
        // subclass.
        PosPrinter printer = isDraftPrinter ? new DraftPrint(posPrinter) : new MgPosFastReportBuilder(parameters);
        new DeliveriesCheckoutsPrint(printer, parameters).printReport(header, header2, total, byUserResults, results);
    }

    /**
     * Builds one dispatcher's invoice table from the results field: a five-column header row, then
     * one row per distinct invoice number. A summary whose invoice number was already emitted is
     * skipped, so an invoice in several summaries is listed once, with its first summary's data.
     */
    @Override
    protected String createAdditionalDataTable(User user) {
        StringBuilder sb = new StringBuilder("<table width='100%' cellpadding='5'>");
        sb.append("<tr bgcolor='#CCD3DD'><td>").append("<font face='Arial' size='5'>").append(I18n.i18n("StatisticsPanelForDeliveriesCheckouts.InvoiceNumber", "Invoice number"))
                .append("</font></td><td><font face='Arial' size='5'>").append(I18n.i18n("StatisticsPanelForDeliveriesCheckouts.Purchaser", "Purchaser"))
                .append("</font></td><td><font face='Arial' size='5'>").append(I18n.i18n("StatisticsPanelForDeliveriesCheckouts.InvoiceTime", "Invoice time"))
                .append("</font></td><td><font face='Arial' size='5'>").append(I18n.i18n("StatisticsPanelForDeliveriesCheckouts.PaymentMethod", "Payment method"))
                .append("</font></td><td><font face='Arial' size='5'>").append(I18n.i18n("StatisticsPanelForDeliveriesCheckouts.Amount", "Amount")).append("</font></td></tr>");

        String bgColor1 = "#F4F4F4";
        String bgColor2 = "#EAEAEA";
        // Because isOddLine starts false, the first row gets #EAEAEA and the second #F4F4F4,
        // alternating from there.
        boolean isOddLine = false;
        List<DeliveredInvoiceSummary> summaries = results.get(user);
        Set<DocumentNumber> processedInvoiceNumbers = new HashSet<DocumentNumber>();
        for (DeliveredInvoiceSummary summary: summaries) {
            DocumentNumber invoiceNumber = summary.getInvoiceNumber();
            if (processedInvoiceNumbers.contains(invoiceNumber)) {
                continue;
            }
            // Purchaser newlines become <br/> so the name and address stack within the cell. The
            // amount column shows the invoice gross total rather than the individual payments.
            sb.append("<tr bgcolor='" + (isOddLine ? bgColor1 : bgColor2) + "'><td><font face='Arial' size='4'>").append(invoiceNumber)
                    .append("</font></td><td><font face='Arial' size='4'>").append(getPurchaserField(summary).replaceAll("\n", "<br/>"))
                    .append("</font></td><td><font face='Arial' size='4'>").append(I18n.i18n(summary.getInvoiceTimestamp(), DateFormatKey.SHORT_TIME_ZEROPAD))
                    .append("</font></td><td><font face='Arial' size='4'>").append(summary.getPaymentMethodNames())
                    .append("</font></td><td><font face='Arial' size='4'>").append(I18n.i18n(summary.getInvoiceGrossTotal())).append("</font></td></tr>");
            isOddLine = !isOddLine;
            processedInvoiceNumbers.add(invoiceNumber);
        }

        sb.append("</table><hr>");
        return sb.toString();
    }

    /**
     * Returns an empty string when the summary has no purchaser. Otherwise it joins name and
     * address with a newline and drops the newline when the name is empty; for example, an empty
     * name with address A gives just A.
     */
    private String getPurchaserField(DeliveredInvoiceSummary summary) {
        if (!summary.hasPurchaser()) {
            return "";
        }
        String name = summary.getPurchaserName();
        return name + (name.isEmpty() ? "" : "\n") + summary.getPurchaserAddress();
    }

    /**
     * Aggregates payments per dispatcher and per payment method into a single-element list holding
     * the running sum. Each payment's method id is resolved through a PaymentMethodCache opened on
     * the given session.
     */
    @NotNull
    private Map<User, Map<PaymentMethod, List<Money>>> toResultMap(Session session, Map<User, List<DeliveredInvoiceSummary>> results) {
        PaymentMethodCache paymentMethodCache = new PaymentMethodCache(session);
        // Dispatchers are sorted by party name using the default-locale collator, and a null user
        // sorts last. Distinct users whose names collate equal keep separate entries.
        SortedMap<User, Map<PaymentMethod, List<Money>>> resultMap = new TreeMap<User, Map<PaymentMethod, List<Money>>>(new Comparator<User>() {
            private Collator collator = Collator.getInstance();

            @Override
            public int compare(User o1, User o2) {
                if (o1 == null && o2 == null) {
                    return 0;
                }
                if (o1 == null) {
                    return 1;
                }
                if (o2 == null) {
                    return -1;
                }
                int byName = collator.compare(o1.getParty().getName(), o2.getParty().getName());
                return byName != 0 ? byName : o1.getId().compareTo(o2.getId());
            }
        });
        for (Map.Entry<User, List<DeliveredInvoiceSummary>> entry: results.entrySet()) {
            User user = entry.getKey();
            // Each dispatcher gets an entry even if none of its summaries has payments, so it
            // still appears in the report with an empty method map.
            if (!resultMap.containsKey(user)) {
                resultMap.put(user, new HashMap<PaymentMethod, List<Money>>());
            }
            Map<PaymentMethod, List<Money>> paymentsByMethod = resultMap.get(user);
            for (DeliveredInvoiceSummary summary: entry.getValue()) {
                for (DeliveredInvoiceSummary.PaymentSummary payment: summary.getPayments()) {
                    PaymentMethod paymentMethod = paymentMethodCache.getEntity(payment.getMethodId());
                    // The first payment for a method stores a singleton list, and later ones
                    // replace it with a new singleton holding the sum, since singleton lists
                    // cannot be modified. For example, payments of 10 and 5 by one method end as
                    // [15].
                    if (!paymentsByMethod.containsKey(paymentMethod)) {
                        paymentsByMethod.put(paymentMethod, Collections.singletonList(payment.getPaid()));
                    } else {
                        Money currentValue = paymentsByMethod.get(paymentMethod).get(0);
                        paymentsByMethod.put(paymentMethod, Collections.singletonList(currentValue.add(payment.getPaid())));
                    }
                }
            }
        }
        return resultMap;
    }

    /**
     * Adds every stored amount, starting from Money.ZERO; an empty map yields Money.ZERO.
     */
    private Money getTotal(Map<User, Map<PaymentMethod, List<Money>>> resultMap) {
        Money total = Money.ZERO;
        for (Map<PaymentMethod, List<Money>> valuesByPaymentMethods: resultMap.values()) {
            for (List<Money> values: valuesByPaymentMethods.values()) {
                for (Money value: values) {
                    total = total.add(value);
                }
            }
        }
        return total;
    }

    /**
     * Reorders one dispatcher's method map by method name using String.compareTo, which is
     * case-sensitive code-point order rather than the locale collator used for dispatchers.
     */
    @Override
    protected Map<PaymentMethod, List<Money>> getAllowedPaymentMethods(Map<PaymentMethod, List<Money>> resultMap) {
        SortedMap<PaymentMethod, List<Money>> allowedPaymentMethods = new TreeMap<PaymentMethod, List<Money>>(new Comparator<PaymentMethod>() {
            @Override
            public int compare(PaymentMethod o1, PaymentMethod o2) {
                return o1.getName().compareTo(o2.getName());
            }
        });
        for (PaymentMethod paymentMethod: resultMap.keySet()) {
            allowedPaymentMethods.put(paymentMethod, resultMap.get(paymentMethod));
        }
        return allowedPaymentMethods;
    }

    /**
     * Prints on a POS printer the header lines and grand total. Then, for each dispatcher, it
     * prints the invoices with one line per payment, followed by a per-method summary.
     */
    private class DeliveriesCheckoutsPrint extends Print {

        public DeliveriesCheckoutsPrint(PosPrinter printer, Map parameters) {
            super(printer, parameters);
        }

        public void printReport(String header, String header2, Money total, Map<User, Map<PaymentMethod, List<Money>>> byUserResults,
                                Map<User, List<DeliveredInvoiceSummary>> results) {
            printer.println(header);
            printer.println(header2);
            printer.newLine();
            printer.println(I18n.i18n("StatisticsForToday.ShowStatisticsForDeliveriesCheckouts.TotalDeliveries"));
            printer.println(total.toLocalizedString());
            printer.newLine();
            printer.newLine();

            // Dispatchers come out in the aggregated map's order, so the printout follows the same
            // name sorting as the screen.
            for (User user: byUserResults.keySet()) {
                Map<PaymentMethod, List<Money>> innerMap = byUserResults.get(user);
                printer.println(new NullSafeDisplayName(SalesStatisticsType.DELIVERIES_CHECKOUTS, user).getName());
                printer.printSingleLine();

                // Unlike the HTML table, summaries are not de-duplicated by invoice number here,
                // so every summary and each of its payments is printed.
                List<DeliveredInvoiceSummary> summaries = results.get(user);
                for (DeliveredInvoiceSummary summary: summaries) {
                    boolean isFirst = true;
                    for (DeliveredInvoiceSummary.PaymentSummary payment: summary.getPayments()) {
                        // Invoice number and time appear only on the first payment line of an
                        // invoice. A split payment therefore prints as one headed line followed by
                        // lines whose first two columns are blank.
                        String invoiceNumber = isFirst ? summary.getInvoiceNumber().toString() : "";
                        String invoiceDate = isFirst ? I18n.i18n(summary.getInvoiceTimestamp(), DateFormatKey.SHORT_TIME_ZEROPAD) : "";
                        printer.printColumns(new int[]{3, 6, 4}, new char[]{'L', 'R', 'R', 'R'}, invoiceNumber, invoiceDate , getShortPaymentMethodName(payment), I18n.i18n(payment.getPaid()));
                        isFirst = false;
                    }
                    // The purchaser text, which is empty for summaries without a purchaser,
                    // follows each invoice's payment lines.
                    printer.println(getPurchaserField(summary));
                }
                printer.newLine();

                // Re-sums each method's list. Because toResultMap keeps a single summed element
                // per method, the result equals that element, and methods print in HashMap order,
                // not sorted.
                Map<PaymentMethod, Money> sumsMap = new HashMap<PaymentMethod, Money>();
                for (PaymentMethod paymentMethod: innerMap.keySet()) {
                    if(!sumsMap.containsKey(paymentMethod)) {
                        sumsMap.put(paymentMethod, Money.ZERO);
                    }

                    for (Money money : innerMap.get(paymentMethod)) {
                        sumsMap.put(paymentMethod, sumsMap.get(paymentMethod).add(money));
                    }
                }
                for (PaymentMethod paymentMethod: sumsMap.keySet()) {
                    printer.printlnLeftRight(paymentMethod.getName(), I18n.i18n(sumsMap.get(paymentMethod)));
                }
                printer.printSingleLine();
                printer.newLine();
            }
            print(false);
        }

        /**
         * Passes the method name through StringUtils.trunc with 8 and then StringUtils.rpad to 9
         * with spaces, for the third column of each payment line.
         */
        private String getShortPaymentMethodName(DeliveredInvoiceSummary.PaymentSummary paymentSummary) {
            return StringUtils.rpad(StringUtils.trunc(paymentSummary.getMethodName(), 8), 9, ' ');
        }
    }
}
