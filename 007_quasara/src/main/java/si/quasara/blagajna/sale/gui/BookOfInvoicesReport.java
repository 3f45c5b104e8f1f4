/*
 * Builds the parameters and row data for a Jasper book-of-invoices report over a date interval and
 * a list of organisation units. getDataSource creates an inner data source whose constructor runs
 * Hibernate queries for VAT invoices, for advance payment documents and their negated counterparts
 * when asked, and for non-VAT invoices. Each result line feeds a Row that splits gross amounts
 * into buckets by turnover type and tax rate. All queries share one reference currency and one set
 * of seen tax percentages, so mixed currencies or more than three non-zero rates are rejected. The
 * rows are then sorted by date and number and handed to Jasper field by field.
 */
package si.quasara.blagajna.sale.gui;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JComponent;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRField;

import org.hibernate.Query;
import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Currency;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.report.AbstractReportData;
import si.quasara.blagajna.common.workstation.data.GlobalSettings;
import si.quasara.blagajna.common.workstation.data.VatPayerType;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.data.SalesOrderTurnoverType;
import si.quasara.blagajna.order.data.TaxLine;
import si.quasara.blagajna.order.gui.DocumentNumber;
import si.quasara.blagajna.order.invoice.IteratorDataSource;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.product.data.TaxTypeMapper;
import si.quasara.blagajna.vatchanger.VatChangeManager;
import si.quasara.common.UserException;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.util.DateUtils;
import si.quasara.common.util.StringUtils;

/**
 * Kniga računov.
 */
public class BookOfInvoicesReport extends AbstractReportData {

    /**
     * Period of the report; it drives the parameter labels and the date condition in every query.
     */
    private DateTimeInterval dateInterval;

    /**
     * Reused across calls: each getParameters call overwrites the same keys in this one map and
     * returns it.
     */
    Map<String, Object> parameters = new HashMap<>();

    /**
     * Bound as the orgUnits list parameter in every query to match the order's vendor party, and
     * listed by name in the allOrgUnits parameter.
     */
    private List<Party> organizationUnits;

    /**
     * Replaced by a freshly loaded data source on every getDataSource call.
     */
    private MyDataSource myDataSource;

    /**
     * Picks the invoice date column for the invoice queries only; advance payment documents are
     * always filtered by their own document timestamp.
     */
    private boolean byInvoiceDate;		// true - prikazujemo po datumu računa, false - prikazujemo po datumu DDV

    /**
     * When set, each day row of non-VAT invoices shows the lowest and highest invoice number of
     * that day instead of an empty number.
     */
    private boolean fromToInvoiceNumbersOptionSelected;

    /**
     * Formats the date that serves as the document number of the day rows for non-VAT invoices,
     * e.g. "05-03-2015".
     */
    public static SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");

    /**
     * When set, the data source adds one positive row per advance payment document and matching
     * negative rows dated by the linked invoices.
     */
    private boolean includeAdvancePayments;

    /**
     * Assigned when the data source is built and read by TaxSummary.add to resolve a tax type for
     * a percentage, so it must be set before any Row receives amounts.
     */
    public TaxTypeMapper taxTypeMapper;

    /**
     * Passes the compiled report path, the translated title and the interval to the base class.
     */
    public BookOfInvoicesReport(DateTimeInterval dateInterval, List<Party> organizationUnits, boolean byInvoiceDate,
                                boolean fromToInvoiceNumbersOptionSelected, boolean includeAdvancePayments, JComponent parentComponent) {
        super("/si/quasara/blagajna/sale/report/BookOfInvoicesReport.jasper", I18n.i18n(
                "BookOfInvoicesReport.Title", "Book of invoices"), dateInterval);
        // Validates the interval with the VAT change manager before any state is stored, so a
        // rejected interval leaves no report object.
        VatChangeManager.getInstance().validateDateIntervalForStatisticsConsistency(dateInterval);
        this.dateInterval = dateInterval;
        this.organizationUnits = organizationUnits;
        this.byInvoiceDate = byInvoiceDate;
        this.fromToInvoiceNumbersOptionSelected = fromToInvoiceNumbersOptionSelected;
        this.includeAdvancePayments = includeAdvancePayments;
    }

    @Override
    public Map<String, Object> getParameters() {
        // Both bounds are rendered with the zero-padded short date-time format of the current
        // locale.
        parameters.put("fromDate", I18n.i18n(dateInterval.getFromDate(), DateFormatKey.SHORT_DATETIME_ZEROPAD));
        parameters.put("toDate", I18n.i18n(dateInterval.getToDate(), DateFormatKey.SHORT_DATETIME_ZEROPAD));
        // Each unit name is followed by "; ", so units A and B give "A; B; ".
        StringBuilder allSelectedOrgUnits = new StringBuilder();
        for (Party organizationUnit : organizationUnits) {
            allSelectedOrgUnits.append(organizationUnit.getName() + "; ");
        }
        parameters.put("allOrgUnits", allSelectedOrgUnits.toString());
        // The three VAT labels use the percentages in force on the first day of the interval only,
        // followed by a percent sign.
        parameters.put("loVatLabel", I18n.i18n(VatChangeManager.getInstance().getLoVatPercentage(
                dateInterval.getFromDate())) + "%");
        parameters.put("specialLoVatLabel", I18n.i18n(VatChangeManager.getInstance().getSpecialLoVatPercentage(
                dateInterval.getFromDate())) + "%");
        parameters.put("hiVatLabel", I18n.i18n(VatChangeManager.getInstance().getHiVatPercentage(
                dateInterval.getFromDate())) + "%");
        // Label tells the reader which date column the invoice rows were selected by.
        parameters.put("byInvoiceOrByVatDateLabel", byInvoiceDate ?
                I18n.i18n("BookOfInvoicesReportForm.ByInvoiceDate", "By invoice date") :
                I18n.i18n("BookOfInvoicesReportForm.ByVatDate", "By VAT date"));
        // Empty string rather than null when advance payments are excluded, so the report prints
        // nothing.
        parameters.put("includeAdvancedPaymentsLabel", includeAdvancePayments ? I18n.i18n(
                "BookOfInvoicesReportForm.IncludedAdvancePayments", "Included advance payments") : "");
        return parameters;
    }

    /**
     * Each call rebuilds the data source, which reruns all queries against the current session.
     */
    @Override
    public JRDataSource getDataSource() {
        myDataSource = new MyDataSource();
        return myDataSource;
    }

    /**
     * Loads all rows eagerly in its constructor and then iterates them for Jasper;
     * getCurrentElement yields the Row for each field lookup.
     */
    private class MyDataSource extends IteratorDataSource<Row> {

        // vse valute morajo biti enake
        private Currency testCurrency;

        /**
         * Order matters: VAT invoices first, then advance payment rows, then non-VAT day rows; the
         * stable sort afterwards keeps this order among rows with equal date and number.
         */
        public MyDataSource() {
            // Must run before any query is processed, because TaxSummary.add uses the mapper as
            // soon as the first Row receives an amount.
            taxTypeMapper = new TaxTypeMapper(BookOfInvoicesReport.this.getSession());
            // Collects every tax percentage seen by any of the queries, for the check on the
            // number of distinct rates.
            Set<BigDecimal> taxes = new HashSet<>();
            List<Row> rows = processOriginalInvoices(BookOfInvoicesReport.this.getSession(), taxes);
            // Adds positive rows for the advance documents and negative rows dated by their
            // invoices, so each advance appears once as paid and once as consumed.
            if (includeAdvancePayments) {
                rows.addAll(processAdvancePaymentDocuments(BookOfInvoicesReport.this.getSession(), taxes));
                rows.addAll(subtractAdvancePaymentDocuments(BookOfInvoicesReport.this.getSession(), taxes));
            }
            // Non-VAT invoices come last and are collapsed into one row per day.
            rows.addAll(processUnoriginalInvoices(BookOfInvoicesReport.this.getSession(), taxes));
            // Runs after all queries so that the limit applies to the union of rates from every
            // row type.
            checkForTooManyTaxRates(taxes);
            // Rows come out of hash maps in no fixed order, so sorting is what gives the report
            // its date order.
            sortInvoiceSummaries(rows);
            setIterator(rows.iterator());
        }

        /**
         * Sorts in place with Collections.sort, which is stable, so rows that compare equal keep
         * the order in which they were added.
         */
        private void sortInvoiceSummaries(List<Row> summaries) {
            Collections.sort(summaries, new Comparator<Row>() {

                @Override
                public int compare(Row o1, Row o2) {
                    // Rows without a timestamp come first; two such rows compare equal.
                    if (o1.getDocumentTimestamp() == null && o2.getDocumentTimestamp() == null) {
                        return 0;
                    }
                    // o1 null and o2 dated gives -1, placing the undated row first.
                    if (o1.getDocumentTimestamp() == null) {
                        return -1;
                    }
                    if (o2.getDocumentTimestamp() == null) {
                        return 1;
                    }
                    // najprej sortiramo po datumih
                    int compare0 = o1.getDocumentTimestamp().compareTo(o2.getDocumentTimestamp());
                    if (compare0 != 0) {
                        return compare0;
                    }
                    // ce je datum enak, potem sortiramo po stevilkah
                    return o1.documentNumber.compareTo(o2.documentNumber);
                }
            });
        }

        /**
         * Allows three rates plus one extra slot for each null or zero entry, because zero-rated
         * amounts do not use a rate column.
         */
        private void checkForTooManyTaxRates(Set<BigDecimal> taxes) {
            int nullTaxCount = 0;
            for (BigDecimal percentage : taxes) {
                // Null and zero are both counted, since processQuery may put a null percentage
                // into the set for non-taxable turnover types.
                if (percentage == null || percentage.compareTo(BigDecimal.ZERO) == 0) {
                    nullTaxCount++;
                }
            }
            // Example: {null, 0, 9.5, 22} gives nullTaxCount 2 and allowedTaxCount 5, so 4 entries
            // pass; {5, 8.5, 9.5, 22} gives 3 allowed and 4 entries, so it throws.
            int allowedTaxCount = 3 + nullTaxCount;
            if (taxes.size() > allowedTaxCount) {
                throw new UserException(I18n.i18n("BookOfInvoicesReport.TooManyTaxes",
                        "Your invoices have more than three different tax types. Book of invoices can only contain three different tax rates."));
            }
        }

        /**
         * Builds one Row per calendar day for cancelled-free non-VAT invoices, summing the line
         * totals of all invoices of that day by tax percentage.
         */
        private List<Row> processUnoriginalInvoices(Session session, Set<BigDecimal> taxes) {
            // neoriginalni racuni
            Query invoicesQuery = session.createQuery("SELECT ol.taxOnLine.percentage,\n"
                            + Order.Hql.grossTotalWithBothDiscounts("o2", "ol")
                            + ", ol.grossUnitPrice.currency, i.id, i.grossTotal.amount, cast(i.documentTimestamp as date), i.number FROM Invoice i\n" +
                            "JOIN i.order o\n" +
                            "JOIN i.orderLines ol\n" +
                            "JOIN ol.order o2 WHERE i.cancelled = false AND i.vatInvoice = FALSE AND o.vendorParty IN (:orgUnits) "
                            + DateTimeInterval.Hql.createDateIntervalCondition("AND", dateInterval, (byInvoiceDate ? "i.documentTimestamp" : "i.vatTimestamp"))
                            + " \n" +
                            "GROUP BY i.id, i.number, i.grossTotal.amount, ol.taxOnLine.percentage, ol.grossUnitPrice.currency, i.documentTimestamp ORDER BY i.documentTimestamp, i.id"
            );
            // Binds the interval bounds used by the condition text that
            // createDateIntervalCondition added to the query string.
            DateTimeInterval.Hql.setQueryParameters(invoicesQuery, dateInterval);
            // Binds the list of organisation unit entities to the IN clause on the vendor party.
            invoicesQuery.setParameterList("orgUnits", organizationUnits);
            Row currentRow = null;
            Long currentInvoiceId = null;
            Date currentInvoiceDate = null;
            DocumentNumber minInvoiceNumberOnCurrentDate = null;
            DocumentNumber maxInvoiceNumberOnCurrentDate = null;
            List<Row> list = new ArrayList<>();
            // Each result line is one invoice, one tax percentage and one currency, with the line
            // totals of that group summed in column 1.
            for (Iterator iterator = invoicesQuery.iterate(); iterator.hasNext(); ) {
                Object[] row = (Object[]) iterator.next();
                // A missing tax percentage counts as zero, which TaxRate maps to NULL and Row.add
                // then books as exempt.
                BigDecimal taxPercentage = (row[0] == null ? BigDecimal.ZERO : ((BigDecimal) row[0]));
                Currency currency = (Currency) row[2];
                Money grossTotal = new Money((BigDecimal) row[1], currency);
                Money grossInvoiceTotal = new Money((BigDecimal) row[4], currency);
                Long invoiceId = (Long) row[3];
                Date invoiceDate = (Date) row[5];
                DocumentNumber invoiceNumber = (DocumentNumber) row[6];
                checkAllCurrenciesEqual(currency);
                // s tem if stavkom poenostavimo problem, saj vemo da so invoice-ji urejeni po datumih
                if (currentInvoiceDate == null || !invoiceDate.equals(currentInvoiceDate)) {
                    // The date changed, so the number range collected for the finished day is
                    // written into its row before a new row is started.
                    updateMinMaxInvoiceNumbersIfNeeded(currentRow, minInvoiceNumberOnCurrentDate, maxInvoiceNumberOnCurrentDate);
                    currentInvoiceDate = invoiceDate;
                    // The day row uses the formatted date as its number, a fixed label as the
                    // purchaser name, no VAT number and the TAXABLE turnover type.
                    currentRow = new Row(
                            dateFormat.format(currentInvoiceDate),
                            currentInvoiceDate,
                            "Neoriginalni računi",
                            "",
                            SalesOrderTurnoverType.TAXABLE);
                    list.add(currentRow);
                    // The first invoice of a new day opens its range at both ends.
                    minInvoiceNumberOnCurrentDate = invoiceNumber;
                    maxInvoiceNumberOnCurrentDate = invoiceNumber;
                }
                // Example: invoices 15, 12 and 17 on one day leave 12 as minimum and 17 as
                // maximum, by the ordering of DocumentNumber.compareTo.
                if (fromToInvoiceNumbersOptionSelected) {
                    if (invoiceNumber.compareTo(minInvoiceNumberOnCurrentDate) < 0) {
                        minInvoiceNumberOnCurrentDate = invoiceNumber;
                    }
                    if (invoiceNumber.compareTo(maxInvoiceNumberOnCurrentDate) > 0) {
                        maxInvoiceNumberOnCurrentDate = invoiceNumber;
                    }
                }
                // The day row accumulates each group's total, so all invoices of a day add into
                // the same buckets.
                currentRow.add(taxPercentage, grossTotal);
                // Every percentage is recorded, including the zero substituted for a missing one.
                taxes.add(taxPercentage);
            }
            // Closes the range of the last day, which the date-change branch never reaches; with
            // no results currentRow is null and nothing happens.
            updateMinMaxInvoiceNumbersIfNeeded(currentRow, minInvoiceNumberOnCurrentDate, maxInvoiceNumberOnCurrentDate);
            return list;
        }

        /**
         * Formats the range as "min / max" using the string form of each DocumentNumber, only when
         * the option is set and a row exists.
         */
        private void updateMinMaxInvoiceNumbersIfNeeded(Row currentRow, DocumentNumber minInvoiceNumberOnCurrentDate, DocumentNumber maxInvoiceNumberOnCurrentDate) {
            if (fromToInvoiceNumbersOptionSelected && currentRow != null) {
                currentRow.documentNumber = minInvoiceNumberOnCurrentDate + " / " + maxInvoiceNumberOnCurrentDate;
            }
        }

        /**
         * Covers VAT invoices; the left join keeps invoices that have no purchaser, whose name and
         * VAT number then stay null.
         */
        private List<Row> processOriginalInvoices(Session session, Set<BigDecimal> taxes) {
            // originalni racuni
            Query originalInvoicesQuery = session.createQuery("SELECT p.id, p.name, ol.taxOnLine.percentage,\n"
                            + Order.Hql.grossTotalWithBothDiscounts("o2", "ol")
                            + ",\n" +
                            "ol.grossUnitPrice.currency,\n" +
                            "i.number, i.id, i.documentTimestamp, p.vatNumber, o.turnoverType FROM Invoice i\n" +
                            "JOIN i.order o\n" +
                            "JOIN i.orderLines ol\n" +
                            "JOIN ol.order o2 \n" +
                            "LEFT JOIN o.purchaserParty p WHERE i.cancelled = false AND i.vatInvoice = TRUE AND o.vendorParty IN (:orgUnits)\n"
                            + DateTimeInterval.Hql.createDateIntervalCondition("AND", dateInterval, (byInvoiceDate ? "i.documentTimestamp" : "i.vatTimestamp"))
                            + " \n" +
                            "GROUP BY p.id, p.name, p.vatNumber, i.number, i.id, i.documentTimestamp, i.vatTimestamp, i.grossTotal.amount, ol.taxOnLine.percentage, ol.grossUnitPrice.currency, o.turnoverType"
            );
            DateTimeInterval.Hql.setQueryParameters(originalInvoicesQuery, dateInterval);
            originalInvoicesQuery.setParameterList("orgUnits", organizationUnits);
            // The select list follows the column layout that processQuery reads by position.
            return processQuery(taxes, originalInvoicesQuery);
        }

        /**
         * Shared by three queries that all return, in this order: party id, party name, tax
         * percentage, gross amount, currency, document number, document id, timestamp, VAT number
         * and turnover type.
         */
        private List<Row> processQuery(Set<BigDecimal> taxes, Query query) {
            // Keyed by document id, so all tax-percentage lines of one document are merged into
            // one Row; each query has its own map, so advance documents and invoices never merge.
            Map<Long, Row> invoicesMap = new HashMap<>();
            for (Iterator iterator = query.iterate(); iterator.hasNext(); ) {
                Object[] row = (Object[]) iterator.next();
                // May be null when the order has no purchaser, because of the left join.
                String purchaserName = (String) row[1];
                BigDecimal taxPercentage = (BigDecimal) row[2];
                Currency currency = (Currency) row[4];
                Money grossTotal = new Money((BigDecimal) row[3], currency);
                checkAllCurrenciesEqual(currency);
                DocumentNumber invoiceNumber = (DocumentNumber) row[5];
                Long invoiceId = (Long) row[6];
                Date documentTimestamp = (Date) row[7];
                String vatNumber = (String) row[8];
                SalesOrderTurnoverType turnoverType = (SalesOrderTurnoverType) row[9];
                // Only taxable orders get zero for a missing percentage; for other types null
                // stays and TaxRate.valueOf maps it to NULL, while the null itself goes into the
                // tax set.
                if (taxPercentage == null && turnoverType.equals(SalesOrderTurnoverType.TAXABLE)) {
                    taxPercentage = BigDecimal.ZERO;
                }
                // First line of a document creates its Row with the full document number; later
                // lines of the same document reuse it.
                Row reportRow = invoicesMap.get(invoiceId);
                if (reportRow == null) {
                    reportRow = new Row(invoiceNumber.getFullNumber(), documentTimestamp, purchaserName, vatNumber, turnoverType);
                    invoicesMap.put(invoiceId, reportRow);
                }
                reportRow.add(taxPercentage, grossTotal);
                taxes.add(taxPercentage);
            }
            // Values come back in hash order; the caller sorts them afterwards.
            return new ArrayList<>(invoicesMap.values());
        }

        /**
         * One positive Row per uncancelled advance payment document, with its own number and
         * timestamp, split by the percentages of its advance tax lines.
         */
        private List<Row> processAdvancePaymentDocuments(Session session, Set<BigDecimal> taxes) {
            // The amount is the gross paid while the currency is taken from the net paid value of
            // the same tax line.
            Query originalInvoicesQuery = session.createQuery("SELECT p.id, p.name, atl.percentage,\n" +
                            "atl.grossMoneyPaid.amount,\n" +
                            "atl.netMoneyPaid.currency,\n" +
                            "apd.number, apd.id, apd.documentTimestamp, p.vatNumber, oo.turnoverType FROM AdvancePaymentDocument apd\n" +
                            "JOIN apd.order oo\n" +
                            "LEFT JOIN oo.purchaserParty p JOIN apd.advanceTaxLines atl\n" +
                            "WHERE apd.cancelled = false AND oo.vendorParty IN (:orgUnits) "
                            + DateTimeInterval.Hql.createDateIntervalCondition("AND", dateInterval, "apd.documentTimestamp")
            );
            // The date condition here is always on the advance document's own timestamp, whatever
            // byInvoiceDate says.
            DateTimeInterval.Hql.setQueryParameters(originalInvoicesQuery, dateInterval);
            originalInvoicesQuery.setParameterList("orgUnits", organizationUnits);
            return processQuery(taxes, originalInvoicesQuery);
        }

        /**
         * Negates the advance amounts and dates them by the linked invoice, using the same date
         * field as the invoices. Cancelled invoices are skipped, and rows are keyed by the invoice
         * id, so each remaining invoice of the same order gets its own row.
         */
        private List<Row> subtractAdvancePaymentDocuments(Session session, Set<BigDecimal> taxes) {
            // The unary minus negates the gross paid in the query, so Row.add and the buckets
            // receive negative amounts without separate handling.
            Query originalInvoicesQuery = session.createQuery("SELECT p.id, p.name, atl.percentage,\n" +
                            "-atl.grossMoneyPaid.amount,\n" +
                            "atl.netMoneyPaid.currency,\n" +
                "i.number, i.id, i.documentTimestamp, p.vatNumber, oo.turnoverType FROM AdvancePaymentDocument apd\n" +
                    "JOIN apd.order oo\n" +
                    "LEFT JOIN oo.purchaserParty p JOIN apd.advanceTaxLines atl,Invoice i\n" +
                            "JOIN i.order o\n" +
                    "WHERE apd.cancelled = false AND i.cancelled = false\n" +
                            "AND o=oo\n" +
                    "AND oo.vendorParty IN (:orgUnits) "
                            + DateTimeInterval.Hql.createDateIntervalCondition("AND", dateInterval, (byInvoiceDate ? "i.documentTimestamp" : "i.vatTimestamp"))
            );
            // The bounds apply to the invoice's document or VAT timestamp, chosen as in the
            // invoice queries.
            DateTimeInterval.Hql.setQueryParameters(originalInvoicesQuery, dateInterval);
            originalInvoicesQuery.setParameterList("orgUnits", organizationUnits);
            return processQuery(taxes, originalInvoicesQuery);
        }

        /**
         * The first currency seen becomes the reference, and the field lives for the whole data
         * source, so any query may trigger the mismatch.
         */
        private void checkAllCurrenciesEqual(Currency currency) {
            if (testCurrency == null) {
                testCurrency = currency;
            } else if (!testCurrency.equals(currency)) {
                // Aborts loading with a translated message; no rows are returned from the data
                // source.
                throw new UserException(I18n.i18n("BookOfInvoicesReport.TwoCurrencies", "Sale data is presented in two different currencies. Please select period in which only one currency is in use."));
            }
        }

        /**
         * Field names come from the compiled report; amounts are returned as Money objects and
         * unknown names yield null.
         */
        @Override
        public Object getFieldValue(JRField field) throws JRException {
            // The Row at the iterator's current position; all fields read in one call come from
            // the same Row.
            Row summary = getCurrentElement();
            if ("taxInterval".equals(field.getName())) {
                return summary.getTaxInterval();
            }
            if ("bookKeepingDate".equals(field.getName())) {
                return summary.getBookKeepingDate();
            }
            // Št. dajatelja (naloge)
            if ("documentNumber".equals(field.getName())) {
                return summary.getDocumentNumber();
            }
            // Datum izdaje prometnega dokumenta
            if ("documentDate".equals(field.getName())) {
                return summary.getDocumentTimestamp();
            }
            // Naziv prejemnika
            if ("purchaserName".equals(field.getName())) {
                return summary.getPurchaserName();
            }
            // Davčna številka prejemnika
            if ("purchaserVatId".equals(field.getName())) {
                return summary.getPurchaserVatId();
            }
            // Znesek dobave (7/1)
            if ("amount7".equals(field.getName())) {
                // Gross total over all lines of the row, set by the first Row.add call that every
                // created Row receives.
                return summary.rowGrossTotal;
            }
            // Odprema blaga po 76. členu ZDDV-1 (oproščena dobava) (8/1)
            if ("amount8".equals(field.getName())) {
                // Net amounts of the bucket summed over its zero, low, special low and high parts.
                return summary.dobave76a.getNetTotal();
            }
            // Opr. dobave od usl. iz 36. čl., 49. čl. razen tč. c) do tč. i), 50. čl. ZDDV-1 (9/1)
            if ("amount9".equals(field.getName())) {
                return summary.oproscenBrezOdbitka.getNetTotal();
            }
            // Opr. dobave blaga – Evropska unija (10/1)
            if ("amount10".equals(field.getName())) {
                return summary.blagoEU.getNetTotal();
            }
            // Opr. dobave storitev – Evropska unija (10a/1)
            if ("amount10a".equals(field.getName())) {
                return summary.storitveEU.getNetTotal();
            }
            // Vozila iz 10a člena ZDDV-1 (10b/1)
            if ("amount10b".equals(field.getName())) {
                return summary.carP4263.getNetTotal();
            }
            // Opr. dobave plovil, zraka. vozil v okviru EU po tč. b) do f) 37 čl. ZDDV-1 (11/1)
            if ("amount11".equals(field.getName())) {
                return summary.tristranskeDobaveEU.getNetTotal();
            }
            // Opr. dobave blaga na daljavo (12/1)
            if ("amount12".equals(field.getName())) {
                return summary.blagoNaDaljavoEU.getNetTotal();
            }
            // Opr. dobave blaga pri katerih se pošilja blago iz tretje država in se priključi montaži (13/1)
            if ("amount13".equals(field.getName())) {
                return summary.blagoZMontazoEU.getNetTotal();
            }
            // Promet (stopnja višja) - Osnova (14a/1)
            if ("amount14a".equals(field.getName())) {
                // Taxable rows with a zero rate go to the exempt bucket in Row.add, so the rate
                // columns of the domestic bucket carry only non-zero rates.
                return summary.prometVSlo.taxSummaryHi.getNetTotal();
            }
            // Promet (stopnja višja) - DDV (14/1)
            if ("amount14".equals(field.getName())) {
                return summary.prometVSlo.taxSummaryHi.getTaxTotal();
            }
            // Promet (nižja DDV stopnja) - Osnova (15a/1)
            if ("amount15a".equals(field.getName())) {
                return summary.prometVSlo.taxSummaryLo.getNetTotal();
            }
            // Promet (nižja DDV stopnja) - DDV (15/1)
            if ("amount15".equals(field.getName())) {
                return summary.prometVSlo.taxSummaryLo.getTaxTotal();
            }
            // Promet (posebna nižja DDV stopnja) - Osnova (15pa/1)
            if ("amount15pa".equals(field.getName())) {
                return summary.prometVSlo.taxSummarySpecialLo.getNetTotal();
            }
            // Promet (posebna nižja DDV stopnja) - DDV (15p/1)
            if ("amount15p".equals(field.getName())) {
                return summary.prometVSlo.taxSummarySpecialLo.getTaxTotal();
            }
            // Neobdavčljivi promet z odbitkom (23/1)
            if ("amount23".equals(field.getName())) {
                // Filled by rows whose order turnover type is NONTAXABLE.
                return summary.neobdavcljivZOdbitkom.getNetTotal();
            }
            // Obrnjena davčna obveznost (brez DDV) (25/1)
            if ("amount25".equals(field.getName())) {
                return summary.obrnjenoDavcnoBremeBrezDDV.getNetTotal();
            }

            // Fields not listed above get null.
            return null;
        }

    }

    /**
     * One printed line of the report: a single document, or a whole day of non-VAT invoices, with
     * amounts split into buckets that feed the report columns.
     */
    private class Row {

        //za eno vrstico

        // Številka
        private String documentNumber;

        // Datum izdaje računa
        private Date documentTimestamp;

        // Ime nakupovalca
        private String purchaserName;

        // Davčna številka nakupovalca
        private String purchaserVatId;

        /**
         * Decides in add which bucket receives each amount; fixed when the row is created.
         */
        private SalesOrderTurnoverType turnoverType;

        // Znesek dobave (7)
        private Money rowGrossTotal;

        // 2. Odprema blaga po 76. členu ZDDV-1 (oproščena dobava) (8)
        private DoubleTaxSummary dobave76a = new DoubleTaxSummary();

        // 3.	Opr. dobave od usl. iz 36. čl., 49. čl. razen tč. c) do tč. i), 50. čl. ZDDV-1 (9)
        private DoubleTaxSummary oproscenBrezOdbitka = new DoubleTaxSummary();

        // Promet - (14) (15) (15p)
        private DoubleTaxSummary prometVSlo = new DoubleTaxSummary();

        // 4.	Opr. dobave blaga – Evropska unija (10)
        private DoubleTaxSummary blagoEU = new DoubleTaxSummary();

        // 5.	Opr. dobave storitev – Evropska unija (10a)
        private DoubleTaxSummary storitveEU = new DoubleTaxSummary();

        // 6.	Vozila iz 10a člena ZDDV-1 (10b)
        private DoubleTaxSummary carP4263 = new DoubleTaxSummary();

        // 7.	Opr. dobave plovil, zraka. vozil v okviru EU po tč. b) do f) 37 čl. ZDDV-1 (11)
        private DoubleTaxSummary tristranskeDobaveEU = new DoubleTaxSummary();

        // 8.	Opr. dobave blaga na daljavo (12)
        private DoubleTaxSummary blagoNaDaljavoEU = new DoubleTaxSummary();

        // 9.	Opr. dobave blaga pri katerih se pošilja blago iz tretje država in se priključi montaži (13)
        private DoubleTaxSummary blagoZMontazoEU = new DoubleTaxSummary();

        // 10.	Pridobitev blaga iz drugih držav EU (18)
        private DoubleTaxSummary pridobitevBlagaIzEU = new DoubleTaxSummary();

        // 11.	Pridobitev storitev iz drugih držav EU (19)
        private DoubleTaxSummary pridobitevStoritevIzEU = new DoubleTaxSummary();

        // 12.	Samoobdacevitev kot prejemnik (20)
        private DoubleTaxSummary samoobdavcitevKotPrejemnik = new DoubleTaxSummary();

        // 13.	Samoobdacevitev 76a (21)
        private DoubleTaxSummary samoobdavcitev76a = new DoubleTaxSummary();

        // 14.	Samoobdavcevitev pri uvozu (22)
        private DoubleTaxSummary samoobdavcitevUvoz = new DoubleTaxSummary();

        // 15.	Neobdavcljivi promet z odbitkom (23)
        private DoubleTaxSummary neobdavcljivZOdbitkom = new DoubleTaxSummary();

        // Obrnjena davcna obveznost (brez DDV) (25)
        private DoubleTaxSummary obrnjenoDavcnoBremeBrezDDV = new DoubleTaxSummary();

        // 16.	Opombe (26)
        private String opombe;

        /**
         * Amounts are not set here; they arrive through add, and rowGrossTotal stays null until
         * the first call.
         */
        public Row(String documentNumber,
                   Date documentTimestamp,
                   String purchaserName,
                   String purchaserVatId,
                   SalesOrderTurnoverType turnoverType) {
            this.documentNumber = documentNumber;
            this.documentTimestamp = documentTimestamp;
            this.purchaserName = purchaserName;
            this.purchaserVatId = purchaserVatId;
            this.turnoverType = turnoverType;
        }

        public String getDocumentNumber() {
            // Returns an empty string for a missing number so the report never prints null.
            return documentNumber == null ? "" : documentNumber;
        }

        public Date getDocumentTimestamp() {
            return documentTimestamp;
        }

        public String getPurchaserName() {
            return purchaserName;
        }

        public String getPurchaserVatId() {
            return purchaserVatId;
        }

        /**
         * Every amount is added to the gross total first and then routed to exactly one bucket, or
         * to none for turnover types without a case.
         */
        public void add(BigDecimal taxPercentage, Money grossTotal) {
            // Starts from zero in the currency of the first amount, so the total carries the
            // data's currency.
            if (rowGrossTotal == null) {
                rowGrossTotal = new Money(BigDecimal.ZERO, grossTotal.getCurrency());
            }
            rowGrossTotal = rowGrossTotal.add(grossTotal);
            // A taxable amount whose percentage maps to NULL (null or zero) goes to the exempt
            // bucket instead of the domestic one.
            if (turnoverType == SalesOrderTurnoverType.TAXABLE && TaxRate.valueOf(taxPercentage) == TaxRate.NULL) {
                oproscenBrezOdbitka.add(taxPercentage, grossTotal);
                return;
            }
            // Besides the rate check above, only the turnover type selects the bucket; within the
            // bucket the percentage picks the rate part.
            switch (turnoverType) {
                case TAXABLE:
                    prometVSlo.add(taxPercentage, grossTotal);
                    break;
                case NONTAXABLE:
                    neobdavcljivZOdbitkom.add(taxPercentage, grossTotal);
                    break;
                case TAX_FREE:
                    oproscenBrezOdbitka.add(taxPercentage, grossTotal);
                    break;
                case INTRA_COMMUNITY_ACQUISITION:
                    boolean blago = true;
                    boolean storitve = false;
                    boolean carP42_63 = false;
                    if (blago) {
                        blagoEU.add(taxPercentage, grossTotal);
                    } else if (storitve) {
                        storitveEU.add(taxPercentage, grossTotal);
                    } else if (carP42_63) {
                        carP4263.add(taxPercentage, grossTotal);
                    }
                    break;
                case REVERSE_CHARGE_VAT:
                    // Reverse charge amounts are booked with the goods shipped under article 76.
                    dobave76a.add(taxPercentage, grossTotal);
                    break;
                case REVERSE_CHARGE_VAT_LOW_TAX_RATE:
                    dobave76a.add(taxPercentage, grossTotal);
                default:
                    break;
            }
        }

        /**
         * Returns the first and last month of the VAT period as four digits, based on the document
         * timestamp.
         */
        public String getTaxInterval() {
            // One is added to what DateUtils.getMonth returns, giving the month number used below.
            int month = DateUtils.getMonth(getDocumentTimestamp()) + 1;
            // Monthly VAT payers get the same month twice, e.g. May gives "0505".
            if (GlobalSettings.getInstance().getVatPayerType() == VatPayerType.ONE_MONTH) {
                String monthStr = addLeadingZero(month);
                return monthStr + monthStr;
            }
            // prvi in zadnji mesec cetrtletja
            String monthStr1 = addLeadingZero(month - ((month - 1) % 3));
            // month - ((month - 1) % 3) is the first month of the quarter; e.g. month 8 gives 8 -
            // 1 = 7, the last month is 9, and the result is "0709".
            String monthStr2 = addLeadingZero(month - ((month - 1) % 3) + 2);

            return monthStr1 + monthStr2;
        }

        /**
         * Pads to two digits, e.g. 7 becomes "07".
         */
        private String addLeadingZero(int month) {
            return StringUtils.leftPad(month + "", 2, '0');
        }

        /**
         * The bookkeeping date is the document timestamp itself.
         */
        public Date getBookKeepingDate() {
            return getDocumentTimestamp();
        }

    }

    /**
     * One bucket of the report split into four rate parts; TaxRate.valueOf decides the part for
     * each percentage.
     */
    private class DoubleTaxSummary {

        /**
         * Receives amounts whose percentage is null or zero.
         */
        private TaxSummary taxSummaryZero = new TaxSummary(TaxRate.NULL);
        private TaxSummary taxSummaryHi = new TaxSummary(TaxRate.HI);
        private TaxSummary taxSummaryLo = new TaxSummary(TaxRate.LO);
        private TaxSummary taxSummarySpecialLo = new TaxSummary(TaxRate.SPECIAL_LO);

        /**
         * Throws IllegalArgumentException, from TaxRate.valueOf, for a percentage that matches
         * none of the known rates.
         */
        public void add(BigDecimal taxPercentage, Money grossTotal) {
            TaxSummary taxSummary = getTaxSummary(taxPercentage);
            taxSummary.add(grossTotal, taxPercentage);
        }

        /**
         * Compares the resolved rate with each part's rate; TaxRate.valueOf always returns one of
         * the four constants or throws itself.
         */
        private TaxSummary getTaxSummary(BigDecimal taxPercentage) {
            TaxRate taxRate = TaxRate.valueOf(taxPercentage);
            if (taxSummaryHi.taxRate.equals(taxRate)) {
                return taxSummaryHi;
            } else if (taxSummaryLo.taxRate.equals(taxRate)) {
                return taxSummaryLo;
            } else if (taxSummarySpecialLo.taxRate.equals(taxRate)) {
                return taxSummarySpecialLo;
            } else if (taxSummaryZero.taxRate.equals(taxRate)) {
                return taxSummaryZero;
            }
            throw new RuntimeException("Should not happen!");
        }

        /**
         * Net total over all four parts; empty parts contribute Money.ZERO.
         */
        public Money getNetTotal() {
            return Money.add(new Money[]{taxSummaryZero.getNetTotal(), taxSummaryHi.getNetTotal(), taxSummaryLo.getNetTotal(), taxSummarySpecialLo.getNetTotal()});
        }
    }

    /**
     * Accumulates the gross amounts of one rate part in a TaxLine, which supplies the net and tax
     * totals.
     */
    private class TaxSummary {

        private TaxRate taxRate;

        /**
         * Created on the first add; null means no amount reached this part yet.
         */
        private TaxLine taxLine;

        private TaxSummary(TaxRate taxRate) {
            this.taxRate = taxRate;
        }

        /**
         * The percentage of the first amount fixes the tax type of the line; later amounts are
         * added to the same line whatever their percentage.
         */
        public void add(Money gross, BigDecimal taxPercentage) {
            if (taxLine == null) {
                // Resolves the tax type through the outer taxTypeMapper and starts from a zero
                // amount.
                taxLine = new TaxLine(taxTypeMapper.get(taxPercentage), new Money(BigDecimal.ZERO));
            }
            taxLine.add(gross);
        }

        /**
         * Returns Money.ZERO for an empty part, so the report always receives a value.
         */
        public Money getNetTotal() {
            if (taxLine == null) {
                return Money.ZERO;
            }
            return taxLine.getNetTotal();
        }

        /**
         * Tax share of the accumulated gross, as computed by the TaxLine; zero for an empty part.
         */
        public Money getTaxTotal() {
            if (taxLine == null) {
                return Money.ZERO;
            }
            return taxLine.getTaxTotal();
        }

    }

    /**
     * Known VAT rate groups, each accepting a main and an alternative percentage so one column
     * serves rates before and after a rate change.
     */
    enum TaxRate {

        /**
         * All values are set to scale 2; matching uses compareTo, which ignores scale, so 22
         * matches 22.00.
         */
        NULL(BigDecimal.ZERO.setScale(2), BigDecimal.ZERO.setScale(2)),
        /**
         * 8.5 and 9.5 are exact binary fractions, so the double constructor yields exact values
         * here.
         */
        LO(new BigDecimal(8.5).setScale(2), new BigDecimal(9.5).setScale(2)),
        SPECIAL_LO(new BigDecimal(5).setScale(2), new BigDecimal(5).setScale(2)),
        HI(new BigDecimal(20).setScale(2), new BigDecimal(22).setScale(2));

        private final BigDecimal taxPercentage;

        private final BigDecimal optionalTaxPercentage;

        TaxRate(BigDecimal taxPercentage, BigDecimal optionalTaxPercentage) {
            this.taxPercentage = taxPercentage;
            this.optionalTaxPercentage = optionalTaxPercentage;
        }

        public BigDecimal getTaxPercentage() {
            return taxPercentage;
        }

        /**
         * A null percentage maps to NULL, so missing rates fall into the zero part.
         */
        public static TaxRate valueOf(BigDecimal taxPercentage) {
            if (taxPercentage == null) {
                return NULL;
            }
            // Returns the first constant whose main or alternative percentage equals the input,
            // e.g. 9.5 gives LO and 20 gives HI.
            for (TaxRate taxRate : values()) {
                if (taxRate.taxPercentage.compareTo(taxPercentage) == 0 || taxRate.optionalTaxPercentage.compareTo(taxPercentage) == 0) {
                    return taxRate;
                }
            }
            // Any other percentage, e.g. 7, stops the report with this exception.
            throw new IllegalArgumentException("Invalid taxPercentage " + taxPercentage);
        }
    }

}
