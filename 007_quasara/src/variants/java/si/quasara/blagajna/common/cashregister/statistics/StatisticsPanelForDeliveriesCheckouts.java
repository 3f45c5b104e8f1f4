/*
 * Builds a statistics panel of delivered invoices grouped by the user who dispatched them, both as
 * HTML on screen and as a printable report. generateInternal loads the invoice summaries for the
 * interval into the results field, folds them into per-user, per-payment-method totals, and
 * renders headers, a grand total and the per-user sections. The superclass calls
 * createAdditionalDataTable and getAllowedPaymentMethods while building those sections, and both
 * read the same results field. Printing reuses the strings and totals computed on screen, so
 * generateInternal must run before either the tables or the print handler are used.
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
import si.quasara.blagajna.party.data.common.address.GeographicAddressFields;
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
     * Raw invoice summaries per dispatching user, filled by generateInternal;
     * createAdditionalDataTable and printReport read it and would hit a null map if called before
     * generation.
     */
    private Map<User, List<DeliveredInvoiceSummary>> results;

    public StatisticsPanelForDeliveriesCheckouts(
            SalesStatisticsIntervalType salesStatisticsIntervalType, DateTimeInterval dateTimeInterval, JStackPanel stackPanel) {
        super(stackPanel, salesStatisticsIntervalType, dateTimeInterval);
    }

    @Override
    protected void generateInternal(Session em) {
        // The field is set before toResultMap and generateRevenueByUsers run, because the
        // superclass may call createAdditionalDataTable during generateRevenueByUsers.
        results = StatisticsUtils.getRevenuesByDeliveryDispatchers(em, dateTimeInterval);
        Map<User, Map<PaymentMethod, List<Money>>> resultMap = toResultMap(em, results);

        String header = I18n.i18n("StatisticsForToday.ShowStatisticsForDeliveriesCheckouts.Header", "{0} - sale interval:",
                new Object[] { Party.currentOrganizationUnit().getName() });
        // An open interval (null end date) is shown as ending at the current time.
        String header2 = I18n.i18n("StatisticsForToday.ShowStatisticsForDeliveriesCheckouts.Header2", "from {0} to {1}",
                new Object[] { I18n.i18n(dateTimeInterval.getFromDate(), DateFormatKey.SHORT_DATETIME),
                I18n.i18n(dateTimeInterval.getToDate() == null ? Calendar.getInstance().getTime() : dateTimeInterval.getToDate(),
                        DateFormatKey.SHORT_DATETIME) });
        JEditorPane content = getStatisticContentJEditPane();
        StringBuilder stringBuilder = new StringBuilder("<html><font face='Arial' size='12'>").append(header).append(
                "</font><br><b><font face='Arial' size='6'>").append(header2).append("</font></b><br>");
        // Total is the sum over every user and payment method; with no deliveries it stays
        // Money.ZERO, whose currency is still printed next to it.
        Money total = getTotal(resultMap);
        stringBuilder.append("<table width='100%'><tr><td><b><font face='Arial' size='6'>")
                .append(I18n.i18n("StatisticsForToday.ShowStatisticsForDeliveriesCheckouts.TotalDeliveries", "Total deliveries:"))
                .append("</font></b></td>");
        stringBuilder.append("<td align='right'><font face='Arial' size='6'>").append(total.toLocalizedAmountString()).append(
                "</font></td>").append("<td width='1'><font face='Arial' size='4'>")
                .append(total.getCurrency().toLocalizedString()).append("</td></tr>");
        stringBuilder.append("</table>");

        List<String> resultsToShowStrings = generateRevenueByUsers(resultMap, dateTimeInterval,
                SalesStatisticsType.FOR_ORGANIZATION_UNIT, em);

        // Element 1 of the superclass result goes above the per-user heading and element 0 below
        // it.
        stringBuilder.append(resultsToShowStrings.get(1)).append(
                "<br><font face='Arial' size='5'>" + I18n.i18n("StatisticsForToday.ShowStatisticsForDeliveriesCheckouts.StatisticsByUser", "Statistics by deliveries dispatchers:")).append(
                "</font><hr><br>").append(resultsToShowStrings.get(0)).append("</html>");
        content.setText(stringBuilder.toString());

        RightAlignedPanel closeButtonPanel = getCloseAndPrintButtonOnRightPanel(new PrintHandler() {
            @Override
            public void handlePrint() {
                // The handler captures the header strings, total and resultMap built here, so
                // printing shows exactly what is on screen without querying again.
                printReport(header, header2, total, resultMap);
            }
        });

        add(decorateWithJScrollPane(content), BorderLayout.CENTER);
        add(closeButtonPanel, BorderLayout.PAGE_END);
    }

    private void printReport(String header, String header2, Money total,
            Map<User, Map<PaymentMethod, List<Money>>> byUserResults) {
        Map parameters = new HashMap();
        String posPrinter = Workstation.currentWorkstation().getPosPrinter();
        // The configured POS printer decides the backend: a draft printer prints text directly,
        // otherwise a fast-report builder fills the shared parameters map.
        boolean isDraftPrinter = PrintUtils.isDraftPrinter(posPrinter);
        PosPrinter printer = isDraftPrinter ? new DraftPrint(posPrinter) : new MgPosFastReportBuilder(parameters);

        // The same parameters map instance is passed to both the builder and the Print wrapper so
        // they work on one set of report parameters.
        DeliveriesCheckoutsPrint statisticsPrint = new DeliveriesCheckoutsPrint(printer, parameters);
        statisticsPrint.printReport(header, header2, total, byUserResults, results);
    }

    private class DeliveriesCheckoutsPrint extends Print {

        public DeliveriesCheckoutsPrint(PosPrinter printer, Map parameters) {
            super(printer, parameters);
        }

        /**
         * Users are printed in the key order of byUserResults, which is the sorted order from
         * toResultMap; results.get(user) is non-null because every user key came from results.
         */
        public void printReport(String header, String header2, Money total,
                Map<User, Map<PaymentMethod, List<Money>>> byUserResults, Map<User, List<DeliveredInvoiceSummary>> results) {

            printer.println(header);
            printer.println(header2);
            printer.newLine();
            printer.println(I18n.i18n("StatisticsForToday.ShowStatisticsForDeliveriesCheckouts.TotalDeliveries"));
            printer.println(total.toLocalizedString());

            printer.newLine();
            printer.newLine();

            for (User user : byUserResults.keySet()) {
                Map<PaymentMethod, List<Money>> innerMap = byUserResults.get(user);
                printer.println(new NullSafeDisplayName(SalesStatisticsType.DELIVERIES_CHECKOUTS, user).getName());
                printer.printSingleLine();
                List<DeliveredInvoiceSummary> summaries = results.get(user);
                // Unlike the on-screen table, every summary is printed here, including several
                // summaries that share one invoice number.
                for (DeliveredInvoiceSummary summary : summaries) {
                    printer.printColumns(new int[] { 3, 3 }, new char[] { 'L', 'R', 'R' }, summary.getInvoiceNumber().toString(),
                            I18n.i18n(summary.getInvoiceTimestamp(), DateFormatKey.SHORT_TIME_ZEROPAD),
                            I18n.i18n(summary.getInvoiceGrossTotal()));
                    printer.println(getPurchaserField(summary));
                }
                printer.newLine();
                // Each list from toResultMap holds one already-summed Money, so this loop only
                // adds it to ZERO; it would also total longer lists.
                Map<PaymentMethod, Money> sumsMap = new HashMap<>();
                for (PaymentMethod paymentMethod : innerMap.keySet()) {
                    if (!sumsMap.containsKey(paymentMethod)) {
                        sumsMap.put(paymentMethod, Money.ZERO);
                    }
                    for (Money money : innerMap.get(paymentMethod)) {
                        sumsMap.put(paymentMethod, sumsMap.get(paymentMethod).add(money));
                    }
                }
                // sumsMap is a HashMap, so payment-method lines follow hash order rather than name
                // order.
                for (PaymentMethod paymentMethod : sumsMap.keySet()) {
                    printer.printlnLeftRight(paymentMethod.getName(), I18n.i18n(sumsMap.get(paymentMethod)));
                }
                printer.printSingleLine();
                printer.newLine();
            }

            // Nothing reaches the printer until this call; the lines above only build up the
            // printer's content.
            print(false);
        }
    }

    /**
     * Builds the per-user invoice table (number, purchaser, time, gross total) that the superclass
     * places in that user's section.
     */
    @Override
    protected String createAdditionalDataTable(User user) {
        StringBuilder sb = new StringBuilder("<table width='100%' cellpadding='5'>");
        sb.append("<tr bgcolor='#CCD3DD'><td>").append("<font face='Arial' size='5'>")
                .append(I18n.i18n("StatisticsPanelForDeliveriesCheckouts.InvoiceNumber", "Invoice number")).append("</font></td><td>").append(
                        "<font face='Arial' size='5'>").append(
                        I18n.i18n("StatisticsPanelForDeliveriesCheckouts.Purchaser", "Purchaser")).append("</font></td><td>").append(
                        "<font face='Arial' size='5'>").append(
                        I18n.i18n("StatisticsPanelForDeliveriesCheckouts.InvoiceTime", "Invoice time")).append("</font></td><td>").append(
                        "<font face='Arial' size='5'>").append(
                        I18n.i18n("StatisticsPanelForDeliveriesCheckouts.Amount", "Amount")).append("</font></td></tr>");
        String bgColor1 = "#F4F4F4";
        String bgColor2 = "#EAEAEA";
        // The flag starts false, so the first data row gets bgColor2 and rows then alternate.
        boolean isOddLine = false;
        List<DeliveredInvoiceSummary> summaries = results.get(user);
        // Only the first summary for each invoice number becomes a row; later summaries with an
        // equal DocumentNumber are skipped, so an invoice listed twice for a user appears once.
        Set<DocumentNumber> processedInvoiceNumbers = new HashSet<>();
        for (DeliveredInvoiceSummary summary : summaries) {
            DocumentNumber invoiceNumber = summary.getInvoiceNumber();
            if (processedInvoiceNumbers.contains(invoiceNumber)) {
                continue;
            }
            sb.append("<tr bgcolor='" + (isOddLine ? bgColor1 : bgColor2) + "'><td>").append("<font face='Arial' size='4'>").append(
                    invoiceNumber).append("</font></td><td>").append("<font face='Arial' size='4'>").append(
                    getPurchaserField(summary).replaceAll("\n", "<br/>")).append("</font></td><td>").append(
                    "<font face='Arial' size='4'>").append(
                    I18n.i18n(summary.getInvoiceTimestamp(), DateFormatKey.SHORT_TIME_ZEROPAD)).append("</font></td><td>").append(
                    "<font face='Arial' size='4'>").append(I18n.i18n(summary.getInvoiceGrossTotal())).append("</font></td>").append(
                    "</tr>");
            isOddLine = !isOddLine;
            processedInvoiceNumbers.add(invoiceNumber);
        }
        sb.append("</table><hr>");
        return sb.toString();
    }

    /**
     * Joins purchaser name and address with a newline that is added only when the name is
     * non-empty, e.g. name "X" with no address gives "X\n", and no name with an address gives just
     * the address; both missing gives an empty string.
     */
    private String getPurchaserField(DeliveredInvoiceSummary summary) {
        String name = StringUtils.emptyIfNull(summary.getPurchaserName());
        GeographicAddressFields geographicAddressFields = summary.getPurchaserAddress();
        return name + (name.isEmpty() ? "" : "\n")
                + (geographicAddressFields != null ? geographicAddressFields.getFullAddress(false) : "");
    }

    /**
     * Folds each user's summaries into one total per payment method, keyed by users in sorted
     * order; the map is never null, and empty results give an empty map.
     */
    @NotNull
    private Map<User, Map<PaymentMethod, List<Money>>> toResultMap(Session em,
            Map<User, List<DeliveredInvoiceSummary>> results) {
        // The cache resolves payment method ids from the summaries to entities through the given
        // session.
        PaymentMethodCache paymentMethodCache = new PaymentMethodCache(em);
        // Null users sort after all others; non-null users compare by party name and then by id.
        SortedMap<User, Map<PaymentMethod, List<Money>>> resultMap = new TreeMap<>(new Comparator<User>() {
            private Collator collator = Collator.getInstance();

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

                // Users are keyed by their party names under the default-locale Collator. Two
                // different users whose parties share a name are ordered by id, so each keeps its
                // own key.
                int byName = collator.compare(o1.getParty().getName(), o2.getParty().getName());
                return byName != 0 ? byName : o1.getId().compareTo(o2.getId());
            }
        });
        for (Map.Entry<User, List<DeliveredInvoiceSummary>> entry : results.entrySet()) {
            User user = entry.getKey();
            // A user key can repeat only if the comparator treats two users as equal, in which
            // case their payments merge into one inner map.
            if (!resultMap.containsKey(user)) {
                resultMap.put(user, new HashMap<PaymentMethod, List<Money>>());
            }
            Map<PaymentMethod, List<Money>> paymentsByMethod = resultMap.get(user);
            for (DeliveredInvoiceSummary summary : entry.getValue()) {
                // Summaries whose method resolves to the same entity share a key; the map relies
                // on PaymentMethod equality for this.
                PaymentMethod paymentMethod = (PaymentMethod) paymentMethodCache.getEntity(summary.getPaymentMethodId());
                if (!paymentsByMethod.containsKey(paymentMethod)) {
                    // singletonList is immutable, so a later payment replaces the list with a new
                    // one holding the running sum instead of appending; e.g. 10 then 5 by one
                    // method leaves [15].
                    paymentsByMethod.put(paymentMethod, Collections.singletonList(summary.getPaid()));
                } else {
                    Money currentValue = paymentsByMethod.get(paymentMethod).get(0);
                    paymentsByMethod.put(paymentMethod, Collections.singletonList(currentValue.add(summary.getPaid())));
                }
            }
        }
        return resultMap;
    }

    /**
     * Adds every Money in every list of every user, starting from Money.ZERO.
     */
    private Money getTotal(Map<User, Map<PaymentMethod, List<Money>>> resultMap) {
        Money total = Money.ZERO;
        for (Map<PaymentMethod, List<Money>> valuesByPaymentMethods : resultMap.values()) {
            for (List<Money> values : valuesByPaymentMethods.values()) {
                for (Money value : values) {
                    total = total.add(value);
                }
            }
        }
        return total;
    }

    /**
     * Re-keys one user's payment totals into a map ordered by payment method name, so the
     * superclass lists methods alphabetically.
     */
    @Override
    protected Map<PaymentMethod, List<Money>> getAllowedPaymentMethods(Map<PaymentMethod, List<Money>> resultMap) {
        SortedMap<PaymentMethod, List<Money>> allowedPaymentMethods = new TreeMap<>(new Comparator<PaymentMethod>() {
            @Override
            public int compare(PaymentMethod o1, PaymentMethod o2) {
                // Plain String.compareTo is case-sensitive and locale-independent, unlike the
                // Collator used for user names.
                return o1.getName().compareTo(o2.getName());
            }
        });
        // Two methods with equal names compare as one key, so the second put replaces the first
        // method's list while keeping the first key.
        for (PaymentMethod paymentMethod : resultMap.keySet()) {
            allowedPaymentMethods.put(paymentMethod, resultMap.get(paymentMethod));
        }
        return allowedPaymentMethods;
    }

}
