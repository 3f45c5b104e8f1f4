/*
 * Builds the data for a Jasper prepaid cards report. The constructor fixes the sorted date
 * intervals and the two detail switches. getParameters hands the report its header values and a
 * tax subreport, and getDataSource supplies the rows. Each MyDataSource runs one HQL aggregate
 * over card events and turns each result row into credit, debit and clearance amounts. When
 * products are specified, next() also feeds those amounts into the shared taxesDataSource, which
 * the subreport reads through the parameters map as per-tax-rate totals, so the tax lines hold
 * only rows the main data source has already passed.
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

    /**
     * Shared by getParameters and every MyDataSource of this report, and filled only by
     * MyDataSource.next.
     */
    private final TaxesDataSource taxesDataSource = new TaxesDataSource();
    private List<DateTimeInterval> dateIntervals;
    private boolean specifyOrders;
    private boolean specifyProducts;
    private Collection<Party> orgUnits;

    public PrepaidCardsReport(DateTimeInterval dateInterval, boolean specifyOrders, boolean specifyProducts, Collection<Party> orgUnits) {
        this(Collections.singleton(dateInterval), specifyOrders, specifyProducts, orgUnits);
    }

    public PrepaidCardsReport(Collection<DateTimeInterval> dateIntervals, boolean specifyOrders, boolean specifyProducts, Collection<Party> orgUnits) {
        super("/si/quasara/blagajna/sale/report/PrepaidCardsReport.jasper", I18n.i18n("PrepaidCardsReport.Title", "Prepaid cards report"));
        // Copying into a list lets the sort leave the caller's collection unchanged; the sorted
        // order is used both in the includedDateIntervals parameter and in the HQL condition.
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
            // Loads the compiled subreport from the classpath; a JRException is wrapped in a
            // RuntimeException, so callers of getParameters see an unchecked failure.
            JasperReport taxesSubReport = (JasperReport) JRLoader.loadObject(getClass().getResourceAsStream("/si/quasara/blagajna/sale/report/PrepaidCardsTaxesSubReport.jasper"));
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

        // The subreport gets the same instance that MyDataSource fills, not a copy.
        parameters.put("taxesDataSource", taxesDataSource);

        return parameters;
    }

    @Override
    public JRDataSource getDataSource() {
        return new MyDataSource();
    }

    /**
     * Streams one report row per query result: next() advances and computes the amounts, and
     * getFieldValue answers the report's field names from the current row.
     */
    private class MyDataSource implements JRDataSource {

        private Iterator iterator;
        private Object[] row;
        private Money creditAmount;
        private Money debitAmount;
        private Money clearanceAmount;

        public MyDataSource() {
            // Column positions used by next and getFieldValue are: 0 card id, 1 owner name, 2 sum
            // of positive changes, 3 sum of zero or negative changes tied to a sales order, 4
            // currency, 5 order number, 6 product name, 7 order line gross total, 8 line tax
            // percentage, and 9 sum of negative changes with no sales order. A disabled detail
            // selects a literal '' in its slot, so the positions never shift. With products on,
            // grouping by ol.id makes each order line its own row.
            Query query = getSession().createQuery("SELECT " +
                    "c.cardId, p.name, \n" +
                    "SUM(CASE WHEN ce.monetaryChange.amount > 0 THEN ce.monetaryChange.amount ELSE 0 END), \n" +
                    "SUM(CASE WHEN ce.monetaryChange.amount <= 0 AND so IS NOT NULL THEN ce.monetaryChange.amount ELSE 0 END), \n" +
                    "ce.monetaryChange.currency \n" + (specifyOrders ? ", so.number \n" : ", ''") +
                    (specifyProducts ? ", pt.name \n" : ", ''") +
                    (specifyProducts ? ", " + Order.Hql.grossTotalWithBothDiscounts("so", "ol") : ", ''") +
                    (specifyProducts ? ", ol.taxOnLine.percentage " : ", ''") +
                    ", SUM(CASE WHEN ce.monetaryChange.amount < 0 AND so IS NULL THEN ce.monetaryChange.amount ELSE 0 END)" +
                    "FROM CardEvent ce \n" +
                    "JOIN ce.card c \n" +
                    "LEFT JOIN c.party p \n" +
                    "LEFT JOIN ce.salesOrder so \n" +
                    (specifyProducts ? "LEFT JOIN so.orderLines ol \n" : " ") +
                    (specifyProducts ? "LEFT JOIN ol.productType pt \n" : " ") +
                    (specifyProducts ? "LEFT JOIN ol.taxOnLine.taxType tt \n" : " ")
                    + DateTimeInterval.Hql.createDateIntervalsCondition("WHERE", dateIntervals, "ce.timestamp")
                    + " GROUP BY c.cardId, p.name\n" + (specifyOrders ? ", so.number" : "") + (specifyProducts ? ", pt.name, ol.taxOnLine.percentage, ol.id" : "") + ", ce.monetaryChange.currency \n" +
                    "ORDER BY c.cardId\n" + (specifyOrders ? ", so.number" : "") + (specifyProducts ? ", pt.name" : "") + ", ce.monetaryChange.currency");

            // Binds the values behind the interval condition built above from the same
            // dateIntervals list.
            DateTimeInterval.Hql.setQueryParameters(query, dateIntervals);
            iterator = query.iterate();
        }

        @Override
        public boolean next() throws JRException {
            // At the end it returns false and leaves the last row and amounts in place.
            if (!iterator.hasNext()) return false;
            row = (Object[]) iterator.next();

            // Column 7 is read only with products on, because otherwise it holds '' and the cast
            // would fail.
            BigDecimal amountFromOrderLines = specifyProducts ? (BigDecimal) row[7] : null;
            // A line total replaces the card sum only when that sum is nonzero. With row[7]=4.20,
            // a row[2] of 0 gives a credit of 0, and a row[2] of 10 gives 4.20.
            creditAmount = new Money(
                    amountFromOrderLines != null && ((BigDecimal) row[2]).signum() != 0 ? amountFromOrderLines : (BigDecimal) row[2],
                    (Currency) row[4]);
            // Column 3 is zero or negative, so it is negated to a positive debit, and -12.50
            // becomes 12.50; a line total replaces it without negation.
            debitAmount = new Money(
                    amountFromOrderLines != null && ((BigDecimal) row[3]).signum() != 0 ? amountFromOrderLines : ((BigDecimal) row[3]).negate(),
                    (Currency) row[4]);
            // The whole result is negated, so a column 9 value of -3.00 gives 3.00, and a line
            // total of 4.20 gives -4.20.
            clearanceAmount = new Money(
                    amountFromOrderLines != null && ((BigDecimal) row[9]).signum() != 0 ? amountFromOrderLines : (BigDecimal) row[9],
                    (Currency) row[4]).negate();

            // Only credit and debit reach the tax totals; clearance is left out.
            if (specifyProducts) {
                // A null percentage groups untaxed lines under a null key.
                BigDecimal taxPercentage = row[8] != null ? (BigDecimal) row[8] : null;
                taxesDataSource.addCredit(taxPercentage, creditAmount);
                taxesDataSource.addDebit(taxPercentage, debitAmount);
            }

            return true;
        }

        @Override
        public Object getFieldValue(JRField field) throws JRException {
            // Unknown field names fall through to null. orderNumber is null when orders are not
            // specified or the row has no order number.
            if ("cardId".equals(field.getName())) return row[0];
            else if ("cardOwner".equals(field.getName())) return row[1];
            else if ("creditMoneyAmount".equals(field.getName())) return creditAmount;
            else if ("debitMoneyAmount".equals(field.getName())) return debitAmount;
            else if ("clearanceAmount".equals(field.getName())) return clearanceAmount;
            else if ("orderNumber".equals(field.getName())) return specifyOrders && row[5] != null ? row[5].toString() : null;
            else if ("productName".equals(field.getName())) return specifyProducts ? row[6] : null;

            return null;
        }

    }

    /**
     * It is rewindable so the subreport can read the lines again after moveFirst. Entries come out
     * in HashMap order, not sorted by rate.
     */
    private class TaxesDataSource implements JRRewindableDataSource {

        /**
         * BigDecimal keys compare with equals, which includes scale, so 22 and 22.00 would form
         * separate lines.
         */
        private Map<BigDecimal, TaxLine> lines = new HashMap<BigDecimal, TaxLine>();
        private Iterator<TaxLine> iterator;
        private TaxLine line;

        void addCredit(BigDecimal percentage, Money amount) {
            // Creates the line the first time a percentage is seen, null included.
            if (!lines.containsKey(percentage)) lines.put(percentage, new TaxLine(percentage));
            lines.get(percentage).addCredit(amount);
        }

        void addDebit(BigDecimal percentage, Money amount) {
            if (!lines.containsKey(percentage)) lines.put(percentage, new TaxLine(percentage));
            lines.get(percentage).addDebit(amount);
        }

        @Override
        public boolean next() throws JRException {
            // The iterator is created on the first call, so lines added before the first read are
            // included; after that, only moveFirst picks up a fresh view.
            if (iterator == null) iterator = lines.values().iterator();

            if (!iterator.hasNext()) return false;
            line = iterator.next();

            return true;
        }

        @Override
        public Object getFieldValue(JRField field) throws JRException {
            // A percentage of 22 gives the Vat label, a space, the localized 22 and "%"; null
            // gives the NoVat label in place of the number.
            if ("taxTypeName".equals(field.getName()))
                return I18n.i18n("PrepaidCardsReport.Vat") + " "
                        + (line.getPercentage() == null ? I18n.i18n("PrepaidCardsReport.NoVat") : (I18n.i18n(line.getPercentage()) + "%"));
            else if ("creditAmount".equals(field.getName())) return line.getCredit();
            else if ("debitAmount".equals(field.getName())) return line.getDebit();

            return null;
        }

        @Override
        public void moveFirst() throws JRException {
            // Starts a fresh iterator over the current lines.
            iterator = lines.values().iterator();
        }

    }

    /**
     * Running credit and debit totals for one tax percentage, both starting at zero.
     */
    private class TaxLine {

        private BigDecimal percentage;
        private Money credit = new Money(BigDecimal.ZERO);
        private Money debit = new Money(BigDecimal.ZERO);

        /**
         * Pass 'null' for those without tax specified.
         */
        private TaxLine(BigDecimal percentage) {
            this.percentage = percentage;
        }

        public void addCredit(Money amount) {
            // add returns the sum, which is stored back, so the field is reassigned on each call.
            credit = credit.add(amount);
        }

        public void addDebit(Money amount) {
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
