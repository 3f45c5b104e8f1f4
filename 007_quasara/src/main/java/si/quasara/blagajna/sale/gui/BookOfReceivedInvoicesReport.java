/*
 * Builds the data for a book-of-received-invoices report, with one row per non-cancelled received
 * invoice and its amounts spread over numbered tax columns. The constructor validates the date
 * interval and fixes the hi, lo and special lo VAT rates as of the interval's start date. The data
 * source runs one grouped HQL query, merges its result rows by invoice id into ReportRow objects,
 * and sorts them. Each ReportRow routes every net and tax sum into columns chosen by tax rate,
 * turnover type, item type and VAT deductibility. Jasper fields named "amount" plus a column label
 * read that column, and all other fields are read through a getter.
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
	/**
	 * These rates are set by the constructor for this report. The inner ReportRow reads
	 * them from its enclosing report instance.
	 */
	private BigDecimal hiVatPercentage;
	private BigDecimal loVatPercentage;
	private BigDecimal specialLoVatPercentage;

	/**
	 * Each call to getParameters refills this same map and returns it, so repeated calls overwrite
	 * the earlier values rather than building a new map.
	 */
	Map<String, Object> parameters = new HashMap<String, Object>();
	private DateTimeInterval dateInterval;
	private List<Party> organizationUnits;

	public BookOfReceivedInvoicesReport(DateTimeInterval dateInterval, List<Party> organizationUnits) {
		super("/si/quasara/blagajna/sale/report/BookOfReceivedInvoicesReport.jasper",
				I18n.i18n("BookOfReceivedInvoicesReport.Title", "Book of received invoices"));
		// The interval is validated before the rates are read at its start date, and every row is
		// then classified against this one set of rates.
		VatChangeManager vatChangeManager = VatChangeManager.getInstance();
		vatChangeManager.validateDateIntervalForStatisticsConsistency(dateInterval);
		hiVatPercentage = vatChangeManager.getHiVatPercentage(dateInterval.getFromDate());
		loVatPercentage = vatChangeManager.getLoVatPercentage(dateInterval.getFromDate());
		specialLoVatPercentage = vatChangeManager.getSpecialLoVatPercentage(dateInterval.getFromDate());

		this.dateInterval = dateInterval;
		this.organizationUnits = organizationUnits;
	}

	@Override
	public Map<String, Object> getParameters() {
		parameters.put("fromDate", I18n.i18n(dateInterval.getFromDate(), DateFormatKey.SHORT_DATE));
		parameters.put("toDate", I18n.i18n(dateInterval.getToDate(), DateFormatKey.SHORT_DATE));
		parameters.put("allOrgUnits", StringUtils.build(this.organizationUnits, "\n", "\n", "name"));
		parameters.put("loVatLabel", I18n.i18n(loVatPercentage) + "%");
		parameters.put("hiVatLabel", I18n.i18n(hiVatPercentage) + "%");
		parameters.put("specialLoVatLabel", I18n.i18n(specialLoVatPercentage) + "%");
		return parameters;
	}

	@Override
	public JRDataSource getDataSource() {
		return new MyDataSource();
	}

	@SuppressWarnings("unchecked")
	private class MyDataSource extends IteratorDataSource<ReportRow> {

		public MyDataSource() {
			Map<Long, ReportRow> idToRowMap = new HashMap<Long, ReportRow>();
			// The query yields one result row per invoice and distinct combination of turnover
			// type, item type, product type, tax rate, deductibility and currency, with net and
			// tax totals summed by the Order.Hql helpers over each group. Only non-cancelled
			// invoices whose received date falls in the interval are included.
			Query query = getSession().createQuery(
					"SELECT ri.id, "
					+ "ri.number, "
					+ "ri.invoiceReceivedDate, "
					+ "ri.documentTimestamp, "
					+ "v.name, "
					+ "v.vatNumber, "
					+ "o.purchaseOrderTurnoverType, "
					+ "ol.purchaseItemType, "
					+ "pt.type, "
					+ "ol.taxOnLine.percentage, "
					+ "ol.vatDeductible, "
					+ "ol.grossUnitPrice.currency, "
					+ Order.Hql.netTotalWithOnlyOrderLineDiscount("o", "ol") + ", "
					+ Order.Hql.taxTotalWithOnlyOrderLineDiscount("o", "ol")
					+ " FROM ReceivedInvoice ri JOIN ri.orderLines ol JOIN ol.order o JOIN ol.productType pt JOIN o.vendor v"
					+ " WHERE ri.cancelled = false "
					+ DateTimeInterval.Hql.createDateIntervalCondition("AND", dateInterval, " ri.invoiceReceivedDate")
					+ " GROUP BY ri.id, ri.number, ri.invoiceReceivedDate, ri.documentTimestamp, v.name, v.vatNumber,"
					+ " o.purchaseOrderTurnoverType, ol.purchaseItemType, pt.type, ol.taxOnLine.percentage, ol.vatDeductible, ol.grossUnitPrice.currency");
			// This binds the parameters that createDateIntervalCondition put into the HQL text, so
			// the two calls must use the same interval.
			DateTimeInterval.Hql.setQueryParameters(query, dateInterval);
			for (Object[] row : (List<Object[]>)query.list()) {
				Long receivedInvoiceId = (Long)row[0];
				// One invoice can span several result rows, one per group. The header fields come
				// from the first row seen, since they are in the GROUP BY and are identical for
				// every row of that id, and later rows only add amounts.
				ReportRow reportRow = idToRowMap.get(receivedInvoiceId);
				if (reportRow == null) {
					DocumentNumber invoiceNumber = (DocumentNumber) row[1];
					Date invoiceReceivedDate = (Date)row[2];
					Date invoiceDate = (Date)row[3];
					String vendorName = (String)row[4];
					String vendorVatNumber = (String)row[5];
					reportRow = new ReportRow(invoiceNumber, invoiceReceivedDate, invoiceDate, vendorName, vendorVatNumber);
					idToRowMap.put(receivedInvoiceId, reportRow);
				}

				PurchaseOrderTurnoverType turnoverType = (PurchaseOrderTurnoverType)row[6];
				PurchaseItemType itemType = (PurchaseItemType)row[7];
				ProductTypeType productTypeType = (ProductTypeType)row[8];
				BigDecimal taxPercentage = (BigDecimal)row[9];
				boolean vatDeductible = (Boolean)row[10];
				Currency currency = (Currency)row[11];
				// Both totals carry the line's own currency taken from the query.
				Money netTotal = new Money((BigDecimal)row[12], currency);
				Money taxTotal = new Money((BigDecimal)row[13], currency);
				reportRow.addAmount(turnoverType, itemType, productTypeType, vatDeductible, taxPercentage, taxTotal, netTotal);
			}

			// The map only merges rows, so its order is discarded and the rows are sorted by
			// ReportRow.compareTo before the iterator is handed over.
			List<ReportRow> list = new ArrayList<ReportRow>(idToRowMap.values());
			Collections.sort(list);
			setIterator(list.iterator());
		}

		@Override
		public Object getFieldValue(JRField field) throws JRException {
			ReportRow currentRow = getCurrentElement();
			String fieldName = field.getName();
			// A field such as "amount17a" reads column "17a". A column that received no amount
			// returns null.
			if (fieldName.startsWith("amount")) {
				String columnNumber = fieldName.substring("amount".length());
				return currentRow.getAmount(columnNumber);
			}
			// Any other field name is read through the matching getter on the row, so "vendorName"
			// calls getVendorName.
			return ReflectionUtils.getValueFromGetter(currentRow, fieldName);
		}
	}

	private class ReportRow implements Comparable<ReportRow>{

		private DocumentNumber invoiceNumber;
		private Date invoiceReceivedDate;
		private Date documentDate;
		private String vendorName;
		private String vendorVatNumber;
		/**
		 * Starts at zero without a currency and accumulates net plus tax of every line added,
		 * whatever column the amounts go to.
		 */
		private Money grossTotal = new Money(BigDecimal.ZERO);
		/**
		 * Keyed by column label strings such as "8", "17a" or "18p", which match the suffixes of
		 * the Jasper "amount" fields.
		 */
		private Map<String,Money> amounts = new HashMap<String, Money>();

		public ReportRow(DocumentNumber invoiceNumber,
				Date invoiceReceivedDate, Date documentDate,
				String vendorName, String vendorVatNumber) {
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
		 * The month is computed as DateUtils.getMonth of the received date plus one. Monthly VAT
		 * payers get that month twice, so May gives "0505". Other payers get the first and last
		 * month of the quarter: for May, 5 - (4 % 3) = 4 and 4 + 2 = 6, giving "0406".
		 */
		public String getTaxInterval() {
			int month = DateUtils.getMonth(getDocumentReceivedDate()) + 1;
			if (GlobalSettings.getInstance().getVatPayerType() == VatPayerType.ONE_MONTH) {
				String monthStr = addLeadingZero(month);
				return monthStr + monthStr;
			}

			// first and last month of the quarter
			String monthStr1 = addLeadingZero(month - ((month - 1) % 3));
			String monthStr2 = addLeadingZero(month - ((month - 1) % 3) + 2);
			return monthStr1 + monthStr2;
		}

		private String addLeadingZero(int month) {
			return StringUtils.leftPad("" + month, 2, '0');
		}

		/**
		 * The bookkeeping date is the received date, the same value that getDocumentReceivedDate
		 * returns.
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
		 * Rows without a received date sort first, and two such rows are ordered by vendor name,
		 * with a null name treated as empty. Rows with equal dates are ordered by full document
		 * number as strings, so "10" sorts before "9".
		 */
		@Override
		public int compareTo(ReportRow o) {
			if (getDocumentReceivedDate() == null && o.getDocumentReceivedDate() == null) {
				return StringUtils.emptyIfNull(getVendorName()).compareTo(StringUtils.emptyIfNull(o.getVendorName()));
			}

			if (getDocumentReceivedDate() == null) {
				return -1;
			}

			if (o.getDocumentReceivedDate() == null) {
				return 1;
			}

			if (getDocumentReceivedDate().compareTo(o.getDocumentReceivedDate()) == 0) {
				return 	getDocumentNumber().compareTo(o.getDocumentNumber());
			}

			return getDocumentReceivedDate().compareTo(o.getDocumentReceivedDate());
		}

		/**
		 * Every line adds its net plus tax to the gross total. A null or zero rate puts the net in
		 * column 14, plus 15 for real estate or 16 for a fixed asset. Otherwise the net goes to 8,
		 * 9, 10 or 11 by turnover type, and also to 12 or 13 by item type. The tax goes to a
		 * column chosen by which configured rate matches and by deductibility. For example, net
		 * 100 and tax 10 at the hi rate on a deductible local fixed asset gives 8:100, 13:100,
		 * 18:10 and adds 110 to the gross total.
		 */
		public void addAmount(PurchaseOrderTurnoverType turnoverType, PurchaseItemType itemType,
				ProductTypeType productTypeType, boolean vatDeductible, BigDecimal taxPercentage,
				Money taxTotal, Money netTotal) {
			grossTotal = grossTotal.add(netTotal).add(taxTotal);
			if (isZeroPercentOrNull(taxPercentage)) {
				addAmountToColumn("14", netTotal);
				if (itemType == PurchaseItemType.REAL_ESTATE) {
					addAmountToColumn("15", netTotal);
				} else if (itemType == PurchaseItemType.FIXED_ASSET) {
					addAmountToColumn("16", netTotal);
				}
			} else {
				// Any turnover type other than these three adds the net to no base column,
				// although the item-type and tax columns below still apply.
				switch (turnoverType) {
					case LOCAL:
						addAmountToColumn("8", netTotal);
						break;
					case LOCAL_WITH_REVERSE_VAT:
						addAmountToColumn("9", netTotal);
						break;
					case INTRA_COMMUNITY_ACQUISITION:
						// For intra-community acquisitions, services go to column 11 and goods to
						// column 10.
						addAmountToColumn(productTypeType.isService() ? "11" : "10", netTotal);
						break;
				}
				if (itemType == PurchaseItemType.REAL_ESTATE) {
					addAmountToColumn("12", netTotal);
				} else if (itemType == PurchaseItemType.FIXED_ASSET) {
					addAmountToColumn("13", netTotal);
				}
				// The rates are tested in this order, so if two configured rates are equal the
				// first match wins. The 8 percent case ignores deductibility, and a rate matching
				// none of them throws UserException, which stops the data source from being built.
				if (isHiPercentVat(taxPercentage)) {
					addAmountToColumn(vatDeductible ? "18" : "17a", taxTotal);
				} else if (isLoPercentVat(taxPercentage)) {
					addAmountToColumn(vatDeductible ? "19" : "17b", taxTotal);
				} else if (isSpecialLoPercentVat(taxPercentage)) {
					addAmountToColumn(vatDeductible ? "18p" : "17p", taxTotal);
				} else if (is8Percent(taxPercentage)) {
					addAmountToColumn("20", taxTotal);
				} else {
					throw new UserException("Unknown tax percentage: " + taxPercentage);
				}

			}
		}

		private boolean isZeroPercentOrNull(BigDecimal taxPercentage) {
			return taxPercentage == null || taxPercentage.compareTo(BigDecimal.ZERO) == 0;
		}

		private boolean isHiPercentVat(BigDecimal taxPercentage) {
			// compareTo ignores scale, so a stored 8.00 matches 8, which equals would not do.
			return taxPercentage.compareTo(hiVatPercentage) == 0;
		}

		private boolean isLoPercentVat(BigDecimal taxPercentage) {
			return taxPercentage.compareTo(loVatPercentage) == 0;
		}

		private boolean isSpecialLoPercentVat(BigDecimal taxPercentage) {
			return taxPercentage.compareTo(specialLoVatPercentage) == 0;
		}

		private boolean is8Percent(BigDecimal taxPercentage) {
			return taxPercentage.compareTo(new BigDecimal(8)) == 0;
		}

		/**
		 * The first amount in a column is stored as given, and later amounts are summed with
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
