/*
 * Builds the data for a Croatian VAT return report as a flat list of labelled rows in the order
 * the form prints them. The constructor sets header parameters from the default party, stores the
 * unit filter and interval, then appends sales rows, purchase rows and footer rows, in that order.
 * The sales and purchase steps each run an HQL query through processQuery, which totals net and
 * tax per tax type and splits composed types into their sub-taxes. Individual lines are picked by
 * rate with getPair and totalled with sum. Each row points at a group row whose label and totals
 * the report reads alongside it.
 */
package si.quasara.blagajna.sale.gui;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

import org.hibernate.Query;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Currency;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.report.AbstractReportData;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.invoice.IteratorDataSource;
import si.quasara.blagajna.party.PartyUtils;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.party.data.common.address.GeographicAddress;
import si.quasara.blagajna.product.data.TaxType;
import si.quasara.blagajna.sale.CroatianConstants;
import si.quasara.blagajna.vatchanger.VatChangeManager;
import si.quasara.common.Pair;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.util.ReflectionUtils;
import si.quasara.common.util.StringUtils;

public class CroVatReport extends AbstractReportData {
    private Map<String, Object> parameters = new HashMap<String, Object>();
    private JRDataSource dataSource;

    private List<ReportRow> reportRows = new ArrayList<ReportRow>();

    /**
     * These stand in for form lines that are not computed, and each has a different printed
     * effect. A null side prints the filler string, while a zero side prints a formatted zero. For
     * example, UNIMPLEMENTED_NET_TOTAL_ONLY_PAIR gives a zero net column and a filler tax column.
     */
    private static final Pair NOT_IMPLEMENTED_PAIR = new Pair(new Money(BigDecimal.ZERO), new Money(BigDecimal.ZERO));
    private static final Pair UNIMPLEMENTED_NET_TOTAL_ONLY_PAIR = new Pair(new Money(BigDecimal.ZERO), null);
    private static final Pair UNIMPLEMENTED_TAX_TOTAL_ONLY_PAIR = new Pair(null, new Money(BigDecimal.ZERO));

    /**
     * Kept as fields because processQuery reads them, so they must be set before the create
     * methods run.
     */
    private List<Party> organizationUnits;
    private DateTimeInterval dateInterval;

    public CroVatReport(List<Party> organizationUnits, DateTimeInterval dateInterval) {
        super("/si/quasara/blagajna/sale/report/PDV_CRO.jasper",
                PartyUtils.findSubUnits(Party.defaultParty()).size() > 0 ?
                        I18n.i18n("VatReport.ReportTitle", "VAT Report") :
                        I18n.i18n("VatReport.ReportTitleSIngleOrgUnit",
                                "VAT Report"),
                dateInterval);

        parameters.put("fromDate",
                I18n.i18n(dateInterval.getFromDate(), DateFormatKey.SHORT_DATE));
        parameters.put("toDate", I18n.i18n(dateInterval.getToDate(), DateFormatKey.SHORT_DATE));
        parameters.put("printDate", I18n.i18n(new Date(), DateFormatKey.SHORT_DATE));

        // Name, address line and full post are joined with newlines, and the address parts are
        // null when there is no main address.
        GeographicAddress address = Party.defaultParty().getMainGeographicAddress();
        parameters.put("partyName", StringUtils.build("\n", Party.defaultParty().getName(),
                address == null ? null : address.getAddressLine(), address == null ? null : address.getPost().getFullPost()));
        parameters.put("vatNumber", Party.defaultParty().getVatNumber());

        this.organizationUnits = organizationUnits;
        this.dateInterval = dateInterval;

        // Rows print in the order they are added, so this call order fixes the layout: sales, then
        // purchases, then footer.
        createSalesRows();
        createPurchaseRows();
        createFooterRows();

        for (ReportRow reportRow : reportRows) {
            System.out.println(reportRow.getLabel() + "    " + reportRow.getNetTotal() + "    " +
                    reportRow.getTaxTotal());
        }

        dataSource = new MyDataSource(reportRows);
    }

    private void createFooterRows() {
        // Each footer line is an outer row with a null pair, so its own columns are null, and an
        // inner group row holds the label and a tax-only zero. The report reads that label and
        // those totals through the getGroup getters.
        reportRows.add(new ReportRow(new ReportRow(null, "IV. POREZNA OBVEZA U OBRAČUNSKOM RAZDOBLJU: " +
                "ZA UPLATU (II. - III.) ILI ZA POVRAT (III. - II.)", UNIMPLEMENTED_TAX_TOTAL_ONLY_PAIR),
                null, null));

        reportRows.add(new ReportRow(new ReportRow(null, "V. PO PRETHODNOM OBRAČUNU: NEUPLAĆENI POREZ DO " +
                "DANA PODNOŠENJA OVE PRIJAVE - VIŠE UPLAĆENO - POREZNI KREDIT", UNIMPLEMENTED_TAX_TOTAL_ONLY_PAIR),
                null, null));

        reportRows.add(new ReportRow(new ReportRow(null, "VI. UKUPNO RAZLIKA: ZA UPLATU / ZA POVRAT",
                UNIMPLEMENTED_TAX_TOTAL_ONLY_PAIR), null, null));
    }

    private void createSalesRows() {
        // Column order is 0 tax type id, 1 net, 2 tax, 3 currency, as processQuery expects. The
        // LEFT JOIN can yield a null id, and those rows are skipped there.
        Query query = getSession().createQuery("SELECT tt.id, " + Order.Hql.netTotalWithBothDiscounts("o", "ol") + ",\n" +
                Order.Hql.taxTotal("o", "ol") + ", \n" +
                "ol.grossUnitPrice.currency\n" +
                "FROM Invoice i\n" +
                "JOIN i.orderLines ol\n" +
                "JOIN ol.order o\n" +
                "JOIN o.vendorParty p\n" +
                "LEFT JOIN ol.taxOnLine.taxType tt\n" +
                "WHERE i.documentTimestamp BETWEEN :fromDate AND :toDate AND i.cancelled = false\n" +
                (organizationUnits == null ? "" : "AND p IN (:orgUnits)\n") +
                "GROUP BY tt.id, ol.grossUnitPrice.currency");

        Map<TaxType, Pair<Money,Money>> map = processQuery(query);

        Pair<Money, Money> pair11 = UNIMPLEMENTED_NET_TOTAL_ONLY_PAIR;
        Pair<Money, Money> pair12 = UNIMPLEMENTED_NET_TOTAL_ONLY_PAIR;
        Pair<Money, Money> pair121 = UNIMPLEMENTED_NET_TOTAL_ONLY_PAIR;
        Pair<Money, Money> pair122 = UNIMPLEMENTED_NET_TOTAL_ONLY_PAIR;
        Pair<Money, Money> pair123 = UNIMPLEMENTED_NET_TOTAL_ONLY_PAIR;
        Pair<Money, Money> pair124 = UNIMPLEMENTED_NET_TOTAL_ONLY_PAIR;
        Pair<Money, Money> pair13 = getPair(map, CroatianConstants.VAT_RATE_0);

        Pair<Money, Money> sum1 = sum(pair11, pair12, pair121, pair122, pair123, pair124, pair13);

        // Validation runs before getLoVatPercentage, which looks the rate up at the interval's
        // start date, so the lower rate chosen applies to the whole interval.
        VatChangeManager.getInstance().validateDateIntervalForStatisticsConsistency(dateInterval);
        Pair<Money, Money> pair21 = getPair(map, VatChangeManager.getInstance()
                .getLoVatPercentage(dateInterval.getFromDate()));
        Pair<Money, Money> pair22 = getPair(map, CroatianConstants.VAT_RATE_22);
        Pair<Money, Money> pair23 = getPair(map, CroatianConstants.VAT_RATE_23);
        Pair<Money, Money> pair24 = NOT_IMPLEMENTED_PAIR;

        Pair<Money, Money> sum2 = sum(pair21, pair22, pair23, pair24);

        // The grand total is computed from sum1 and sum2 before sum1 has its tax side cleared at
        // the group row below. Reordering these lines would change that total.
        reportRows.add(new ReportRow(new ReportRow(null, "OBRAČUN POREZA U OBAVLJENIM ISPORUKAMA DOBARA I " +
                "USLUGA U OBRAČUNSKOOM RAZDOBLJU. ISPORUKE - UKUPNO (I + II)", clearSecondPart(sum(sum1, sum2))), null, null));

        // A header row that is never added itself. It is only referenced by its child rows for the
        // group label and totals.
        ReportRow group1 = new ReportRow(null, "I. ISPORUKE KOJE NE PODLIJEŽU OPOREZIVANJU, KOJE SU OSLOBOĐENE, " +
                "STOPI OD 0% - UKUPNO (1+2+3)", clearSecondPart(sum1));
        reportRows.add(new ReportRow(group1, "1. KOJE NE PODLIJEŽU OPOREZIVANJU", pair11));

        reportRows.add(new ReportRow(group1, "2. OSLOBOĐENE POREZA - UKUPNO (2.1+2.2+2.3+2.4)", pair12));

        reportRows.add(new ReportRow(group1, "  2.1 IZVOZNE - s pravom na odbitak pretporeza", pair121));
        reportRows.add(new ReportRow(group1, "  2.2 U VEZI S MEĐUNARODNIM PRIJEVOZOM", pair122));
        reportRows.add(new ReportRow(group1, "  2.3 TUZEMNE - bez prava na odbitak pretporeza", pair123));
        reportRows.add(new ReportRow(group1, "  2.4 OSTALO", pair124));

        // clearSecondPart is applied after pair13 was already summed into sum1, so only its
        // printed tax column becomes filler.
        reportRows.add(new ReportRow(group1, "3. ISPORUKE PO STOPI OD 0%", clearSecondPart(pair13)));

        ReportRow group2 = new ReportRow(null, "II. OPOREZIVE ISPORUKE - UKUPNO (1+2+3+4)", sum2);
        reportRows.add(new ReportRow(group2, "1. ZA KOJE SU IZDANI RAČUNI i NEZARAČUNANE po stopi od 10%", pair21));
        reportRows.add(new ReportRow(group2, "2. ZA KOJE SU IZDANI RAČUNI i NEZARAČUNANE po stopi od 22%", pair22));
        reportRows.add(new ReportRow(group2, "3. ZA KOJE SU IZDANI RAČUNI i NEZARAČUNANE po stopi od 23%", pair23));
        reportRows.add(new ReportRow(group2, "4. NAKNADNO OSLOBOĐENJE IZVOZA U OKVIRU OSOBNOG PUTNIČKOG PROMETA", pair24));
    }

    /**
     * Changes the given pair in place and returns the same object, so any later reader of that
     * pair also sees a null tax side.
     */
    private Pair<Money, Money> clearSecondPart(Pair<Money, Money> pair) {
        pair.setSecond(null);
        return pair;
    }

    /**
     * The tax type is resolved from the percentage through CroatianConstants. A missing entry
     * yields a fresh zero pair, so clearing it never touches the map or a shared constant.
     */
    private Pair<Money, Money> getPair(Map<TaxType, Pair<Money, Money>> map, BigDecimal vatPercentage) {
        Pair<Money, Money> pair = map.get(CroatianConstants.getTaxType(getSession(), vatPercentage));
        return pair == null ? new Pair(new Money(BigDecimal.ZERO), new Money(BigDecimal.ZERO)) : pair;
    }

    /**
     * The query must declare :fromDate and :toDate, and :orgUnits exactly when organizationUnits
     * is not null.
     */
    private Map<TaxType, Pair<Money,Money>> processQuery(Query query) {
        if(organizationUnits != null) {
            query.setParameterList("orgUnits", organizationUnits);
        }
        query.setTimestamp("fromDate", dateInterval.getFromDate());
        query.setTimestamp("toDate", dateInterval.getToDate());
        Map<TaxType, Pair<Money,Money>> map = new HashMap<TaxType, Pair<Money, Money>>();
        for(Object[] row : (List<Object[]>) query.list()) {
            Long taxTypeId = (Long) row[0];
            if (taxTypeId == null) {
                continue;
            }
            Currency currency = (Currency) row[3];

            Money netTotal = new Money((BigDecimal) row[1], currency);
            Money taxTotal = new Money((BigDecimal) row[2], currency);

            TaxType taxType = (TaxType) getSession().load(TaxType.class, taxTypeId);

            // For a composed type, each sub-tax gets its own share of the tax but the full net
            // total. For example, net 100 with a tax 25 split into 20 and 5 adds 100 net to both
            // sub-types.
            if (taxType.isComposed()) {
                for (Map.Entry<TaxType, Money> entry : taxType.splitIntoSubTaxes(taxTotal).entrySet()) {
                    addTaxToMap(map, entry.getKey(), netTotal, entry.getValue());
                }
            } else {
                addTaxToMap(map, taxType, netTotal, taxTotal);
            }
        }

        return map;
    }

    /**
     * Starts from a zero pair and skips null pairs. Amounts are added with Money.add, and the
     * result is a new pair, so the inputs are not changed.
     */
    private Pair<Money, Money> sum(Pair<Money, Money>... pairs) {
        Pair<Money, Money> sum = new Pair<Money, Money>(new Money(BigDecimal.ZERO), new Money(BigDecimal.ZERO));
        for (Pair<Money, Money> pair : pairs) {
            if(pair != null) {
                sum.setFirst(sum.getFirst().add(pair.getFirst()));
                sum.setSecond(sum.getSecond().add(pair.getSecond()));
            }
        }

        return sum;
    }

    /**
     * Rows for the same tax type in different currencies, or reached through different composed
     * types, accumulate into one pair.
     */
    private void addTaxToMap(Map<TaxType, Pair<Money,Money>> map, TaxType taxType, Money netTotal, Money taxTotal) {
        Pair<Money, Money> pair = map.get(taxType);
        if (pair == null) {
            pair = new Pair<Money, Money>(new Money(BigDecimal.ZERO), new Money(BigDecimal.ZERO));
            map.put(taxType, pair);
        }

        pair.setFirst(pair.getFirst().add(netTotal));
        pair.setSecond(pair.getSecond().add(taxTotal));
    }

    private void createPurchaseRows() {
        // Purchases come from received invoices filtered by received date, and only order-line
        // discounts are applied. The columns match the layout processQuery reads.
        Query query = getSession().createQuery("SELECT tt.id,\n" +
                Order.Hql.netTotalWithOnlyOrderLineDiscount("o", "ol") + ",\n" +
                Order.Hql.taxTotalWithOnlyOrderLineDiscount("o", "ol") + ",\n" +
                "ol.grossUnitPrice.currency\n" +
                "FROM ReceivedInvoice rd\n" +
                "JOIN rd.orderLines ol\n" +
                "JOIN ol.order o\n" +
                "JOIN ol.taxOnLine.taxType tt\n" +
                "WHERE rd.cancelled = false\n" +
                "AND rd.invoiceReceivedDate BETWEEN :fromDate AND :toDate\n" +
                (organizationUnits == null ? "" : "AND p IN (:orgUnits)\n") +
                "GROUP BY tt.id, ol.grossUnitPrice.currency");

        Map<TaxType, Pair<Money,Money>> map = processQuery(query);

        VatChangeManager.getInstance().validateDateIntervalForStatisticsConsistency(dateInterval);
        Pair<Money, Money> pair1 = getPair(map, VatChangeManager.getInstance()
                .getLoVatPercentage(dateInterval.getFromDate()));

        Pair<Money, Money> pair2 = getPair(map, CroatianConstants.VAT_RATE_22);
        Pair<Money, Money> pair3 = getPair(map, CroatianConstants.VAT_RATE_23);
        Pair<Money, Money> pair4 = NOT_IMPLEMENTED_PAIR;
        Pair<Money, Money> pair5 = NOT_IMPLEMENTED_PAIR;
        Pair<Money, Money> pair6 = NOT_IMPLEMENTED_PAIR;
        Pair<Money, Money> pair7 = NOT_IMPLEMENTED_PAIR;
        Pair<Money, Money> pair8 = UNIMPLEMENTED_TAX_TOTAL_ONLY_PAIR;

        ReportRow group = new ReportRow(null, "III. OBRAČUNANI PRETPOREZ U PRIMLJENIM ISPORUKAMA DOBARA I USLUGA " +
                "- UKUPNO (1+2+3+4+5+6+7+8)", sum(pair1, pair2, pair3, pair4, pair5, pair6, pair7, pair8));
        reportRows.add(new ReportRow(group, "1. PRETPOREZ U PRIMLJENIM RAČUNIMA po stopi od 10%", pair1));
        reportRows.add(new ReportRow(group, "2. PRETPOREZ U PRIMLJENIM RAČUNIMA po stopi od 22%", pair2));
        reportRows.add(new ReportRow(group, "3. PRETPOREZ U PRIMLJENIM RAČUNIMA po stopi od 23%", pair3));
        reportRows.add(new ReportRow(group, "4. PLAĆENI PRETPOREZ PRI UVOZU", pair4));
        reportRows.add(new ReportRow(group, "5. PLAĆENI PRETPOREZ NA USLUGE INOZEMNIH PODUZETNIKA " +
                "po stopi od 10%", pair5));
        reportRows.add(new ReportRow(group, "6. PLAĆENI PRETPOREZ NA USLUGE INOZEMNIH PODUZETNIKA " +
                "po stopi od 22%", pair6));
        reportRows.add(new ReportRow(group, "7. PLAĆENI PRETPOREZ NA USLUGE INOZEMNIH PODUZETNIKA " +
                "po stopi od 23%", pair7));
        reportRows.add(new ReportRow(group, "8. ISPRAVCI PRETPOREZA", pair8));
    }

    @Override
    public Map<String, Object> getParameters() {
        return parameters;
    }

    @Override
    public JRDataSource getDataSource() {
        return dataSource;
    }

    /**
     * Iteration comes from IteratorDataSource, and fields are read by getter name from the element
     * it currently holds.
     */
    private static class MyDataSource extends IteratorDataSource<ReportRow> {
        public MyDataSource(List<ReportRow> reportRows) {
            super(reportRows);
        }

        @Override
        public Object getFieldValue(JRField field) throws JRException {
            return ReflectionUtils.getValueFromGetter(getCurrentElement(), field.getName());
        }
    }

    /**
     * Serves both as a printed line and as a group header. Header rows are built with a null group
     * and are read only through a child's getGroup getters.
     */
    private static class ReportRow {
        private ReportRow group;

        private String label;

        private BigDecimal netTotal;
        private BigDecimal taxTotal;

        private boolean noDetail;

        /**
         * A null pair marks the row as having no detail, so its empty columns print as null
         * instead of the filler.
         */
        private ReportRow(ReportRow group, String label, Pair<Money, Money> netAndTaxPair) {
            this.group = group;
            this.label = label;

            if (netAndTaxPair == null) {
                noDetail = true;
            } else {
                netTotal = netAndTaxPair.getFirst() == null ? null : netAndTaxPair.getFirst().getAmount();
                taxTotal = netAndTaxPair.getSecond() == null ? null : netAndTaxPair.getSecond().getAmount();
            }
        }

        /**
         * The group's label and totals are returned already formatted by the group row's own
         * getters.
         */
        public String getGroupLabel() {
            return group.getLabel();
        }

        public String getGroupNetTotal() {
            return group.getNetTotal();
        }

        public String getGroupTaxTotal() {
            return group.getTaxTotal();
        }

        public String getLabel() {
            return label;
        }

        public String getNetTotal() {
            return formatValue(netTotal);
        }

        public String getTaxTotal() {
            return formatValue(taxTotal);
        }

        /**
         * A missing amount prints the filler string, unless the row has no detail, in which case
         * it prints null. A present amount is formatted by I18n with 2 as the second argument.
         */
        public String formatValue(BigDecimal value) {
            if (value == null) {
                return noDetail ? null : "X X X X X X X X X X X X X X X";
            }
            return I18n.i18n(value, 2);
        }
    }

}
