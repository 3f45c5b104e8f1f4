/*
 * Collects received, non-cancelled invoices whose received date falls in the chosen interval and
 * feeds them to a Jasper template as one row per invoice. Each time a data source is requested,
 * the query runs and returns one row per combination of invoice, vendor, tax percentage and VAT
 * deductibility. Those rows are folded into a ReportRow per invoice id, which keeps per-rate net,
 * deductible-tax and non-deductible-tax sums plus a running gross total. The rows are then sorted
 * by received date. Report fields whose names carry a rate suffix are answered from those per-rate
 * sums; all other fields are read through the row's getters.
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
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.report.AbstractReportData;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.gui.DocumentNumber;
import si.quasara.blagajna.order.invoice.IteratorDataSource;
import si.quasara.blagajna.party.data.common.Party;
import si.quasara.blagajna.sale.CroatianConstants;
import si.quasara.common.Triplet;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.util.ReflectionUtils;
import si.quasara.common.util.StringUtils;

public class CroBookOfReceivedInvoicesReport extends AbstractReportData {
	private static final DateFormat DATE_FORMAT = new SimpleDateFormat("dd-MM-yyyy");

	private DateTimeInterval dateInterval;
	/**
	 * Shared map that getParameters refills on every call, so each call overwrites the same three
	 * keys.
	 */
	private Map<String, Object> parameters = new HashMap<String, Object>();
	private List<Party> organizationUnits;

	public CroBookOfReceivedInvoicesReport(DateTimeInterval dateInterval, List<Party> organizationUnits) {
		super("/si/quasara/blagajna/sale/report/BookOfReceivedInvoicesReport_CRO.jasper",
				I18n.i18n("BookOfReceivedInvoicesReport.Title", "Book of received invoices"));
		this.dateInterval = dateInterval;
		this.organizationUnits = organizationUnits;
	}

	@Override
	public Map<String, Object> getParameters() {
		parameters.put("fromDate", I18n.i18n(dateInterval.getFromDate(), DateFormatKey.SHORT_DATE));
		parameters.put("toDate", I18n.i18n(dateInterval.getToDate(), DateFormatKey.SHORT_DATE));
		// The allOrgUnits text is built from the units with StringUtils.build, passing the
		// property name "name".
		parameters.put("allOrgUnits", StringUtils.build(organizationUnits, "\n", "\n", "name"));
		return parameters;
	}

	@Override
	public JRDataSource getDataSource() {
		// A new data source per call means the query runs again and the rows are rebuilt every
		// time the report is filled.
		return new MyDataSource();
	}

	private class MyDataSource extends IteratorDataSource<ReportRow> {
		public MyDataSource() {
			// Keyed by received invoice id, because the GROUP BY below returns several rows for
			// one invoice when its lines differ in tax percentage or deductibility.
			Map<Long, ReportRow> idToSummaryMap = new HashMap<Long, ReportRow>();
			Query query = getSession()
					.createQuery(
							new StringBuilder()
									.append("SELECT ri.id, ri.number, ri.invoiceReceivedDate, vp.name, vp.vatNumber, ")
									.append(Order.Hql.netTotalWithOnlyOrderLineDiscount("o", "ol")).append(", ")
									.append(Order.Hql.grossTotalWithOnlyOrderLineDiscount("o", "ol")).append(", ")
									.append(Order.Hql.taxTotalWithOnlyOrderLineDiscount("o", "ol")).append(", ")
									.append("ol.taxOnLine.percentage, ol.vatDeductible ")
									.append("FROM ReceivedInvoice ri ").append("JOIN ri.orderLines ol ")
									.append("JOIN ol.order o ").append("JOIN o.vendorParty vp ")
									.append("WHERE ri.cancelled = false ")
									.append(DateTimeInterval.Hql.createDateIntervalCondition("AND", dateInterval,
											" ri.invoiceReceivedDate"))
									.append(" ")
									.append("GROUP BY ri.id, ri.number, ri.invoiceReceivedDate, ")
									.append("vp.name, vp.vatNumber, ol.taxOnLine.percentage, ol.vatDeductible").toString()
									.toString());
			// Binds the values for the interval condition appended to the HQL above; both calls
			// take the same interval, so the condition and its parameters match.
			DateTimeInterval.Hql.setQueryParameters(query, dateInterval);
			for (Object[] row : (List<Object[]>) query.list()) {
				Long receivedInvoiceId = (Long) row[0];
				DocumentNumber invoiceNumber = (DocumentNumber) row[1];
				Date invoiceReceivedDate = (Date) row[2];
				String vendorName = (String) row[3];
				String vendorVatNumber = (String) row[4];
				BigDecimal netTotal = (BigDecimal) row[5];
				BigDecimal grossTotal = (BigDecimal) row[6];
				BigDecimal taxTotal = (BigDecimal) row[7];
				BigDecimal taxPercentage = (BigDecimal) row[8];
				// Unboxing means a null vatDeductible would throw NullPointerException here.
				boolean vatDeductible = (Boolean) row[9];
				System.out.println("taxPercentage = " + taxPercentage + "; " + netTotal);
				ReportRow reportRow = idToSummaryMap.get(receivedInvoiceId);
				if (reportRow == null) {
					reportRow = new ReportRow(invoiceNumber, invoiceReceivedDate, vendorName, vendorVatNumber);
					idToSummaryMap.put(receivedInvoiceId, reportRow);
				}
				// Example: one invoice yields a deductible row (net 100, tax 10) and a
				// non-deductible row (net 50, tax 5) at the same percentage. They end in a single
				// triplet (150, 10, 5), and both rows' gross amounts add to grossTotal.
				reportRow.addTax(taxPercentage, taxTotal, netTotal, grossTotal, vatDeductible);
			}
			List<ReportRow> list = new ArrayList<ReportRow>(idToSummaryMap.values());
			// Orders rows by received date; rows without a date come first and are ordered among
			// themselves by vendor name.
			Collections.sort(list);
			setIterator(list.iterator());
		}

		@Override
		public Object getFieldValue(JRField field) throws JRException {
			// A field named exactly "netTotal" would still reach getVatRate and throw. A rate the
			// invoice never used yields null, not zero.
			if (field.getName().startsWith("netTotal")) {
				return getCurrentElement().getNetTotal(getVatRate(field.getName()));
			}
			if (field.getName().startsWith("deductibleTaxTotal")) {
				return getCurrentElement().getDeductibleTaxTotal(getVatRate(field.getName()));
			}
			if (field.getName().startsWith("nonDeductibleTaxTotal")) {
				return getCurrentElement().getNonDeductibleTaxTotal(getVatRate(field.getName()));
			}
			// Fields without a rate suffix, such as invoiceNumber, vendorName or grossTotal, are
			// read through the matching public getter of ReportRow.
			return ReflectionUtils.getValueFromGetter(getCurrentElement(), field.getName());
		}

		// The last character of the report field name selects the VAT rate
		private BigDecimal getVatRate(String fieldName) {
			// Example: "deductibleTaxTotal2" ends in "2" and maps to VAT_RATE_22.
			if (fieldName.endsWith("0")) {
				return CroatianConstants.VAT_RATE_0;
			}
			if (fieldName.endsWith("1")) {
				return CroatianConstants.VAT_RATE_10;
			}
			if (fieldName.endsWith("2")) {
				return CroatianConstants.VAT_RATE_22;
			}
			if (fieldName.endsWith("3")) {
				return CroatianConstants.VAT_RATE_23;
			}
			// Any other final character, including a non-digit, stops filling with this exception.
			throw new RuntimeException("Unsupported fieldName " + fieldName);
		}
	}

	/**
	 * One row per received invoice. Header fields are set once from the first query row seen for
	 * the invoice; amounts accumulate through addTax.
	 */
	private static class ReportRow implements Comparable<ReportRow> {
		private DocumentNumber invoiceNumber;
		private Date invoiceReceivedDate;
		private String vendorName;
		private String vendorVatNumber;
		private Money grossTotal = new Money(BigDecimal.ZERO);
		/**
		 * Keyed by the percentage as a Double because BigDecimal.equals is scale-sensitive, so 25
		 * and 25.00 would otherwise land in separate entries. The triplet holds net, deductible
		 * tax and non-deductible tax, in that order.
		 */
		private Map<Double, Triplet<Money /* netTotal */, Money /* deductibleTax */, Money /* nonDeductibleTax */>> taxMap = new HashMap<Double, Triplet<Money, Money, Money>>();

		public ReportRow(DocumentNumber invoiceNumber, Date invoiceReceivedDate, String vendorName, String vendorVatNumber) {
			this.invoiceNumber = invoiceNumber;
			this.invoiceReceivedDate = invoiceReceivedDate;
			this.vendorName = vendorName;
			this.vendorVatNumber = vendorVatNumber;
		}

		public String getInvoiceNumber() {
			return invoiceNumber.getFullNumber();
		}

		public Date getInvoiceReceivedDate() {
			return invoiceReceivedDate;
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

		@Override
		public int compareTo(ReportRow o) {
			// Two rows without dates fall back to vendor name, with null names treated as empty
			// strings.
			if (getInvoiceReceivedDate() == null && o.getInvoiceReceivedDate() == null) {
				return StringUtils.emptyIfNull(getVendorName()).compareTo(StringUtils.emptyIfNull(o.getVendorName()));
			}
			if (getInvoiceReceivedDate() == null) {
				return -1;
			}
			if (o.getInvoiceReceivedDate() == null) {
				return 1;
			}
			return getInvoiceReceivedDate().compareTo(o.getInvoiceReceivedDate());
		}

		public void addTax(BigDecimal taxPercentage, BigDecimal taxTotal, BigDecimal netTotal, BigDecimal grossTotal,
				boolean vatDeductible) {
			// The first call for a rate creates a zero triplet. Later calls with an equal
			// percentage, at any scale, reuse it.
			Triplet<Money, Money, Money> triplet = getTriplet(taxPercentage);
			if (triplet == null) {
				triplet = new Triplet<Money, Money, Money>(new Money(BigDecimal.ZERO), new Money(BigDecimal.ZERO),
						new Money(
						BigDecimal.ZERO));
				taxMap.put(normalizeTaxPercentage(taxPercentage), triplet);
			}
			// Net is always added. The tax amount goes to exactly one of the two tax slots, chosen
			// by the deductibility flag.
			triplet.setFirst(triplet.getFirst().add(new Money(netTotal)));
			if (vatDeductible) {
				triplet.setSecond(triplet.getSecond().add(new Money(taxTotal)));
			} else {
				triplet.setThird(triplet.getThird().add(new Money(taxTotal)));
			}
			// Gross accumulates over all rates and both deductibility kinds, so it is the
			// invoice's whole gross.
			this.grossTotal = this.grossTotal.add(new Money(grossTotal));
		}

		public Money getNetTotal(BigDecimal taxPercentage) {
			Triplet<Money, Money, Money> triplet = getTriplet(taxPercentage);
			// Null means the invoice has no lines at this rate.
			return triplet == null ? null : triplet.getFirst();
		}

		public Money getDeductibleTaxTotal(BigDecimal taxPercentage) {
			Triplet<Money, Money, Money> triplet = getTriplet(taxPercentage);
			return triplet == null ? null : triplet.getSecond();
		}

		public Money getNonDeductibleTaxTotal(BigDecimal taxPercentage) {
			Triplet<Money, Money, Money> triplet = getTriplet(taxPercentage);
			return triplet == null ? null : triplet.getThird();
		}

		public Money getTaxTotal() {
			Money taxTotal = new Money(BigDecimal.ZERO);
			// Only rates listed in VAT_RATES are summed; amounts stored under any other percentage
			// are left out of this total.
			for (BigDecimal vatRate : CroatianConstants.VAT_RATES) {
				taxTotal = taxTotal.add(getDeductibleTaxTotal(vatRate));
				taxTotal = taxTotal.add(getNonDeductibleTaxTotal(vatRate));
			}
			return taxTotal;
		}

		private Triplet<Money, Money, Money> getTriplet(BigDecimal taxPercentage) {
			return taxMap.get(normalizeTaxPercentage(taxPercentage));
		}

		private Double normalizeTaxPercentage(BigDecimal taxPercentage) {
			// A null percentage maps to a null key, which HashMap accepts as a single entry of its
			// own.
			return taxPercentage == null ? null : taxPercentage.doubleValue();
		}
	}
}
