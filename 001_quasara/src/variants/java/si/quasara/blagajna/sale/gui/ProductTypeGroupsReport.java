/*
 * Supplies data and parameters for a Jasper report that breaks sales of one organization unit down
 * by product type group and tax type over a date interval. The data source runs two HQL
 * aggregations on order lines. One covers uncancelled invoices dated in the interval; the other
 * covers orders created in the interval that have an uncancelled dispatch document but no
 * uncancelled invoice. Rows are sorted by group name and then tax percentage before the report
 * walks them, and each row also feeds a tax totals subreport whose compiled template is passed in
 * the parameters.
 */
package si.quasara.blagajna.sale.gui;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.util.JRLoader;

import org.hibernate.Query;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.report.AbstractReportData;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.order.data.TaxLine;
import si.quasara.blagajna.order.invoice.IteratorDataSource;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.product.data.TaxType;
import si.quasara.blagajna.sale.report.NullTaxType;
import si.quasara.blagajna.sale.report.ZMasterData;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.util.ObjectUtils;

public class ProductTypeGroupsReport extends AbstractReportData {

    private Party organizationUnit;
    private DateTimeInterval dateInterval;
    private ZMasterData zMasterData;
    /**
     * Stands in for a null tax type in query results, so findRow, getTaxName and getPercentage can
     * call methods on every row's tax type.
     */
    private NullTaxType nulltaxType = new NullTaxType();


    public ProductTypeGroupsReport(ZMasterData zMasterData, Party organizationUnit, DateTimeInterval dateInterval) {
        // The main template is the product type groups subreport; the interval goes to the
        // superclass and is also kept here for the queries.
        super("/si/quasara/blagajna/sale/report/ZReportProductTypeGroupsSubReport.jasper", I18n.i18n("ProductTypeGroupsReport.WindowTitle", "ProductType Groups Report"), dateInterval);
        this.organizationUnit = organizationUnit;
        this.dateInterval = dateInterval;
        this.zMasterData = zMasterData;
    }

    @Override
    public JasperReport getReport() throws JRException {
        return super.getReport();
    }

    @Override
    public Map<String, Object> getParameters() {
        try {
            // The tax totals template is loaded and localized on each call; a JRException is
            // rethrown unchecked because getParameters declares none.
            JasperReport taxTotalsReport = loadAndI18nReport("/si/quasara/blagajna/sale/report/ZReportTaxTotalsSubReport.jasper");

            // Labels and the subreport are added to the map that zMasterData returns.
            Map<String, Object> parameters = zMasterData.getParameters();

            parameters.put("itemLabel", I18n.i18n("ProductTypeGroupsReport.ItemLabel", "items"));
            parameters.put("itemLabel", I18n.i18n("ProductTypeGroupsReport.ItemLabel", "items"));
            parameters.put("titleLabel", I18n.i18n("ProductTypeGroupsReport.Title", "Product type groups report"));
            parameters.put("baseLabel", I18n.i18n("ZReportProductTypeGroupsSubReport.Base", "Base:"));
            parameters.put("TaxTotalsSubReport", taxTotalsReport);
            // Taxes are shown only when the default party is VAT liable.
            parameters.put("showTaxes", isDefaultPartyVatLiable());
            return parameters;
        } catch (JRException e) {
            throw new RuntimeException(e);
        }
    }

    private boolean isDefaultPartyVatLiable() {
        return (Party.defaultParty().isVatLiable());
    }

    @Override
    public JRDataSource getDataSource() {
        return new MyDataSource();
    }



    private class MyDataSource implements JRDataSource {
        private MyRow row;
        private Iterator<MyRow> iterator;

        /**
         * All rows are read and sorted once here, when getDataSource creates the source; invoice
         * rows go in first unmerged, then dispatch rows are merged into them by group name and tax
         * type.
         */
        public MyDataSource() {
            List<MyRow> groups = new ArrayList<MyRow>();
            readInvoices(groups);
            readDispatchDocuments(groups);
            sortGroups(groups);
            this.iterator = groups.iterator();
        }

        private void sortGroups(List<MyRow> groups) {
            Collections.sort(groups, new Comparator<MyRow>() {
                @Override
                public int compare(MyRow o1, MyRow o2) {
                    // Orders by group name, then by tax percentage with null taken as zero; for
                    // example Drinks at 9.5 comes before Drinks at 22, and both after Bakery.
                    // String.compareTo compares by character code, so upper case names sort before
                    // lower case ones.
                    if (o1.getGroupName().equals(o2.getGroupName()))
                        return ((BigDecimal) ObjectUtils.coalesce(o1.getPercentage(), BigDecimal.ZERO)).compareTo((BigDecimal) ObjectUtils.coalesce(o2.getPercentage(), BigDecimal.ZERO));
                    else return o1.getGroupName().compareTo(o2.getGroupName());
                }
            });
        }

        private void readDispatchDocuments(List<MyRow> groups) {
            // Covers orders dispatched but not invoiced, so their lines are not counted again by
            // the invoice query; the interval applies to the order creation time rather than to a
            // document date.
            Query dispatchDocumentsQuery = getSession().createQuery(
                    //0                           1                       2               3                 4
                    "SELECT ptg.name, ol.taxOnLine.percentage, tt, SUM(ol.quantity.amount), " +
                            "SUM(" + OrderLine.Hql.grossTotalWithBothDiscounts("o", "ol") + ") " +
                            "FROM Order o " +
                            "JOIN o.orderLines ol " +
                            "JOIN ol.taxOnLine.taxType tt " +
                            "JOIN ol.productType pt " +
                            "LEFT JOIN pt.productTypeGroup ptg " +
                            "WHERE EXISTS (SELECT 1 FROM DispatchDocument dd JOIN dd.dispatchEvent de WHERE dd.cancelled = false AND de.order = o) " + // ni preklican dobavnica
                            " AND NOT EXISTS (SELECT 1 FROM Invoice i WHERE i.cancelled = false AND i.order = o) " + // ni obracunan
                            " AND o.status != 'CANCELLED' " + // ni preklican narocilnica
                            " AND o.vendorParty =:organizationUnit " +
                            DateTimeInterval.Hql.createDateIntervalCondition("AND", dateInterval, "o.createdTimestamp") + " " +
                            "GROUP BY ptg.name, ol.taxOnLine.percentage, tt "
            );
            // setEntity binds the organization unit; the date helper then binds whatever the
            // interval condition added.
            dispatchDocumentsQuery.setEntity("organizationUnit", organizationUnit);
            DateTimeInterval.Hql.setQueryParameters(dispatchDocumentsQuery, dateInterval);

            Iterator dispatchDocumentIterator = dispatchDocumentsQuery.iterate();
            while (dispatchDocumentIterator.hasNext()) {
                Object[] row = (Object[]) dispatchDocumentIterator.next();

                // Lines whose product type has no group get the localized no-group label, so they
                // collect under one name per tax type.
                String groupName = row[0] == null ? I18n.i18n("ProductTypeGroupsReport.NoProductTypeGroup", "No group") : ((String) row[0]);
                BigDecimal taxPercentage = (BigDecimal) row[1];
                TaxType taxType = (TaxType) row[2];
                if (taxType == null) taxType = nulltaxType;
                BigDecimal amount = (BigDecimal) row[3];
                Money grossTotal = new Money((BigDecimal) row[4]);

                // Unlike invoice rows, each dispatch row is merged into a matching row if one
                // exists.
                generateRow(groups, groupName, taxType, amount, grossTotal);
            }
        }

        /**
         * Adds a new row or accumulates into the found one: a row holding quantity 3 and gross
         * 12.20 that receives 2 and 6.10 ends with 5 and 18.30.
         */
        private void generateRow(List<MyRow> groups, String groupName, TaxType taxType, BigDecimal amount, Money grossTotal) {
            MyRow myRow = findRow(groups, groupName, taxType);

            if (myRow == null) {
                groups.add(new MyRow(groupName, amount, grossTotal, taxType));
            } else {
                myRow.add(amount, grossTotal);
            }
        }

        /**
         * Linear search returning the first row whose group name and tax type are both equal, the
         * tax type compared by TaxType.equals; null when none match.
         */
        private MyRow findRow(List<MyRow> groups, String groupName, TaxType taxType) {
            for (MyRow myRow : groups) {
                boolean groupNameEquals = myRow.getGroupName().equals(groupName);
                boolean taxTypeEquals = myRow.getTaxType().equals(taxType);
                if (groupNameEquals && taxTypeEquals) return myRow;
            }
            return null;
        }

        private void readInvoices(List<MyRow> groups) {
            // Sums uncancelled invoice lines by group name, tax percentage and tax type, with the
            // interval applied to the invoice document time; its ORDER BY has no lasting effect
            // since sortGroups reorders all rows afterwards.
            Query invoicesQuery = getSession().createQuery(
                    //0                           1                       2               3                 4
                    "SELECT ptg.name, ol.taxOnLine.percentage, tt, SUM(ol.quantity.amount), " +
                            "SUM(" + OrderLine.Hql.grossTotalWithBothDiscounts("o", "ol") + ") " +
                            "FROM Invoice i " +
                            "JOIN i.orderLines ol " +
                            "JOIN ol.taxOnLine.taxType tt " +
                            "JOIN ol.order o " +
                            "JOIN ol.productType pt " +
                            "LEFT JOIN pt.productTypeGroup ptg " +
                            "WHERE i.cancelled = false " +
                            " AND o.vendorParty = :organizationUnit " +
                            DateTimeInterval.Hql.createDateIntervalCondition("AND", dateInterval, "i.documentTimestamp") + " " +
                            "GROUP BY ptg.name, ol.taxOnLine.percentage, tt " +
                            "ORDER BY ptg.name"
            );
            invoicesQuery.setEntity("organizationUnit", organizationUnit);
            DateTimeInterval.Hql.setQueryParameters(invoicesQuery, dateInterval);

            Iterator invoiceIterator = invoicesQuery.iterate();
            while (invoiceIterator.hasNext()) {
                Object[] row = (Object[]) invoiceIterator.next();

                String groupName = row[0] == null ? I18n.i18n("ProductTypeGroupsReport.NoProductTypeGroup", "No group") : ((String) row[0]);
                BigDecimal taxPercentage =  (BigDecimal) row[1];
                TaxType taxType = (TaxType) row[2];
                if (taxType == null) taxType = nulltaxType;
                BigDecimal amount = (BigDecimal) row[3];
                Money grossTotal = new Money((BigDecimal) row[4]);

                // Added without findRow, so invoice results stay separate rows even where two
                // share a group name and tax type.
                groups.add(new MyRow(groupName, amount, grossTotal, taxType));
            }
        }

        @Override
        public boolean next() throws JRException {
            // Returns false once all rows are used; otherwise row becomes the current row that
            // getFieldValue reads.
            if (!iterator.hasNext()) return false;
            row = iterator.next();
            return true;
        }

        @Override
        public Object getFieldValue(JRField field) throws JRException {
            // Matches the field names of the report template; amount is formatted through I18n,
            // taxBase is rounded, and an unknown field yields null. Only valid after next has
            // returned true, since row is null before that.
            if ("productTypeGroupName".equals(field.getName())) {
                return row.getGroupName();
            } else if ("amount".equals(field.getName())) {
                return I18n.i18n(row.getAmount());
            } else if ("taxName".equals(field.getName())) {
                return row.getTaxName();
            } else if ("grossTotal".equals(field.getName())) {
                return row.getGrossTotal();
            } else if ("taxBase".equals(field.getName())) {
                return row.getTaxBase().round();
            } else if ("taxTotalsDataSource".equals(field.getName())) {
                return getTaxTotalsSubReportData(row.getTaxLine());
            }
            return null;
        }

        private Object getTaxTotalsSubReportData(TaxLine taxLine) {
            // Wraps the row's tax totals in a subreport data source; every entry gets the same
            // localized VAT label and its amount is rounded and formatted.
            List<TaxLine.TaxAmount> totals = taxLine.getTaxTotals();
            return new IteratorDataSource<TaxLine.TaxAmount>(totals) {
                @Override
                public Object getFieldValue(JRField jrField) throws JRException {
                    TaxLine.TaxAmount taxAmountLine = getCurrentElement();
                    if ("taxTypeName".equals(jrField.getName())) {
                        return I18n.i18n("ZReportData.TaxAmountLabel", "Vat amount:");
                    } else if ("taxTotal".equals(jrField.getName())) {
                        return I18n.i18n(taxAmountLine.getAmount().round());
                    }
                    return null;
                }
            };
        }
    }

    static JasperReport loadAndI18nReport(String reportPath) throws JRException {
        // Loads the compiled template from the classpath relative to this class and localizes its
        // texts before returning it.
        JasperReport jasperReport = (JasperReport) JRLoader.loadObject(ProductTypeGroupsReport.class.getResourceAsStream(reportPath));
        I18n.i18n(jasperReport);
        return jasperReport;
    }

    /**
     * One report line per group name and tax type. Quantity and gross are accumulated by add,
     * while tax base, tax amount and the reported gross total are derived from a TaxLine built
     * from the tax type and the accumulated gross.
     */
    private class MyRow {
        private String groupName;
        private BigDecimal amount;
        private Money grossTotal;
        private TaxType taxType;

        private MyRow(String groupName, BigDecimal amount, Money grossTotal, TaxType taxType) {
            this.groupName = groupName;
            this.amount = amount;
            this.grossTotal = grossTotal;
            this.taxType = taxType;
        }

        public String getGroupName() {
            return groupName;
        }

        public BigDecimal getAmount() {
            return amount;
        }

        public Money getGrossTotal() {
            // Recomputed as tax base plus tax amount from the TaxLine, not read from the stored
            // grossTotal field.
            return getTaxBase().add(getTaxAmount());
        }

        public String getTaxName() {
            return taxType.getName();
        }

        public BigDecimal getPercentage() {
            return taxType.getPercentage();
        }

        public Money getTaxBase() {
            return getTaxLine().getNetTotal();
        }

        public Money getTaxAmount() {
            return getTaxLine().getTaxTotal();
        }

        public void add(BigDecimal amount, Money grossTotal) {
            this.amount = this.amount.add(amount);
            this.grossTotal = this.grossTotal.add(grossTotal);
        }

        public TaxType getTaxType() {
            return taxType;
        }

        public TaxLine getTaxLine() {
            // A new TaxLine is built on every call, so getTaxBase, getTaxAmount and getGrossTotal
            // each build their own from the same tax type and gross.
            return new TaxLine(taxType, grossTotal);
        }
    }
}
