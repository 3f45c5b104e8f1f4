/*
 * Produces the Jasper parameters and data for a book of received invoices. It makes one row per
 * non-cancelled received invoice whose received date falls in the interval, with net and tax
 * amounts spread into numbered columns. The constructor fixes the high and low VAT rates from the
 * interval's start date. getDataSource builds MyDataSource, which runs one grouped HQL query and
 * folds its result rows into one ReportRow per invoice id through addAmount. The rows are then
 * sorted, and Jasper reads them through getFieldValue.
 */
package si.quasara.blagajna.sale.gui;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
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
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.VatPayerType;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.data.PurchaseItemType;
import si.quasara.blagajna.order.data.PurchaseOrderTurnoverType;
import si.quasara.blagajna.order.gui.DocumentNumber;
import si.quasara.blagajna.order.invoice.IteratorDataSource;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.product.data.ProductTypeType;
import si.quasara.blagajna.vatchanger.VatChangeManager;
import si.quasara.common.UserException;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.util.DateUtils;
import si.quasara.common.util.ReflectionUtils;
import si.quasara.common.util.StringUtils;

public class BookOfReceivedInvoicesReport extends AbstractReportData {
    private static final DateFormat DATE_FORMAT = new SimpleDateFormat("dd-MM-yyyy");
    private BigDecimal hiVatPercentage;
    private BigDecimal loVatPercentage;
    private DateTimeInterval dateInterval;
    /**
     * The same map is refilled on each getParameters call, so repeated calls overwrite the same
     * keys rather than adding new ones.
     */
    Map<String, Object> parameters = new HashMap<String, Object>();
    private List<Party> organizationUnits;

    public BookOfReceivedInvoicesReport(DateTimeInterval dateInterval, List<Party> organizationUnits) {
        super(
                "/si/quasara/blagajna/sale/report/BookOfReceivedInvoicesReport.jasper",
                I18n.i18n("BookOfReceivedInvoicesReport.Title", "Book of received invoices")
        );

        VatChangeManager vatChangeManager = VatChangeManager.getInstance();
        // Validation runs before the rates are read. Both rates come from the from date only, so
        // every line in the interval is classified against this one pair.
        vatChangeManager.validateDateIntervalForStatisticsConsistency(dateInterval);
        hiVatPercentage = vatChangeManager.getHiVatPercentage(dateInterval.getFromDate());
        loVatPercentage = vatChangeManager.getLoVatPercentage(dateInterval.getFromDate());
        this.dateInterval = dateInterval;
        this.organizationUnits = organizationUnits;
    }

    @Override
    public Map<String, Object> getParameters() {
        // Header values: formatted interval bounds, the units' names separated by newlines, and
        // both VAT rates as percent labels.
        parameters.put("fromDate", I18n.i18n(dateInterval.getFromDate(), DateFormatKey.SHORT_DATE));
        parameters.put("toDate", I18n.i18n(dateInterval.getToDate(), DateFormatKey.SHORT_DATE));
        parameters.put("allOrgUnits", StringUtils.build(organizationUnits, "\n", "\n", "name"));
        parameters.put("loVatLabel", I18n.i18n(loVatPercentage) + "%");
        parameters.put("hiVatLabel", I18n.i18n(hiVatPercentage) + "%");
        return parameters;
    }

    @Override
    public JRDataSource getDataSource() {
        // A new data source is built on each call, so the query runs again every time.
        return new MyDataSource();
    }

    private class MyDataSource extends IteratorDataSource<ReportRow> {
        public MyDataSource() {
            // Merges query rows by invoice id. The GROUP BY yields one row per invoice for each
            // distinct combination of turnover type, item type, product type, tax percentage,
            // deductibility and currency, so one invoice can arrive as several rows.
            Map<Long, ReportRow> idToRowMap = new HashMap<Long, ReportRow>();

            Query query = getSession().createQuery(new StringBuilder()
                    .append("SELECT ri.id, ri.number, ri.invoiceReceivedDate, ri.documentTimestamp, ")
                    .append("v.name, v.vatNumber, o.purchaseOrderTurnoverType, ol.purchaseItemType, ")
                    .append("pt.type, ol.taxOnLine.percentage, ol.vatDeductible, ol.grossUnitPrice.currency, ")
                    .append(Order.Hql.netTotalWithOnlyOrderLineDiscount("o", "ol")).append(", ")
                    .append(Order.Hql.taxTotalWithOnlyOrderLineDiscount("o", "ol")).append(" ")
                    .append("FROM ReceivedInvoice ri ")
                    .append("JOIN ri.orderLines ol ")
                    .append("JOIN ol.order o ")
                    .append("JOIN ol.productType pt ")
                    .append("JOIN o.vendor v ")
                    .append("WHERE ri.cancelled = false ")
                    .append(DateTimeInterval.Hql.createDateIntervalCondition("AND", dateInterval, " ri.invoiceReceivedDate"))
                    .append(" ")
                    .append("GROUP BY ri.id, ri.number, ri.invoiceReceivedDate, ri.documentTimestamp, ")
                    .append("v.name, v.vatNumber, o.purchaseOrderTurnoverType, ol.purchaseItemType, ")
                    .append("pt.type, ol.taxOnLine.percentage, ol.vatDeductible, ol.grossUnitPrice.currency")
                    .toString());

            // Binds the parameters used by the interval condition appended above; this must happen
            // before query.list().
            DateTimeInterval.Hql.setQueryParameters(query, dateInterval);

            // The array indexes follow the SELECT order: 0 to 5 are invoice and vendor header
            // data, 6 to 11 classify the line, 12 and 13 are the net and tax sums.
            for (Object[] row : (List<Object[]>) query.list()) {
                Long receivedInvoiceId = (Long) row[0];

                // Header fields are taken from the first row seen for an invoice. Later rows for
                // the same id only add amounts.
                ReportRow reportRow = idToRowMap.get(receivedInvoiceId);
                if (reportRow == null) {
                    DocumentNumber invoiceNumber = (DocumentNumber) row[1];
                    Date invoiceReceivedDate = (Date) row[2];
                    Date invoiceDate = (Date) row[3];
                    String vendorName = (String) row[4];
                    String vendorVatNumber = (String) row[5];

                    reportRow = new ReportRow(
                            invoiceNumber, invoiceReceivedDate, invoiceDate, vendorName, vendorVatNumber);
                    idToRowMap.put(receivedInvoiceId, reportRow);
                }

                PurchaseOrderTurnoverType turnoverType = (PurchaseOrderTurnoverType) row[6];
                PurchaseItemType itemType = (PurchaseItemType) row[7];
                ProductTypeType productTypeType = (ProductTypeType) row[8];
                BigDecimal taxPercentage = (BigDecimal) row[9];
                boolean vatDeductible = (Boolean) row[10];

                Currency currency = (Currency) row[11];
                // Both sums are wrapped as Money in the line's currency before they are added to a
                // column.
                Money netTotal = new Money((BigDecimal) row[12], currency);
                Money taxTotal = new Money((BigDecimal) row[13], currency);

                reportRow.addAmount(turnoverType, itemType, productTypeType, vatDeductible, taxPercentage, taxTotal, netTotal);
            }

            // The HashMap values have no defined order, so the list is sorted with
            // ReportRow.compareTo before iteration.
            List<ReportRow> list = new ArrayList<ReportRow>(idToRowMap.values());
            Collections.sort(list);

            setIterator(list.iterator());
        }

        @Override
        public Object getFieldValue(JRField field) throws JRException {
            ReportRow currentRow = getCurrentElement();
            String fieldName = field.getName();
            // A field such as "amount17a" maps to column key "17a". A column that never received
            // an amount yields null.
            if (fieldName.startsWith("amount")) {
                String columnNumber = fieldName.substring("amount".length());
                return currentRow.getAmount(columnNumber);
            } else {
                //Preberem vrednost s call-anjem getterja
                return ReflectionUtils.getValueFromGetter(currentRow, fieldName);
            }
        }
    }

    /**
     * Holds one received invoice's header data plus a map from column key to the Money summed into
     * that column across its grouped query rows.
     */
    private class ReportRow implements Comparable<ReportRow> {
        private DocumentNumber invoiceNumber;
        private Date invoiceReceivedDate;
        private Date documentDate;
        private String vendorName;
        private String vendorVatNumber;
        private Money grossTotal = new Money(BigDecimal.ZERO);
        private Map<String, Money> amounts = new HashMap<String, Money>();

        public ReportRow(DocumentNumber invoiceNumber, Date invoiceReceivedDate, Date documentDate, String vendorName, String vendorVatNumber) {
            this.invoiceNumber = invoiceNumber;
            this.invoiceReceivedDate = invoiceReceivedDate;
            this.documentDate = documentDate;
            this.vendorName = vendorName;
            this.vendorVatNumber = vendorVatNumber;
        }

        public String getDocumentNumber() {
            return invoiceNumber.getFullNumber();
        }

        /**
         * The month is DateUtils.getMonth plus one. One-month VAT payers get that month twice, so
         * May gives "0505". Otherwise the quarter's first and last months are returned, so May
         * gives "0406".
         */
        public String getTaxInterval() {
            int month = DateUtils.getMonth(getDocumentReceivedDate()) + 1;
            if (GlobalSettings.getInstance().getVatPayerType() == VatPayerType.ONE_MONTH) {
                String monthStr = addLeadingZero(month);
                return monthStr + monthStr;
            } else {
                // (month - 1) % 3 is the offset into the quarter. For month 5 the offset is 1,
                // giving start 4 and end 6; for month 12 the offset is 2, giving "1012".
                String monthStr1 = addLeadingZero(month - ((month - 1) % 3));
                String monthStr2 = addLeadingZero(month - ((month - 1) % 3) + 2);
                return monthStr1 + monthStr2;
            }
        }

        private String addLeadingZero(int month) {
            return StringUtils.leftPad("" + month, 2, '0');
        }

        /**
         * The bookkeeping date is reported as the same value as the received date.
         */
        public Date getBookKeepingDate() {
            return invoiceReceivedDate;
        }

        public Date getDocumentReceivedDate() {
            return invoiceReceivedDate;
        }

        public Date getDocumentDate() {
            return documentDate;
        }

        public String getVendorName() {
            return vendorName;
        }

        public String getVendorVatNumber() {
            return vendorVatNumber;
        }

        public Money getGrossTotal() {
            return grossTotal;
        }

        /**
         * Rows with no received date sort first. Two such rows are ordered by vendor name, with a
         * null name treated as empty. Rows with equal dates are ordered by full document number
         * string.
         */
        @Override
        public int compareTo(ReportRow o) {

            if (getDocumentReceivedDate() == null && o.getDocumentReceivedDate() == null) {
                return StringUtils.emptyIfNull(getVendorName()).compareTo(StringUtils.emptyIfNull(o.getVendorName()));
            }
            if (getDocumentReceivedDate() == null) return -1;
            if (o.getDocumentReceivedDate() == null) return 1;

            if (getDocumentReceivedDate().compareTo(o.getDocumentReceivedDate()) == 0) {
                return getDocumentNumber().compareTo(o.getDocumentNumber());
            }
            return getDocumentReceivedDate().compareTo(o.getDocumentReceivedDate());

        }

        /**
         * Zero or null tax puts the net amount into 14, and also into 15 for real estate or 16 for
         * fixed assets. Otherwise the net amount goes into a turnover column (8, 9, or 10/11 for
         * goods/services), then into 12 or 13 by item type, and the tax goes into a rate column.
         * Example: a deductible local line at the high rate with net 100 and tax 20 adds 100 to
         * columns 8 and 20 to column 18.
         */
        public void addAmount(PurchaseOrderTurnoverType turnoverType, PurchaseItemType itemType, ProductTypeType productTypeType, boolean vatDeductible, BigDecimal taxPercentage, Money taxTotal, Money netTotal) {

            if (isZeroPercentOrNull(taxPercentage)) {
                addAmountToColumn("14", netTotal);
                if (itemType == PurchaseItemType.REAL_ESTATE) {
                    addAmountToColumn("15", netTotal);
                } else if (itemType == PurchaseItemType.FIXED_ASSET) {
                    addAmountToColumn("16", netTotal);
                }
            } else {
                // Turnover types other than these three add to no turnover column, but the
                // item-type and tax columns below are still filled.
                switch (turnoverType) {
                    case LOCAL:
                        addAmountToColumn("8", netTotal);
                        break;
                    case LOCAL_WITH_REVERSE_VAT:
                        addAmountToColumn("9", netTotal);
                        break;
                    case INTRA_COMMUNITY_ACQUISITION:
                        addAmountToColumn(productTypeType.isService() ? "11" : "10", netTotal);
                        break;
                }

                if (itemType == PurchaseItemType.REAL_ESTATE) {
                    addAmountToColumn("12", netTotal);
                } else if (itemType == PurchaseItemType.FIXED_ASSET) {
                    addAmountToColumn("13", netTotal);
                }

                // compareTo ignores scale, so a stored 8.00 still matches 8. A non-deductible line
                // goes to 17a or 17b instead of 18 or 19.
                if (isHiPercentVat(taxPercentage)) {
                    addAmountToColumn(vatDeductible ? "18" : "17a", taxTotal);
                } else if (isLoPercentVat(taxPercentage)) {
                    addAmountToColumn(vatDeductible ? "19" : "17b", taxTotal);
                } else if (is8Percent(taxPercentage)) {
                    addAmountToColumn("20", taxTotal);
                } else {
                    // An unmatched nonzero rate aborts building the whole data source, so the
                    // report cannot be produced until the rate is known.
                    throw new UserException("Unknown tax percentage: " + taxPercentage);
                }
            }
        }

        private boolean isZeroPercentOrNull(BigDecimal taxPercentage) {
            return taxPercentage == null || taxPercentage.compareTo(BigDecimal.ZERO) == 0;
        }

        private boolean isHiPercentVat(BigDecimal taxPercentage) {
            return taxPercentage.compareTo(hiVatPercentage) == 0;
        }

        private boolean isLoPercentVat(BigDecimal taxPercentage) {
            return taxPercentage.compareTo(loVatPercentage) == 0;
        }

        private boolean is8Percent(BigDecimal taxPercentage) {
            return taxPercentage.compareTo(new BigDecimal(8)) == 0;
        }

        /**
         * The first amount for a column is stored as given; later amounts are summed with
         * Money.add.
         */
        private void addAmountToColumn(String columnNumber, Money amount) {
            Money currentAmount = amounts.get(columnNumber);
            if (currentAmount == null) {
                amounts.put(columnNumber, amount);
            } else {
                amounts.put(columnNumber, currentAmount.add(amount));
            }
        }

        public Money getAmount(String columnNumber) {
            return amounts.get(columnNumber);
        }
    }
}
