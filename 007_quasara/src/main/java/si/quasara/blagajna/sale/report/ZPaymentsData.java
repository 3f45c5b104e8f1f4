/*
 * Builds Z-report payment totals per sales agent for one organization unit and date interval,
 * using two HQL aggregation queries that the constructor runs in a fixed order. The first query
 * sums accepted payments on non-cancelled invoices. The second adds the still-open remainder of
 * invoices that are not fully paid, filed under a pseudo payment method. Totals live in a map from
 * agent id to Payments, which maps each payment method id to a PaymentLine. Each PaymentLine's
 * ZTotals keeps VAT-liable and non-VAT-liable amounts apart. getLines merges all agents into new
 * lines, and getLines(Long) copies one agent's lines.
 */
package si.quasara.blagajna.sale.report;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Query;
import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Currency;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.sale.data.SalesInterval;
import si.quasara.common.data.DateTimeInterval;

public class ZPaymentsData extends ZData {
    private static final String UNPAID_INVOICES_LABEL =
            I18n.i18n("ZReportData.UnpaidInvoicesLabel", "Unpaid invoices");
    /**
     * Used as the map key, so unpaid-invoice amounts form their own line rather than merging into
     * a real payment method's line.
     */
    private static final long UNPAID_INVOICES_PAYMENT_METHOD_ID = -1; // not a real id!

    private Map<Long, Payments> paymentsBySalesAgentId = new HashMap<Long, Payments>(); // salesAgentId -> payments

    public ZPaymentsData(Session session, SalesInterval interval, boolean hideCashPaymentsOnZReport) {
        super(session, interval);

        // generate's map replaces the field, and addUnpaidInvoices then adds into that field, so
        // this order is required; swapping the two calls would discard the unpaid-invoice lines.
        paymentsBySalesAgentId = generate(hideCashPaymentsOnZReport);
        addUnpaidInvoices();
    }

    private Map<Long, Payments> generate(boolean hideCashPaymentsOnZReport) {
        // Rows are grouped by agent, method, currency and purchaser VAT liability, so one agent
        // and method can give several rows that Payments merges. The LEFT JOIN on purchaser keeps
        // orders without a purchaser, and those rows carry a null vatLiable.
        Query query =
                getSession()
                        .createQuery(
                                "SELECT sap.id, p.paymentMethod.id, p.paymentMethod.name, " +
                                        "p.moneyPaidInOrderCurrency.currency, SUM(p.moneyPaidInOrderCurrency.amount),pps.vatLiable " +
                                        "FROM AcceptedPayment p  " +
                                        "JOIN p.invoice i " +
                                        "JOIN p.order o " +
                                        "LEFT JOIN o.purchaser pps " +
                                        "JOIN o.salesAgentParty sap " +
                                        "WHERE o.vendorParty = :organizationUnit AND i.cancelled = false " +
                                        DateTimeInterval.Hql.createDateIntervalCondition("AND", getDateInterval(),
                                                "i.documentTimestamp") + " " +
                                        (hideCashPaymentsOnZReport ?
                                                " AND p.paymentMethod != :cashPaymentMethod " : "") +
                                        "GROUP BY sap.id, p.paymentMethod.id, p.paymentMethod.name, " +
                                        " p.moneyPaidInOrderCurrency.currency, pps.vatLiable");

        query.setEntity("organizationUnit", getOrganizationUnit());
        // Binds the parameters of the condition built above from the same interval, so both calls
        // must receive the same getDateInterval() value.
        DateTimeInterval.Hql.setQueryParameters(query, getDateInterval());

        // The parameter is bound only when the matching cash-exclusion condition was appended to
        // the query string.
        if (hideCashPaymentsOnZReport) {
            query.setEntity("cashPaymentMethod", GlobalSettings.getInstance().getDefaultPaymentMethod()); // cash
        }

        Map<Long, Payments> payments = new HashMap<Long, Payments>();
        for (Object rowO : query.list()) {
            Object[] row = (Object[]) rowO;
            long salesAgentId = (Long) row[0];
            long paymentMethodId = (Long) row[1];
            String paymentMethodName = (String) row[2];
            Currency currency = (Currency) row[3];
            BigDecimal paymentAmount = (BigDecimal) row[4];
            // A null flag, from an order with no purchaser, is counted as non-VAT-liable.
            boolean vatLiable = row[5] == null ? false : (Boolean)row[5];
            if (!payments.containsKey(salesAgentId)) {
                payments.put(salesAgentId, new Payments());
            }
            // Rows merge per method, so for agent 5 a card row of 10 VAT-liable and a card row of
            // 4 non-VAT-liable end up in one card line with parts 10 and 4.
            payments.get(salesAgentId).add(paymentMethodId, paymentMethodName, new Money(paymentAmount, currency), vatLiable);
        }
        return payments;
    }

    private void addUnpaidInvoices() {
        // Sums gross total minus paid amount, keeping invoices whose paid amount is smaller in
        // magnitude; for example, gross 100 and paid 30 adds 70, and gross -50 and paid -20 adds
        // -30. Invoices with no gross currency are left out.
        Query query =
                getSession()
                        .createQuery(
                                "SELECT sap.id, SUM(i.grossTotal.amount - i.paidTotalAmount), i.grossTotal.currency, pps.vatLiable " +
                                        "FROM Invoice i " +
                                        "JOIN i.order o " +
                                        "JOIN o.salesAgentParty sap " +
                                        "LEFT JOIN o.purchaser pps " +
                                        "WHERE ABS(i.paidTotalAmount) < ABS(i.grossTotal.amount) AND " +
                                        "i.cancelled = false AND i.grossTotal.currency IS NOT NULL AND " +
                                        "o.vendorParty = :organizationUnit " +
                                        DateTimeInterval.Hql.createDateIntervalCondition("AND", getDateInterval(),
                                                "i.documentTimestamp") +
                                        " GROUP BY sap.id, i.grossTotal.currency, pps.vatLiable");

        query.setEntity("organizationUnit", getOrganizationUnit());
        DateTimeInterval.Hql.setQueryParameters(query, getDateInterval());


        for (Object rowO : query.list()) {
            Object[] row = (Object[]) rowO;
            long salesAgentId = (Long) row[0];
            BigDecimal grossTotal = (BigDecimal) row[1];
            Currency currency = (Currency) row[2];
            boolean vatLiable = row[3] == null ? false : (Boolean)row[3];
            // An agent with only unpaid invoices and no payments gets a holder here.
            if (!paymentsBySalesAgentId.containsKey(salesAgentId)) {
                paymentsBySalesAgentId.put(salesAgentId, new Payments());
            }
            // All of an agent's unpaid rows, across currencies and VAT flags, go into the one line
            // keyed by the pseudo id.
            paymentsBySalesAgentId.get(salesAgentId).add(UNPAID_INVOICES_PAYMENT_METHOD_ID, UNPAID_INVOICES_LABEL,
                    new Money(grossTotal, currency), vatLiable);
        }
    }

    /**
     * Merges into a new Payments on each call, so the per-agent totals stay unchanged; agent 1
     * with cash 20 and agent 2 with cash 30 give one cash line of 50. The ArrayList copy separates
     * the result from the map's live values view.
     */
    public List<PaymentLine> getLines() {
        Payments payments = new Payments();
        for (Payments bySalesAgentPayments : paymentsBySalesAgentId.values()) {
            payments.add(bySalesAgentPayments);
        }
        return new ArrayList<PaymentLine>(payments.getLines());
    }

    /**
     * An agent id not in the map gives an immutable empty list; otherwise the caller gets a new
     * mutable copy.
     */
    public List<PaymentLine> getLines(Long salesAgentId) {
        if (!paymentsBySalesAgentId.containsKey(salesAgentId)) {
            return Collections.emptyList();
        }
        return new ArrayList<PaymentLine>(paymentsBySalesAgentId.get(salesAgentId).getLines());
    }

    /**
     * Per-agent accumulator keyed by payment method id; it is also used to merge several agents in
     * getLines.
     */
    private class Payments {
        private Map<Long, PaymentLine> paymentsByMethod = new HashMap<Long, PaymentLine>(); // paymentMethodId -> line

        /**
         * Each source line is split back into its two parts and re-added with the matching flag,
         * so the VAT split survives the merge.
         */
        public void add(Payments payments) {
            for (PaymentLine line : payments.getLines()) {
                // merge the non-VAT-liable and VAT-liable totals separately
                this.add(line.getPaymentMethodId(), line.getPaymentMethodName(),
                        line.getTotals().getNonVatLiableTotal(), false);
                this.add(line.getPaymentMethodId(), line.getPaymentMethodName(),
                        line.getTotals().getVatLiableTotal(), true);
            }
        }

        /**
         * The name is taken only when a method's line is first created; names passed later for the
         * same id are ignored.
         */
        public void add(long paymentMethodId, String paymentMethodName, Money amount, boolean vatLiable) {
            if (!paymentsByMethod.containsKey(paymentMethodId)) {
                paymentsByMethod.put(paymentMethodId,
                        new PaymentLine(paymentMethodId, paymentMethodName, amount, vatLiable));
            } else {
                paymentsByMethod.get(paymentMethodId).add(amount, vatLiable);
            }
        }

        /**
         * Returns the map's live values view, which callers copy before returning it.
         */
        public Collection<PaymentLine> getLines() {
            return paymentsByMethod.values();
        }
    }

    /**
     * Inner class, so it is created only through a ZPaymentsData instance.
     */
    public class PaymentLine {
        private Long paymentMethodId;
        private String paymentMethodName;
        private ZTotals totals = new ZTotals();

        public PaymentLine(Long paymentMethodId, String paymentMethodName, Money paidAmount, boolean vatLiable) {
            this.paymentMethodId = paymentMethodId;
            this.paymentMethodName = paymentMethodName;
            this.add(paidAmount, vatLiable);
        }

        private void add(Money amount, boolean vatLiable) {
            if (vatLiable) {
                totals.addVatLiable(amount);
            } else {
                totals.addNonVatLiable(amount);
            }
        }

        public Long getPaymentMethodId() {
            return paymentMethodId;
        }

        public String getPaymentMethodName() {
            return paymentMethodName;
        }

        /**
         * Combines both VAT parts through ZTotals.getTotal.
         */
        public Money getPaidAmount() {
            return totals.getTotal();
        }

        public ZTotals getTotals() {
            return totals;
        }
    }
}
