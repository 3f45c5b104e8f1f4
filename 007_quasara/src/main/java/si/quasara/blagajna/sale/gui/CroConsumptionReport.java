/*
 * Builds the data for a compiled Jasper report that totals the consumption-tax part of sales,
 * grouped by product type group. The constructor does all of the work: it runs one HQL query over
 * non-cancelled invoices in the date interval, optionally limited to the given vendor units. It
 * keeps only lines whose tax type has a consumption component, merges the results into rows, sorts
 * them and wraps them in a one-pass data source. The getters then only return the prepared
 * parameters and data source.
 */
package si.quasara.blagajna.sale.gui;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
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
import si.quasara.blagajna.party.PartyUtils;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.product.data.TaxType;
import si.quasara.blagajna.product.data.TaxTypeGroup;
import si.quasara.common.Triplet;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.util.ReflectionUtils;
import si.quasara.common.util.StringUtils;

public class CroConsumptionReport extends AbstractReportData {
    private Map<String, Object> parameters = new HashMap<String, Object>();
    private JRDataSource dataSource;

    public CroConsumptionReport(List<Party> organizationUnits, DateTimeInterval dateInterval) {
        // The title depends on whether the default party has sub-units. Both keys fall back to the
        // same text.
        super("/si/quasara/blagajna/sale/report/PP-MI-PO_CRO.jasper",
                PartyUtils.findSubUnits(Party.defaultParty()).size() > 0 ?
                        I18n.i18n("VatReport.ReportTitle", "VAT Report") :
                        I18n.i18n("VatReport.ReportTitleSIngleOrgUnit",
                                "VAT Report"),
                dateInterval);

        // Dates are passed to the report as already-formatted short-date strings, and printDate is
        // the time of construction.
        parameters.put("fromDate",
                I18n.i18n(dateInterval.getFromDate(), DateFormatKey.SHORT_DATE));
        parameters.put("toDate", I18n.i18n(dateInterval.getToDate(), DateFormatKey.SHORT_DATE));
        parameters.put("printDate", I18n.i18n(new Date(), DateFormatKey.SHORT_DATE));

        // The loop below reads columns by index: 0 group name, 1 group code, 2 tax type id, 3 net
        // total, 4 tax total, 5 currency. The LEFT JOIN keeps lines whose product type has no
        // group, so name and code may be null.
        Query query = getSession().createQuery("SELECT ptg.name, ptg.code, ol.taxOnLine.taxType.id,\n" +
                Order.Hql.netTotalWithBothDiscounts("o", "ol") + ",\n" + Order.Hql.taxTotal("o", "ol") + ", \n" +
                "ol.grossUnitPrice.currency\n" +
                "FROM Invoice i\n" +
                "JOIN i.order o\n" +
                "JOIN i.orderLines ol\n" +
                "JOIN ol.productType pt\n" +
                "LEFT JOIN pt.productTypeGroup ptg\n" +
                "JOIN o.vendorParty p\n" +
                "JOIN ol.taxOnLine.taxType tt\n" +
                "WHERE i.documentTimestamp BETWEEN :fromDate AND :toDate AND i.cancelled = false\n" +
                (organizationUnits == null ? "" : "AND p IN (:orgUnits)\n") +
                "GROUP BY ptg.id, ptg.name, ptg.code, ol.taxOnLine.taxType.id, ol.grossUnitPrice.currency");

        // The orgUnits parameter exists only when the clause was appended above. A null list means
        // every vendor is included.
        if(organizationUnits != null) {
            query.setParameterList("orgUnits", organizationUnits);
        }
        query.setTimestamp("fromDate", dateInterval.getFromDate());
        query.setTimestamp("toDate", dateInterval.getToDate());

        Map<Triplet<String, TaxType, Currency>, ReportRow> map = new HashMap<Triplet<String, TaxType, Currency>, ReportRow>();
        for(Object[] row : (List<Object[]>) query.list()) {
            String groupName = (String) row[0];
            String aopCode = (String) row[1];
            TaxType taxType = (TaxType) getSession().load(TaxType.class, (Long) row[2]);
            Currency currency = (Currency) row[5];
            Money netTotal = new Money((BigDecimal) row[3], currency);
            Money taxTotal = new Money((BigDecimal) row[4], currency);

            // Either the tax type is itself in the consumption group, or its consumption sub-tax
            // is used. Lines with neither are dropped from the report entirely.
            TaxType consumptionTaxType = taxType.getGroup().equals(TaxTypeGroup.CONSUMPTION) ? taxType :
                    taxType.getSubTaxType(TaxTypeGroup.CONSUMPTION);
            if (consumptionTaxType == null) {
                continue;
            }

            // Only the consumption share of the tax total is kept, while the net total stays the
            // full line net.
            Money subTax = taxType.getSubTax(consumptionTaxType, taxTotal);

            // Rows are keyed by group name, consumption tax type and currency. Different tax types
            // that share a consumption sub-tax merge into one row; the code kept is the one from the
            // first row seen.
            Triplet<String, TaxType, Currency> pair = new Triplet<String, TaxType, Currency>(groupName, consumptionTaxType, currency);
            ReportRow reportRow = map.get(pair);
            if (reportRow == null) {
                reportRow = new ReportRow(groupName, aopCode, consumptionTaxType, netTotal, subTax);
                map.put(pair, reportRow);
            } else {
                reportRow.add(netTotal, subTax);
            }
        }

        // Sorted by group name, then by consumption tax type, which fixes the print order.
        ArrayList<ReportRow> list = new ArrayList<ReportRow>(map.values());
        Collections.sort(list);
        dataSource = new MyDataSource(list);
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
     * Walks the list once and cannot be reset. next() must return true before getFieldValue reads
     * the current row.
     */
    private static class MyDataSource implements JRDataSource {
        private Iterator<ReportRow> iterator;
        private ReportRow reportRow;

        public MyDataSource(List<ReportRow> reportRows) {
            this.iterator = reportRows.iterator();
        }

        @Override
        public boolean next() throws JRException {
            if (iterator.hasNext()) {
                reportRow = iterator.next();
                return true;
            }
            return false;
        }

        @Override
        public Object getFieldValue(JRField field) throws JRException {
            // Report field names are resolved against the current row through its getters, so
            // renaming a getter changes which field it feeds.
            return ReflectionUtils.getValueFromGetter(reportRow, field.getName());
        }
    }

    private static class ReportRow implements Comparable<ReportRow> {
        private String groupName;
        private String aopCode;

        private Money netTotal;
        private TaxType taxType;
        private Money taxTotal;

        private ReportRow(String groupName, String aopCode, TaxType taxType, Money netTotal, Money taxTotal) {
            this.groupName = groupName;
            this.aopCode = aopCode;

            this.netTotal = netTotal;
            this.taxType = taxType;
            this.taxTotal = taxTotal;
        }

        public String getGroupName() {
            return groupName;
        }

        public String getAopCode() {
            return aopCode;
        }

        public Money getNetTotal() {
            return netTotal;
        }

        /**
         * The taxRate field shows the tax type's name, not a numeric percentage.
         */
        public String getTaxRate() {
            return taxType.getName();
        }

        public Money getTaxTotal() {
            return taxTotal;
        }

        /**
         * Same value as getTaxTotal, so both report columns print the consumption sub-tax.
         */
        public Money getPaidTaxTotal() {
            return taxTotal;
        }

        /**
         * Merged rows share a key that includes currency, so both added amounts are in this row's
         * currency.
         */
        public void add(Money netTotal, Money taxTotal) {
            this.netTotal = this.netTotal.add(netTotal);
            this.taxTotal = this.taxTotal.add(taxTotal);
        }

        @Override
        public int compareTo(ReportRow o) {
            // Null group names compare as empty, so ungrouped rows sort first.
            int compare0 = StringUtils.emptyIfNull(groupName).compareTo(StringUtils.emptyIfNull(o.groupName));
            if(compare0 != 0) {
                return compare0;
            }

            return taxType.compareTo(o.taxType);
        }
    }

}
