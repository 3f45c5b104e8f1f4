/*
 * Builds the data for a Jasper book-of-invoices report covering a date interval and a set of
 * vendor organisation units. The data source runs two HQL queries. VAT invoices each become one
 * summary with purchaser details, while non-VAT invoices are merged into one summary per day. The
 * two lists are joined and sorted by date. Each summary adds up net and tax amounts under a
 * normalised tax percentage, splitting composed tax types into their sub-taxes. Report fields such
 * as taxTotal2 are resolved to a VAT rate by their last digit.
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
import org.hibernate.Session;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Currency;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.report.AbstractReportData;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.gui.DocumentNumber;
import si.quasara.blagajna.order.invoice.IteratorDataSource;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.product.data.TaxType;
import si.quasara.blagajna.sale.CroatianConstants;
import si.quasara.common.Pair;
import si.quasara.common.UserException;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.util.ReflectionUtils;
import si.quasara.common.util.StringUtils;

public class CroBookOfInvoicesReport extends AbstractReportData {

    /**
     * Formats a day as two-digit day, two-digit month and four-digit year. The result is parsed
     * into the document number of a daily non-VAT summary.
     */
    private final static DateFormat DATE_FORMAT = new SimpleDateFormat("dd-MM-yyyy");
    /**
     * Tax-map key read by getNonTaxableTotal. Keys have trailing zeros stripped, so a stored
     * percentage of 3.00 also matches this value.
     */
    private final static BigDecimal PP_RATE = new BigDecimal("3");

    private DateTimeInterval dateInterval;
    /**
     * The same map is reused on each call, and getParameters overwrites its three keys every time.
     */
    private Map<String, Object> parameters = new HashMap<>();
	private List<Party> organizationUnits;

	public CroBookOfInvoicesReport(DateTimeInterval dateInterval, List<Party> organizationUnits) {
		super("/si/quasara/blagajna/sale/report/BookOfInvoicesReport_CRO.jasper",
				I18n.i18n("BookOfInvoicesReport.Title", "Book of invoices"), dateInterval);
        this.dateInterval = dateInterval;
		this.organizationUnits = organizationUnits;
    }

    @Override
    public Map<String, Object> getParameters() {
        parameters.put("fromDate", I18n.i18n(dateInterval.getFromDate(), DateFormatKey.SHORT_DATE));
        parameters.put("toDate", I18n.i18n(dateInterval.getToDate(), DateFormatKey.SHORT_DATE));
		// Joins the name of each selected organisation unit with line breaks.
		parameters.put("allOrgUnits", StringUtils.build(organizationUnits, "\n", "\n", "name"));

        return parameters;
    }

    @Override
    public JRDataSource getDataSource() {
        // A new data source is created on each call, and its constructor runs both queries.
        return new MyDataSource();
    }

    /**
     * Loads every summary when constructed and then serves them one at a time to the report
     * engine.
     */
    private class MyDataSource extends IteratorDataSource<InvoiceSummary> {

        /**
         * Holds the first currency seen. The instance is shared by both query methods, so the
         * check spans VAT and non-VAT rows alike.
         */
        private Currency testCurrency;

        public MyDataSource() {
            List<InvoiceSummary> invoiceSummaries = processOriginalInvoices(CroBookOfInvoicesReport.this.getSession());
            invoiceSummaries.addAll(processUnoriginalInvoices(CroBookOfInvoicesReport.this.getSession()));
            // Collections.sort is stable, so summaries with equal dates keep the
            // VAT-invoices-first order in which they were added.
            Collections.sort(invoiceSummaries);

            setIterator(invoiceSummaries.iterator());
        }

        /**
         * Merges non-VAT invoices into one summary per day. This relies on rows arriving ordered
         * by timestamp and then by invoice id, so the loop can detect a new day or invoice by
         * comparing each row with the previous one.
         */
        private List<InvoiceSummary> processUnoriginalInvoices(Session session) {

            // Row layout: 0 tax type id, 1 net total, 2 tax total, 3 currency, 4 invoice id, 5
            // invoice gross total, 6 invoice day.
            Query query = session.createQuery("SELECT ol.taxOnLine.taxType.id,\n"
                    + Order.Hql.netTotalWithBothDiscounts("o", "ol") + ", "
                    + Order.Hql.taxTotal("o", "ol") + ", "
                    + "ol.grossUnitPrice.currency, "
                    + "i.id, " // 4
                    + "i.grossTotal.amount, " // 5
                    + "cast(i.documentTimestamp as date) "
                    + "FROM Invoice i\n"
                    + "JOIN i.order oo\n"
                    + "JOIN i.orderLines ol\n"
                    + "JOIN ol.order o\n"
                    + "WHERE i.cancelled = false "
                    + "AND i.vatInvoice = FALSE "
                    + "AND oo.vendorParty IN (:orgUnits)\n"
                    + DateTimeInterval.Hql.createDateIntervalCondition("AND", dateInterval, "i.documentTimestamp") + " \n"
                    + "GROUP BY i.id, ol.taxOnLine.taxType.id, ol.grossUnitPrice.currency, i.documentTimestamp "
                    + "ORDER BY i.documentTimestamp, i.id");

            DateTimeInterval.Hql.setQueryParameters(query, dateInterval);
			query.setParameterList("orgUnits", organizationUnits);

            Long currentInvoiceId = null;
            Date currentInvoiceDate = null;
            InvoiceSummary currentInvoiceSummary = null;

            List<InvoiceSummary> list = new ArrayList<>();
            for (Object[] row : (List<Object[]>) query.list()) {
                Long taxTypeId = (Long) row[0];
                Currency currency = (Currency) row[3];
                Money taxableTotalWithoutTax = new Money((BigDecimal) row[1], currency);
                // A missing tax sum is treated as zero so that Money is always built from a
                // number.
                Money totalTax = new Money(row[2] == null ? BigDecimal.ZERO : (BigDecimal) row[2], currency);
				Long invoiceId = (Long) row[4];
				Money grossTotal = new Money((BigDecimal) row[5], currency);
				Date invoiceDate = (Date) row[6];

                checkAllCurrenciesEqual(currency);

                // A new day starts a new summary with zero gross. For example, invoices A and B on
                // one day and C on the next produce two summaries.
                if (currentInvoiceDate == null || !currentInvoiceDate.equals(invoiceDate)) {
                    currentInvoiceDate = invoiceDate;
                    DocumentNumber invoiceNumber = DocumentNumber.parse(DATE_FORMAT.format(currentInvoiceDate));
					// Daily summaries carry fixed purchaser text, an empty VAT number and are not
					// VAT liable.
					currentInvoiceSummary = new InvoiceSummary(invoiceNumber, currentInvoiceDate,
							"Utržak po blagajni", "",
                            false, new Money(BigDecimal.ZERO, currency));
                    list.add(currentInvoiceSummary);
                }

				// An invoice yields one row per tax type, so its gross is added only on its first
				// row. An invoice of 100 with two tax rates adds 100 once, not 200.
				if (currentInvoiceId == null || !currentInvoiceId.equals(invoiceId)) {
					currentInvoiceId = invoiceId;
					currentInvoiceSummary.addGrossTotal(grossTotal);
				}
				// Tax is added on every row, because each row holds a different tax type of the
				// invoice.
				currentInvoiceSummary.addTax(taxTypeId, taxableTotalWithoutTax, totalTax);
            }

            return list;
        }

        /**
         * Builds one summary per VAT invoice. The rows are merged by invoice id through a map, so
         * their order does not matter. The map's value order is arbitrary until the later sort.
         */
        private List<InvoiceSummary> processOriginalInvoices(Session session) {

            // The purchaser joins are LEFT joins, so an invoice with no purchaser still appears,
            // with a null name and VAT number.
            Query query = session.createQuery("SELECT p.id, p.name, ol.taxOnLine.taxType.id,\n"
                            + Order.Hql.netTotalWithBothDiscounts("o", "ol") + ",\n"
                            + Order.Hql.taxTotal("o", "ol") + ",\n"
                            + "ol.grossUnitPrice.currency,\n"
                            + "ps.vatLiable, " // 6
                            + "i.number, i.id, i.documentTimestamp, i.grossTotal.amount, " // 7, 8, 9, 10
                            + "p.vatNumber " // 11
                            + "FROM Invoice i\n"
                            + "JOIN i.order oo\n"
                            + "JOIN i.orderLines ol\n"
                            + "JOIN ol.order o\n"
							+ "LEFT JOIN oo.purchaserParty p "
							+ "LEFT JOIN oo.purchaser ps "
                            + "WHERE i.cancelled = false "
                            + "AND i.vatInvoice = TRUE "
							+ "AND oo.vendorParty IN (:orgUnits)\n"
                            + DateTimeInterval.Hql.createDateIntervalCondition("AND", dateInterval, "i.documentTimestamp") + " \n"
                            + "GROUP "
                            + "BY p.id, p.name, p.vatNumber, i.number, i.id, i.documentTimestamp, i.vatTimestamp, ol.taxOnLine.taxType.id, ol.grossUnitPrice.currency, ps.vatLiable"
            );

            DateTimeInterval.Hql.setQueryParameters(query, dateInterval);
			query.setParameterList("orgUnits", organizationUnits);

			Map<Long, InvoiceSummary> invoicesMap = new HashMap<>();
            // Row layout: 0 purchaser id, 1 name, 2 tax type id, 3 net, 4 tax, 5 currency, 6 VAT
            // liable, 7 number, 8 invoice id, 9 timestamp, 10 gross, 11 VAT number.
            for (Object[] row : (List<Object[]>) query.list()) {
                Currency currency = (Currency) row[5];
                checkAllCurrenciesEqual(currency);

                Money netTotal = new Money((BigDecimal) row[3], currency);
                Money taxTotal = new Money((BigDecimal) row[4], currency);
                Long taxTypeId = (Long) row[2];
                Long invoiceId = (Long) row[8];

				InvoiceSummary invoiceSummary = invoicesMap.get(invoiceId);
                if (invoiceSummary == null) {
                    String purchaserName = (String) row[1];
                    // The gross total is taken once, from the invoice's first row, and rounded at
                    // that point.
                    Money grossTotal = new Money((BigDecimal) row[10], currency).roundToCalculation();
                    // A missing purchaser yields a null value here, which counts as not VAT
                    // liable.
                    boolean vatLiable = Boolean.TRUE.equals(row[6]);
                    DocumentNumber invoiceNumber = (DocumentNumber) row[7];
                    Date documentTimestamp = (Date) row[9];
                    String vatNumber = (String) row[11];

					invoiceSummary = new InvoiceSummary(invoiceNumber, documentTimestamp, purchaserName, vatNumber, vatLiable, grossTotal);
					invoicesMap.put(invoiceId, invoiceSummary);
                }

              	invoiceSummary.addTax(taxTypeId, netTotal, taxTotal);
            }

            return new ArrayList<>(invoicesMap.values());
        }

        /**
         * Throws a UserException on the first currency that differs from the recorded one. The
         * exception propagates out of the data source constructor, so no partial report is built.
         */
        private void checkAllCurrenciesEqual(Currency currency) {
            if (testCurrency == null) {
                testCurrency = currency;
            } else if (testCurrency.equals(currency) == false) {
                throw new UserException(I18n.i18n("BookOfInvoicesReport.TwoCurrencies",
                        "Sale data is presented in two different currencies. Please select period in which only one currency is in use."));
            }
        }

        @Override
        public Object getFieldValue(JRField field) throws JRException {
			InvoiceSummary summary = getCurrentElement();
            // For example, "netTotal2" is looked up under VAT_RATE_22 and "taxTotal0" under
            // VAT_RATE_0.
            if (field.getName().startsWith("netTotal")) {
				return summary.getNetTotal(getVatRate(field.getName()));
            } else if (field.getName().startsWith("taxTotal")) {
				return summary.getTaxTotal(getVatRate(field.getName()));
            }

            // Any other field name is passed unchanged to ReflectionUtils.getValueFromGetter with
            // the current summary.
            return ReflectionUtils.getValueFromGetter(summary, field.getName());
        }

        /**
         * Only the last character of the field name is checked. Endings 0 to 4 select a rate, for
         * example "taxTotal4" gives VAT_RATE_25, and any other ending throws.
         */
        private BigDecimal getVatRate(String fieldName) {
            if (fieldName.endsWith("0")) {
                return CroatianConstants.VAT_RATE_0;
            } else if (fieldName.endsWith("1")) {
                return CroatianConstants.VAT_RATE_10;
            } else if (fieldName.endsWith("2")) {
                return CroatianConstants.VAT_RATE_22;
            } else if (fieldName.endsWith("3")) {
                return CroatianConstants.VAT_RATE_23;
            } else if (fieldName.endsWith("4")) {
                return CroatianConstants.VAT_RATE_25;
            } else {
                throw new RuntimeException("Unsupported fieldName " + fieldName);
            }
        }
    }

    /**
     * One report row: either a single VAT invoice or all non-VAT invoices of one day. Ordered by
     * date alone.
     */
    public class InvoiceSummary implements Comparable<InvoiceSummary> {

        private DocumentNumber invoiceNumber;
        private Date documentTimestamp;
        private String purchaserName;
        private String purchaserVatNumber;
        private boolean purchaserVatLiable;
        private Money grossTotal;
        /**
         * Maps a normalised tax percentage to a pair of net and tax totals. Existing pairs are
         * updated in place.
         */
        private Map<BigDecimal, Pair<Money, Money>> taxMap = new HashMap<>();

        public InvoiceSummary(DocumentNumber invoiceNumber, Date documentTimestamp, String purchaserName, String purchaserVatNumber,
								boolean purchaserVatLiable, Money grossTotal) {
            this.invoiceNumber = invoiceNumber;
            this.documentTimestamp = documentTimestamp;
            this.purchaserName = purchaserName;
            this.purchaserVatNumber = purchaserVatNumber;
            this.purchaserVatLiable = purchaserVatLiable;
			this.grossTotal = grossTotal;
        }

        public String getInvoiceNumber() {
            // An invoice without a number shows as an empty string.
            return invoiceNumber == null ? "" : invoiceNumber.getFullNumber();
        }

        public Date getDate() {
            return documentTimestamp;
        }

        public String getPurchaserName() {
            return purchaserName;
        }

        public String getVatNumber() {
            return purchaserVatNumber;
        }

        public boolean isVatLiable() {
            return purchaserVatLiable;
        }

		public Money getGrossTotal() {
			return grossTotal;
		}

        public Money getNonTaxableTotal() {
            // Returns null when no amount was recorded under that rate.
            return getTaxTotal(PP_RATE);
        }

        public Money getExportTotal() {
            return null;
        }

        public Money getInternationalTransportTotal() {
            return null;
        }

        public Money getAbroadTotal() {
            return null;
        }

        public Money getOtherTaxFreeTotal() {
            return null;
        }

        public Money getNetTotal(BigDecimal taxRate) {
            Pair<Money, Money> pair = getTaxPair(taxRate);
            // Returns null, not zero, when no line used this rate.
            return pair == null ? null : pair.getFirst();
        }

        public Money getTaxTotal(BigDecimal taxRate) {
            Pair<Money, Money> pair = getTaxPair(taxRate);
			return pair == null ? null : pair.getSecond();
        }

        private Pair<Money, Money> getTaxPair(BigDecimal taxRate) {
            return taxMap.get(normalizePercentage(taxRate));
        }

        @Override
        public int compareTo(InvoiceSummary other) {
            // Null dates sort before all others, and two null dates compare as equal.
            if (getDate() == null && other.getDate() == null) {
                return 0;
            } else if (getDate() == null) {
                return -1;
            } else if (other.getDate() == null) {
                return 1;
            }

            return getDate().compareTo(other.getDate());
        }

		private void addGrossTotal(Money money) {
			grossTotal = grossTotal.add(money);
		}

		/**
		 * Loads the tax type through the report's session. A composed type passes the full net
		 * amount to each of its sub-rates, together with that sub-type's share of the tax from
		 * getSubTax. With two sub-types, a net of 100 is therefore added under both rates.
		 */
		private void addTax(Long taxTypeId, Money netTotal, Money taxTotal) {
			TaxType taxType = (TaxType) getSession().load(TaxType.class, taxTypeId);
			if (taxType.isComposed()) {
				for (TaxType subTaxType : taxType.getSubTaxTypes()) {
					addTax(subTaxType.getPercentage(), netTotal, taxType.getSubTax(subTaxType, taxTotal));
				}
			} else {
				addTax(taxType.getPercentage(), netTotal, taxTotal);
			}
		}

		private void addTax(BigDecimal taxPercentage, Money netTotal, Money taxTotal) {
			// The same normalised key is used here and in getTaxPair, so both reads and writes
			// land on the same entry.
			Pair<Money, Money> pair = taxMap.get(normalizePercentage(taxPercentage));
			if (pair == null) {
				taxMap.put(normalizePercentage(taxPercentage), new Pair<>(netTotal, taxTotal));
            } else {
				pair.setFirst(pair.getFirst().add(netTotal));
				pair.setSecond(pair.getSecond().add(taxTotal));
            }
        }
    }

    /**
     * BigDecimal.equals compares scale as well as value, so 25.0 and 25.00 would be different map
     * keys. Stripping trailing zeros makes both equal, and null passes through unchanged.
     */
    private static BigDecimal normalizePercentage(BigDecimal taxPercentage) {
        return taxPercentage == null ? null : taxPercentage.stripTrailingZeros();
    }
}
