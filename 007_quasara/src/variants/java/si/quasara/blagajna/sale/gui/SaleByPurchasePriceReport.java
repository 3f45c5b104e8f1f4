/*
 * Builds a Jasper report of non-cancelled invoice lines valued at inventory unit price and grouped
 * by product type over one or more date intervals, with optional grouping by organization unit and
 * by product type group. The constructors sort a copy of the intervals. getParameters fills the
 * header, and getReport sets the page-break flag on the first report group. The inner data source
 * runs the query once and loads every row. As next advances, it adds each row's value and VAT to
 * per-currency grand totals, which getFieldValue returns as text. Row columns are addressed by
 * position, so the select list and the indices in getFieldValue must stay aligned.
 */
package si.quasara.blagajna.sale.gui;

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
import net.sf.jasperreports.engine.JasperReport;

import org.hibernate.Hibernate;
import org.hibernate.Query;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Currency;
import si.quasara.blagajna.common.data.CurrencyUserType;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.report.AbstractReportData;
import si.quasara.blagajna.common.workstation.data.OrganizationUnitSettings;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.statistics.StatisticsUtils;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.util.StringUtils;

/**
 * Prodaja po nabavnih cenah
 */
public class SaleByPurchasePriceReport extends AbstractReportData {

    /**
     * Besides the header flag, this switches on the organization-unit join, column, filter,
     * grouping and ordering. When it is false, organizationUnits is not applied to the query and
     * only appears in the header.
     */
    private boolean showOrgUnits;
    private List<DateTimeInterval> dateIntervals;
    private Collection<Party> organizationUnits;
    private boolean newPagePerOrgUnit;
    private boolean showProductTypes;
    private boolean showProductTypeGroups;

    public SaleByPurchasePriceReport(DateTimeInterval dateInterval, Collection<Party> organizationUnits, boolean showOrgUnits,
                                     boolean newPagePerOrgUnit, boolean showProductTypes, boolean showProductTypeGroups) {
        // Wraps the single interval in a one-element collection so that both constructors share
        // one path.
        this(Collections.singleton(dateInterval), organizationUnits, showOrgUnits, newPagePerOrgUnit, showProductTypes, showProductTypeGroups);
    }
    
    public SaleByPurchasePriceReport(Collection<DateTimeInterval> dateIntervals, Collection<Party> organizationUnits, boolean showOrgUnits,
                                     boolean newPagePerOrgUnit, boolean showProductTypes, boolean showProductTypeGroups) {
        super("/si/quasara/blagajna/sale/report/SaleByPurchasePriceReport.jasper", I18n.i18n("SaleByPurchasePriceReport.Title", "Sale by purchase price"), dateIntervals);

        this.showOrgUnits = showOrgUnits;
        // The collection is copied before sorting so the caller's collection is not reordered;
        // Collections.sort requires DateTimeInterval to be Comparable.
        this.dateIntervals = new ArrayList<DateTimeInterval>(dateIntervals);
        Collections.sort(this.dateIntervals);
        this.organizationUnits = organizationUnits;
        this.newPagePerOrgUnit = newPagePerOrgUnit;
        this.showProductTypes = showProductTypes;
        this.showProductTypeGroups = showProductTypeGroups;
    }

    /** {@inheritDoc} */
    @Override
    public Map<String, Object> getParameters() {
        Map<String, Object> parameters = new HashMap<String, Object>();

        parameters.put("showOrgUnits", showOrgUnits);
        parameters.put("organization", Party.currentOrganizationUnit().getName());
        parameters.put("printDate", I18n.i18n(new Date(), DateFormatKey.SHORT_DATETIME));
        parameters.put("allOrgUnits", StringUtils.build(organizationUnits, "\n", "\n", "name"));
        parameters.put("includedDateIntervals", StringUtils.build(dateIntervals, "\n", "\n", "localizedString"));
        parameters.put("showProductTypes", showProductTypes);
        parameters.put("showProductTypeGroups", showProductTypeGroups);

        return parameters;
    }

    @Override
    public JasperReport getReport() throws JRException {
        JasperReport report = super.getReport();
        // Requires the compiled template to define at least one group, otherwise indexing the
        // group array fails; the flag decides whether that first group starts a new page.
        report.getGroups()[0].setStartNewPage(newPagePerOrgUnit);
        return report;
    }

    @Override
    public JRDataSource getDataSource() {
        return new MyDataSource();
    }

    private class MyDataSource implements JRDataSource {

        private Iterator iterator;
        private Object[] row;
        private Currency currency;
        /**
         * The totals are keyed by currency and grow with each call to next, so a grand-total field
         * read before the last row covers only the rows consumed so far.
         */
        private Map<Currency, Money> grandTotalsMap = new HashMap<Currency, Money>();
        private Map<Currency, Money> grandTotalsVATMap = new HashMap<Currency, Money>();
        private List<Object[]> rows;

        public MyDataSource() {
            // The organization unit's currency is used both as the SQL function argument and for
            // building Money values; getFieldValue also handles it being null.
            currency = OrganizationUnitSettings.getInstance().getCurrency();

            // Columns are 0 product type id, 1 name, 2 summed quantity, 3 summed value (unit value
            // for the type, inventory group, invoice time and currency, times quantity), 4 metric
            // name, 5 input tax percentage, 6 org unit name or the '' placeholder, and 7 to 8
            // group id and name. The placeholder keeps the group columns at 7 and 8. The outer
            // joins keep products that have no tax type or group, which leaves nulls in those
            // columns.
            Query query = getSession().createQuery(
                    	    	      "SELECT pt.id, pt.name, SUM(ol.quantity.amount), SUM(calculate_inventory_unit_value(pt.id, ol.inventory.group.id, " 
                                    + "i.documentTimestamp, :currency) * ol.quantity.amount), pt.metric.name, t.percentage"
                                    + (showOrgUnits ? ", ou.name\n" : ", ''\n" )
                                    + (showProductTypeGroups ? ", ptg.id , ptg.name\n" : "\n" )
                                    + "FROM Invoice i \n"
                                    + (showOrgUnits ?
                                    "JOIN i.order o "
                                + "JOIN o.vendorParty ou \n" : "") 
                                + "JOIN i.orderLines ol\n"
                                + "JOIN ol.productType pt\n"
                                + "LEFT OUTER JOIN pt.inputTaxType t " 
                                + (showProductTypeGroups ? "LEFT OUTER JOIN pt.productTypeGroup ptg \n" : "")
                                + "WHERE i.cancelled = false\n"
                                + (showOrgUnits ? " AND ou IN (:orgUnits)\n" : "")
                                + DateTimeInterval.Hql.createDateIntervalsCondition("AND", dateIntervals, "i.documentTimestamp")
                                + " GROUP BY "
                                + (showOrgUnits ? "ou.name, " : "")
                                + (showProductTypeGroups ? "ptg.id, ptg.name, " : "") 
                                + "pt.id, pt.name, pt.metric.name, t.percentage\n"
                                + "ORDER BY "
                                + (showOrgUnits ? "ou.name, " : "")
                                + (showProductTypeGroups ? "ptg.name," : "")
                                + "pt.name ");

            DateTimeInterval.Hql.setQueryParameters(query, dateIntervals);
            // The currency is bound through the custom user type so Hibernate can pass a Currency
            // value to the SQL function.
            query.setParameter("currency", currency, Hibernate.custom(CurrencyUserType.class));
            if (showOrgUnits) {
                // orgUnits is bound only when the IN clause exists, matching the conditional text
                // built above.
                query.setParameterList("orgUnits", organizationUnits);
            }
            
            rows = query.list();
            iterator = rows.iterator();
        }

        @Override
        public boolean next() throws JRException {
            if (iterator.hasNext()) {
                row = (Object[]) iterator.next();

                // A null sum skips both totals for that row while the row itself is still
                // returned.
                BigDecimal decimalAmount = (BigDecimal) row[3];
                if (decimalAmount != null) {
                    Money amount = new Money(decimalAmount, currency);
                    StatisticsUtils.addAmountToGrandTotals(grandTotalsMap, amount);
                    
                    BigDecimal VATpercentage	= (BigDecimal) row[5];
                    if (VATpercentage != null) {
                        // VAT is the value times the percentage over 100; for example, 200 at 22
                        // gives 200 × 0.22 = 44. Dividing by 100 always terminates, so the
                        // unscaled divide cannot throw.
                        StatisticsUtils.addAmountToGrandTotals(grandTotalsVATMap, amount.multiply(VATpercentage.divide(new BigDecimal(100))));
                    }
                }

                return true;
            }
            return false;
        }

        @Override
        public Object getFieldValue(JRField field) throws JRException {
            // Anything other than BigDecimal in column 3 is treated as a missing price.
            BigDecimal priceAmount = row[3] instanceof BigDecimal ? (BigDecimal)row[3]:null;

            if ("productName".equals(field.getName())) {
                return row[1];
            }
            if ("productId".equals( field.getName())) {
                return row[0];
            }
            if ("orgUnit".equals( field.getName())) {
                // When organization units are not shown, column 6 holds the '' placeholder, so
                // null is returned explicitly.
                return showOrgUnits ? row[6] : null;
            }

            if ("metric".equals(field.getName())) {
                return row[4];
            }
            if ("amount".equals(field.getName())) {
                return I18n.i18nQuantity((BigDecimal) row[2]);
            }
            if ("price".equals(field.getName())) {
                if (priceAmount != null) {
                    if (currency != null) {
                        // Prices are rounded half up to four decimals, so 12.34565 becomes
                        // 12.3457; Money is built without a currency when none is configured.
                        return new Money((priceAmount).setScale(4, BigDecimal.ROUND_HALF_UP), currency);
                    }
                    return new Money((priceAmount).setScale(4, BigDecimal.ROUND_HALF_UP));
                }
                return null;
            }
            if ("VAT".equals(field.getName())) {
                if (priceAmount != null) {
                    BigDecimal vatPercentage = (BigDecimal)row[5];
                    if (vatPercentage != null) {
                        if (currency != null) {
                            // Uses the same formula as the VAT total in next, but rounds to four
                            // decimals; the grand total adds the product without this setScale.
                            return new Money((priceAmount).multiply(vatPercentage.divide(new BigDecimal(100))).setScale(4, BigDecimal.ROUND_HALF_UP), currency);
                        } else {
                            return new Money((priceAmount).multiply(vatPercentage.divide(new BigDecimal(100))).setScale(4, BigDecimal.ROUND_HALF_UP));
                        }
                    }
                }
                return null;
            }
            if ("productTypeGroupId".equals( field.getName())) {
                return showProductTypeGroups ? row[7] : null;
            }
            if ("productTypeGroupName".equals( field.getName())) {
                // A null group name, which comes from the outer join for ungrouped products, is
                // replaced by a localized label.
                return showProductTypeGroups  ? (row[8] == null ? I18n.i18n("ProductTypeSaleReport.NoProductTypeGroup", "* no product type group") : row[8]) : null;
            }
            if ("grandTotalVATSums".equals(field.getName())) {
                // These fields return the totals that have been accumulated up to the current row.
                return StatisticsUtils.generateGrandTotalsString(grandTotalsVATMap);
            }
            if ("grandTotalSums".equals(field.getName())) {
                return StatisticsUtils.generateGrandTotalsString(grandTotalsMap);
            }
            // Any field name not handled above yields null.
            return null;
        }
    }
}
