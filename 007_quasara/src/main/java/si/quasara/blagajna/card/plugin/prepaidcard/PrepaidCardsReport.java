/*
 * Produces a prepaid-card report. One HQL query sums each card's positive and non-positive
 * monetary changes over the chosen date intervals, optionally split by sales order and by order
 * line, and MyDataSource passes those rows to the main report one at a time. While specifyProducts
 * is on, each row's credit and debit are also added into the shared taxesDataSource, grouped by
 * tax percentage, which the report receives through getParameters for its taxes subreport. That
 * subreport only sees totals for rows the main data source has already passed. Because the field
 * lives as long as the report, its sums keep growing with every data source created.
 */
package si.quasara.blagajna.card.plugin.prepaidcard;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;
import net.sf.jasperreports.engine.JRRewindableDataSource;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.util.JRLoader;

import org.hibernate.Query;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Currency;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.report.AbstractReportData;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.util.StringUtils;

public class PrepaidCardsReport extends AbstractReportData {

    private final TaxesDataSource taxesDataSource = new TaxesDataSource();

    private List<DateTimeInterval> dateIntervals;
    private boolean specifyOrders;
    private boolean specifyProducts;
    private Collection<Party> orgUnits;

    public PrepaidCardsReport(DateTimeInterval dateInterval, boolean specifyOrders, boolean specifyProducts, Collection<Party> orgUnits) {
        // Wraps the single interval so both constructors share the copying, sorting and field
        // setup below.
        this(Collections.singleton(dateInterval), specifyOrders, specifyProducts, orgUnits);
    }

    public PrepaidCardsReport(Collection<DateTimeInterval> dateIntervals,
                              boolean specifyOrders, boolean specifyProducts, Collection<Party> orgUnits) {
        super("/si/quasara/blagajna/sale/report/PrepaidCardsReport.jasper",
                I18n.i18n("PrepaidCardsReport.Title", "Prepaid cards report"));
        // Copying first leaves the caller's collection in its own order; the sorted list feeds
        // both the WHERE condition and the printed includedDateIntervals text.
        this.dateIntervals = new ArrayList<DateTimeInterval>(dateIntervals);
        Collections.sort(this.dateIntervals);
        this.specifyOrders = specifyOrders;
        this.specifyProducts = specifyProducts;
        this.orgUnits = orgUnits;
    }

    @Override
    public Map<String, Object> getParameters() {
        Map<String, Object> parameters = new HashMap<String, Object>();
        try {
            // The compiled subreport is reloaded from the classpath on every call, and a loading
            // failure surfaces as an unchecked RuntimeException wrapping the JRException.
            JasperReport taxesSubReport = (JasperReport) JRLoader.loadObject(getClass()
                    .getResourceAsStream("/si/quasara/blagajna/sale/report/PrepaidCardsTaxesSubReport.jasper"));
            I18n.i18n(taxesSubReport);
            parameters.put("taxesSubReport", taxesSubReport);
        } catch (JRException e) {
            throw new RuntimeException(e);
        }
        parameters.put("printDate", I18n.i18n(new Date(), DateFormatKey.SHORT_DATETIME));
        parameters.put("includedDateIntervals", StringUtils.build(dateIntervals, "\n", "\n", "localizedString"));
        parameters.put("organization", Party.currentOrganizationUnit().getName());
        parameters.put("specifyByOrders", specifyOrders);
        parameters.put("specifyByProducts", specifyProducts);
        // This is the same instance that next() fills, so the subreport reads whatever has been
        // accumulated by the time it runs.
        parameters.put("taxesDataSource", taxesDataSource);
        return parameters;
    }

    @Override
    public JRDataSource getDataSource() {
        // Each call builds a new data source and so runs the query again.
        return new MyDataSource();
    }

    private class MyDataSource implements JRDataSource {

        private Iterator iterator;

        private Object row[];
        private Money creditAmount;
        private Money debitAmount;

        public MyDataSource() {
            // The '' placeholders keep every column at a fixed index whatever the flags: 0 card
            // id, 1 owner name, 2 sum of positive amounts, 3 sum of zero or negative amounts, 4
            // currency, 5 order number, 6 product name, 7 line gross total, 8 tax percentage. With
            // products on, ol.id in the GROUP BY yields one row per order line.
            Query query = getSession().createQuery(
                "SELECT c.cardId, p.name, "+"\n"+
                "SUM(CASE WHEN ce.monetaryChange.amount > 0 THEN ce.monetaryChange.amount ELSE 0 END), "+"\n"+
                "SUM(CASE WHEN ce.monetaryChange.amount <= 0 THEN ce.monetaryChange.amount ELSE 0 END), "+"\n"+
                "ce.monetaryChange.currency "+"\n"+
                (specifyOrders ? ", so.number "+"\n" : ", \'\'") +
                (specifyProducts ? ", pt.name "+"\n" : ", \'\'") +
                (specifyProducts ? ", " + Order.Hql.grossTotalWithBothDiscounts("so", "ol") : ", \'\'") +
                (specifyProducts ? ", ol.taxOnLine.percentage " : ", \'\'") +
                "FROM CardEvent ce "+"\n"+
                "JOIN ce.card c "+"\n"+
                "LEFT JOIN c.party p "+"\n"+
                "LEFT JOIN ce.salesOrder so "+"\n"+
                (specifyProducts ? "LEFT JOIN so.orderLines ol "+"\n" : " ") +
                (specifyProducts ? "LEFT JOIN ol.productType pt "+"\n" : " ") +
                (specifyProducts ? "LEFT JOIN ol.taxOnLine.taxType tt "+"\n" : " ") +
                DateTimeInterval.Hql.createDateIntervalsCondition("WHERE", dateIntervals, "ce.timestamp") +
                " GROUP BY c.cardId, p.name"+"\n"+
                (specifyOrders ? ", so.number" : "") +
                (specifyProducts ? ", pt.name, ol.taxOnLine.percentage, ol.id" : "") +
                ", ce.monetaryChange.currency "+"\n"+
                "ORDER BY c.cardId"+"\n"+
                (specifyOrders ? ", so.number" : "") +
                (specifyProducts ? ", pt.name" : "") +
                ", ce.monetaryChange.currency");
            // Binds the parameters that createDateIntervalsCondition placed in the WHERE clause,
            // so both calls must receive the same interval list.
            DateTimeInterval.Hql.setQueryParameters(query, dateIntervals);
            iterator = query.iterate();
        }

        @Override
        public boolean next() throws JRException {
            if (!iterator.hasNext()) {
                return false;
            }
            row = (Object[])  iterator.next();

            BigDecimal amountFromOrderLines = specifyProducts ? (BigDecimal) row[7] : null;
            // When a line total exists, it replaces whichever sum is non-zero. Without products,
            // sums of 50 and -20 give credit 50 and debit 20. With products, a line totalling 12
            // on a row with sums 0 and -12 gives credit 0 and debit 12.
            creditAmount = new Money(((amountFromOrderLines != null) && (((BigDecimal) row[2]).signum() != 0)) ? amountFromOrderLines : (BigDecimal) row[2], (Currency) row[4]);
            // The debit sum is zero or negative, so it is negated to print as a positive amount;
            // the line total is used as it is.
            debitAmount = new Money(((amountFromOrderLines != null) && (((BigDecimal) row[3]).signum() != 0)) ? amountFromOrderLines : ((BigDecimal) row[3]).negate(), (Currency)  row[4]);

            if(specifyProducts){
                // A null percentage becomes its own map key, later labelled as the no-VAT line.
                BigDecimal taxPercentage = row[8] != null ? (BigDecimal) row[8] : null;
                taxesDataSource.addCredit(taxPercentage, creditAmount);
                taxesDataSource.addDebit(taxPercentage, debitAmount);
            }

            return true;
        }

        @Override
        public Object getFieldValue(JRField field) throws JRException {
            if ("cardId".equals(field.getName())) {
                return row[0];
            } else if ("cardOwner".equals(field.getName())) {
                return row[1];
            } else if ("creditMoneyAmount".equals(field.getName())) {
                return creditAmount;
            } else if ("debitMoneyAmount".equals(field.getName())) {
                return debitAmount;
            } else if ("orderNumber".equals(field.getName())) {
                // Order numbers are returned as strings, and only when orders are itemised and
                // present.
                return specifyOrders && row[5] != null ? row[5].toString() : null;
            } else if ("productName".equals(field.getName())) {
                return specifyProducts ? row[6] : null;
            }
            // Unknown field names yield null rather than an error.
            return null;
        }

    }

    private class TaxesDataSource implements JRRewindableDataSource {

        /**
         * Keyed by tax percentage, and HashMap accepts the null key for untaxed lines. Its
         * iteration order is unspecified, so tax lines print in no set order.
         */
        private Map<BigDecimal, TaxLine> lines = new HashMap<BigDecimal, TaxLine>();
        private Iterator<TaxLine> iterator;
        private TaxLine line;

        /**
         * Creates the TaxLine for a percentage on first use, then adds to it; addDebit does the
         * same for the debit side.
         */
        void addCredit(BigDecimal percentage, Money amount){
            if(!lines.containsKey(percentage))
                lines.put(percentage, new TaxLine(percentage));
            lines.get(percentage).addCredit(amount);
        }

        void addDebit(BigDecimal percentage, Money amount){
            if(!lines.containsKey(percentage))
                lines.put(percentage, new TaxLine(percentage));
            lines.get(percentage).addDebit(amount);
        }

        @Override
        public boolean next() throws JRException {
            // Created on the first call, so reading starts from the lines added up to then;
            // moveFirst replaces it to start over.
            if(iterator == null)
                iterator = lines.values().iterator();
            if (!iterator.hasNext()) {
                return false;
            }
            line = iterator.next();
            return true;
        }

        @Override
        public Object getFieldValue(JRField jrField) throws JRException {
            if("taxTypeName".equals(jrField.getName())){
                // The label is the localized VAT word followed by either the localized no-VAT text
                // or the localized percentage with a percent sign.
                return I18n.i18n("PrepaidCardsReport.Vat") + " " +
                        (line.getPercentage() == null ?
                                I18n.i18n("PrepaidCardsReport.NoVat") :
                                    I18n.i18n(line.getPercentage()) + "%");
            } else if ("creditAmount".equals(jrField.getName())){
                return line.getCredit();
            } else if ("debitAmount".equals(jrField.getName())){
                return line.getDebit();
            }
            return null;
        }

        @Override
        public void moveFirst() throws JRException {
            iterator = lines.values().iterator();
        }

    }

    private class TaxLine{

        private BigDecimal percentage;
        private Money credit = new Money(BigDecimal.ZERO);
        private Money debit = new Money(BigDecimal.ZERO);

        private TaxLine(BigDecimal percentage) {
            this.percentage = percentage;
        }

        /**
         * Totals start at zero, and each addition stores the result of Money.add back into the
         * field.
         */
        public void addCredit(Money amount){
            credit = credit.add(amount);
        }

        public void addDebit(Money amount){
            debit = debit.add(amount);
        }

        public BigDecimal getPercentage() {
            return percentage;
        }

        public Money getCredit() {
            return credit;
        }

        public Money getDebit() {
            return debit;
        }
    }

}
