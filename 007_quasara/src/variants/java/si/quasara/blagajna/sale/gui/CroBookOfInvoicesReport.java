/*
 * Builds the data behind a Jasper "book of invoices" report for issued invoices in a date
 * interval, sold by the given organization units. Two HQL queries feed it. Invoices flagged as VAT
 * invoices each become one summary that carries purchaser data. All other invoices are merged into
 * one summary per calendar day, with a fixed purchaser label and a number made from the day. Both
 * lists are joined, sorted by date and iterated row by row, and fields are resolved per VAT rate
 * or through getters. All rows must share one currency.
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
	 * The formatted day text is parsed into a DocumentNumber, which serves as the number of each
	 * daily summary.
	 */
	private static final DateFormat DATE_FORMAT = new SimpleDateFormat("dd-MM-yyyy");
	/**
	 * Used by getNonTaxableTotal as a taxMap key. It goes through normalizePercentage, so it
	 * matches a stored 3 whatever its scale.
	 */
	private static final BigDecimal PP_RATE = new BigDecimal("3");
	private DateTimeInterval dateInterval;
	/**
	 * Kept across calls; every getParameters call overwrites the same three keys.
	 */
	private Map<String, Object> parameters = new HashMap<String, Object>();
	private List<Party> organizationUnits;

	public CroBookOfInvoicesReport(DateTimeInterval dateInterval, List<Party> organizationUnits) {
		super("/si/quasara/blagajna/sale/report/BookOfInvoicesReport_CRO.jasper", I18n.i18n(
				"BookOfInvoicesReport.Title", "Book of invoices"), dateInterval);
		this.dateInterval = dateInterval;
		this.organizationUnits = organizationUnits;
	}

	@Override
	public Map<String, Object> getParameters() {
		parameters.put("fromDate", I18n.i18n(dateInterval.getFromDate(), DateFormatKey.SHORT_DATE));
		parameters.put("toDate", I18n.i18n(dateInterval.getToDate(), DateFormatKey.SHORT_DATE));
		// Each organization unit is rendered through its "name" property, with newline as the
		// separator arguments.
		parameters.put("allOrgUnits", StringUtils.build(organizationUnits, "\n", "\n", "name"));
		return parameters;
	}

	@Override
	public JRDataSource getDataSource() {
		// A fresh data source is built on every call, so both queries run again each time.
		return new MyDataSource();
	}

	private class MyDataSource extends IteratorDataSource<InvoiceSummary> {

		/**
		 * The first currency seen by checkAllCurrenciesEqual. Both processing methods use it, so a
		 * VAT invoice and a daily summary in different currencies also fail.
		 */
		private Currency testCurrency;

		public MyDataSource() {
			// VAT invoices are added first and the daily summaries appended. Collections.sort is
			// stable and compares dates only, so rows with equal dates keep this relative order.
			List<InvoiceSummary> invoiceSummaries = processOriginalInvoices(CroBookOfInvoicesReport.this.getSession());
			invoiceSummaries.addAll(processUnoriginalInvoices(CroBookOfInvoicesReport.this.getSession()));
			Collections.sort(invoiceSummaries);
			setIterator(invoiceSummaries.iterator());
		}

		/**
		 * Each query row holds one invoice and one tax type. The method folds rows into one
		 * summary per calendar date, and this relies on the ORDER BY, because a change of date or
		 * invoice is detected only against the previous row.
		 */
		private List<InvoiceSummary> processUnoriginalInvoices(Session session) {
			Query query = session
					.createQuery("SELECT ol.taxOnLine.taxType.id,\n"
							+ Order.Hql.netTotalWithBothDiscounts("o", "ol")
							+ ", "
							+ Order.Hql.taxTotal("o", "ol")
							+ ", ol.grossUnitPrice.currency, i.id, i.grossTotal.amount, cast(i.documentTimestamp as date) "
							+ "FROM Invoice i\nJOIN i.order oo\nJOIN i.orderLines ol\nJOIN ol.order o\n"
							+ "WHERE i.cancelled = false AND i.vatInvoice = FALSE " + "AND oo.vendorParty IN (:orgUnits)\n"
							+ DateTimeInterval.Hql.createDateIntervalCondition("AND", dateInterval, "i.documentTimestamp")
							+ " \nGROUP BY i.id, ol.taxOnLine.taxType.id, ol.grossUnitPrice.currency, i.documentTimestamp "
							+ "ORDER BY i.documentTimestamp, i.id");
			DateTimeInterval.Hql.setQueryParameters(query, dateInterval);
			query.setParameterList("orgUnits", organizationUnits);

			Long currentInvoiceId = null;
			Date currentInvoiceDate = null;
			InvoiceSummary currentInvoiceSummary = null;
			List<InvoiceSummary> list = new ArrayList<InvoiceSummary>();
			for (Object[] row : (List<Object[]>) query.list()) {
				Long taxTypeId = (Long) row[0];
				Currency currency = (Currency) row[3];
				Money totalNetPrice = new Money((BigDecimal) row[1], currency);
				// A null tax sum becomes zero. The net sum in row[1] gets no such default.
				Money totalVatAmount = new Money((row[2] == null ? BigDecimal.ZERO : (BigDecimal) row[2]), currency);
				Long invoiceId = (Long) row[4];
				Money grossTotal = new Money((BigDecimal) row[5], currency);
				Date invoiceDate = (Date) row[6];

				checkAllCurrenciesEqual(currency);
				// A new day opens a summary with zero gross. For example, rows (invoice 5, tax a),
				// (5, b), (6, a) on one day give one summary: the gross of invoice 5 is added
				// once, the gross of 6 once, and the taxes of all three rows are added.
				if (currentInvoiceDate == null || !currentInvoiceDate.equals(invoiceDate)) {
					currentInvoiceDate = invoiceDate;
					DocumentNumber invoiceNumber = DocumentNumber.parse(DATE_FORMAT.format(currentInvoiceDate));
					currentInvoiceSummary = new InvoiceSummary(invoiceNumber, currentInvoiceDate, "Utr\u017eak po blagajni", "",
							false, new Money(BigDecimal.ZERO, currency));
					list.add(currentInvoiceSummary);
				}
				// An invoice spans one row per tax type, so its gross total is added only on its
				// first row.
				if (currentInvoiceId == null || !currentInvoiceId.equals(invoiceId)) {
					currentInvoiceId = invoiceId;
					currentInvoiceSummary.addGrossTotal(grossTotal);
				}
				currentInvoiceSummary.addTax(taxTypeId, totalNetPrice, totalVatAmount);
			}
			return list;
		}

		/**
		 * One summary per VAT invoice, kept in a map by invoice id, and rows for further tax types
		 * only add taxes. The purchaser joins are LEFT JOINs, so name and VAT number can be null
		 * and the liability flag then reads false.
		 */
		private List<InvoiceSummary> processOriginalInvoices(Session session) {
			Query query = session
					.createQuery("SELECT p.id, p.name, ol.taxOnLine.taxType.id,\n"
							+ Order.Hql.netTotalWithBothDiscounts("o", "ol")
							+ ",\n"
							+ Order.Hql.taxTotal("o", "ol")
							+ ",\n"
							+ "ol.grossUnitPrice.currency,\nps.vatLiable, i.number, i.id, i.documentTimestamp, i.grossTotal.amount, p.vatNumber "
							+ "FROM Invoice i\nJOIN i.order oo\nJOIN i.orderLines ol\nJOIN ol.order o\n"
							+ "LEFT JOIN oo.purchaserParty p "
							+ "LEFT JOIN oo.purchaser ps "
							+ "WHERE i.cancelled = false AND i.vatInvoice = TRUE " + "AND oo.vendorParty IN (:orgUnits)\n"
							+ DateTimeInterval.Hql.createDateIntervalCondition("AND", dateInterval, "i.documentTimestamp")
							+ " \nGROUP BY p.id, p.name, p.vatNumber, i.number, i.id, i.documentTimestamp, i.vatTimestamp, "
							+ "ol.taxOnLine.taxType.id, ol.grossUnitPrice.currency, ps.vatLiable");
			DateTimeInterval.Hql.setQueryParameters(query, dateInterval);
			query.setParameterList("orgUnits", organizationUnits);

			Map<Long, InvoiceSummary> invoicesMap = new HashMap<Long, InvoiceSummary>();
			for (Object[] row : (List<Object[]>) query.list()) {
				Currency currency = (Currency) row[5];
				checkAllCurrenciesEqual(currency);

				Money netTotal = new Money((BigDecimal) row[3], currency);
				Money taxTotal = new Money((BigDecimal) row[4], currency);
				Long taxTypeId = (Long) row[2];
				Long invoiceId = (Long) row[8];

				// Invoice summary may already be in the map; the tax is added to it
				InvoiceSummary invoiceSummary = invoicesMap.get(invoiceId);
				if (invoiceSummary == null) {
					String purchaserName = (String) row[1];
					// Unlike the daily summaries, the gross total here is passed through
					// roundToCalculation.
					Money grossTotal = new Money((BigDecimal) row[10], currency).roundToCalculation();
					// Boolean.TRUE.equals turns a null flag from the left join into false.
					boolean vatLiable = Boolean.TRUE.equals(row[6]);
					DocumentNumber invoiceNumber = (DocumentNumber) row[7];
					Date documentTimestamp = (Date) row[9];
					String vatNumber = (String) row[11];
					invoiceSummary = new InvoiceSummary(invoiceNumber, documentTimestamp, purchaserName, vatNumber,
							vatLiable, grossTotal);
					invoicesMap.put(invoiceId, invoiceSummary);
				}
				invoiceSummary.addTax(taxTypeId, netTotal, taxTotal);
			}
			// HashMap order is arbitrary; the caller sorts the combined list by date.
			return new ArrayList<InvoiceSummary>(invoicesMap.values());
		}

		private void checkAllCurrenciesEqual(Currency currency) {
			if (testCurrency == null) {
				testCurrency = currency;
			} else if (!testCurrency.equals(currency)) {
				// This aborts building the whole data source, so the report cannot be produced for
				// a period that mixes currencies.
				throw new UserException(
						I18n.i18n("BookOfInvoicesReport.TwoCurrencies",
								"Sale data is presented in two different currencies. Please select period in "
										+ "which only one currency is in use."));
			}
		}

		@Override
		public Object getFieldValue(JRField field) throws JRException {
			// Prefixed fields pick a rate by their last character, e.g. "taxTotal2" gives the tax
			// at VAT_RATE_22, or null if the summary has no lines at that rate. Other names go to
			// the matching getter, e.g. "grossTotal" to getGrossTotal.
			InvoiceSummary summary = (InvoiceSummary) getCurrentElement();
			if (field.getName().startsWith("netTotal")) {
				return summary.getNetTotal(getVatRate(field.getName()));
			} else if (field.getName().startsWith("taxTotal")) {
				return summary.getTaxTotal(getVatRate(field.getName()));
			}
			return ReflectionUtils.getValueFromGetter(summary, field.getName());
		}

		private BigDecimal getVatRate(String fieldName) {
			// Suffixes 0 to 4 map to the five rate constants; any other suffix throws.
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
	 * InvoiceSummary wraps around OrderLines, but prepares needed totals. It can be seen as a union of invoice data and
	 * order lines.
	 */
	public class InvoiceSummary implements Comparable<InvoiceSummary> {

		private DocumentNumber invoiceNumber;
		private Date documentTimestamp;
		private String purchaserName;
		private String purchaserVatNumber;
		private boolean purchaserVatLiable;
		private Money grossTotal;
		/**
		 * Maps a normalized tax percentage to a pair of net total and tax total summed over the
		 * invoice lines at that rate.
		 */
		private Map<BigDecimal, Pair<Money, Money>> taxMap = new HashMap<BigDecimal, Pair<Money, Money>>();

		public InvoiceSummary(DocumentNumber invoiceNumber, Date documentTimestamp, String purchaserName,
				String purchaserVatNumber, boolean purchaserVatLiable, Money grossTotal) {
			this.invoiceNumber = invoiceNumber;
			this.documentTimestamp = documentTimestamp;
			this.purchaserName = purchaserName;
			this.purchaserVatNumber = purchaserVatNumber;
			this.purchaserVatLiable = purchaserVatLiable;
			this.grossTotal = grossTotal;
		}

		public String getInvoiceNumber() {
			// A missing number prints as an empty string.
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
			// The non-taxable column is the tax amount stored under the 3 percent key.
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
		public int compareTo(InvoiceSummary o) {
			if (getDate() == null && o.getDate() == null) {
				return 0;
			} else if (getDate() == null) {
				return -1;
			} else if (o.getDate() == null) {
				return 1;
			} else {
				return getDate().compareTo(o.getDate());
			}
		}

		private void addGrossTotal(Money money) {
			grossTotal = grossTotal.add(money);
		}

		private void addTax(Long taxTypeId, Money netTotal, Money taxTotal) {
			// The TaxType is loaded through the report's session. A composed type is split so that
			// each sub type receives the full net amount and its own share of the tax from
			// getSubTax. The same net is therefore counted under every sub rate.
			TaxType taxType = (TaxType) getSession().load(TaxType.class, taxTypeId);
			if (taxType.isComposed()) {
				// Add every sub tax type of the composed tax type
				for (TaxType subTaxType : taxType.getSubTaxTypes()) {
					addTax(subTaxType.getPercentage(), netTotal, taxType.getSubTax(subTaxType, taxTotal));
				}
			} else {
				addTax(taxType.getPercentage(), netTotal, taxTotal);
			}
		}

		private void addTax(BigDecimal taxPercentage, Money netTotal, Money taxTotal) {
			Pair<Money, Money> pair = taxMap.get(normalizePercentage(taxPercentage));
			// The first entry stores the given Money objects; later calls replace them with the
			// sums.
			if (pair == null) {
				taxMap.put(normalizePercentage(taxPercentage), new Pair<Money, Money>(netTotal, taxTotal));
			} else {
				pair.setFirst(pair.getFirst().add(netTotal));
				pair.setSecond(pair.getSecond().add(taxTotal));
			}
		}
	}

	private static BigDecimal normalizePercentage(BigDecimal taxPercentage) {
		// BigDecimal equals and hashCode depend on scale, so stripping zeros makes 10.00 and 10
		// both 1E+1 and gives them one key.
		return taxPercentage == null ? null : taxPercentage.stripTrailingZeros();
	}

}
