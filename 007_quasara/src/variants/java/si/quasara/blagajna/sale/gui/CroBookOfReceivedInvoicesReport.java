/*
 * Builds the data behind a Jasper "book of received invoices" report for uncancelled received
 * invoices whose received date lies in the interval. A single HQL query sums order lines per
 * received invoice, vendor, tax percentage and deductibility flag. The data source folds those
 * rows into one ReportRow per received invoice. Each row accumulates the net, deductible tax and
 * non-deductible tax per rate, plus the gross total. Rows are sorted by received date, and report
 * fields resolve either per VAT rate through a numeric name suffix or through a getter.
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
		// Each organization unit is shown through its "name" property, with newline as the
		// separator arguments.
		parameters.put("allOrgUnits", StringUtils.build(organizationUnits, "\n", "\n", "name"));
		return parameters;
	}
	
	@Override
	public JRDataSource getDataSource() {
		// Every call creates a new data source and so runs the query again.
		return new MyDataSource();
	}
	
	private class MyDataSource extends IteratorDataSource<ReportRow> {
		
		public MyDataSource() {
			// Keyed by received invoice id, so all rows of one invoice land in the same ReportRow.
			Map<Long, ReportRow> idToSummaryMap = new HashMap<Long, ReportRow>();
		    // vatDeductible is in the GROUP BY, so one invoice and rate can return two rows, one
		    // for deductible lines and one for non-deductible lines.
		    Query query = CroBookOfReceivedInvoicesReport.this.getSession().createQuery(
		    		"SELECT ri.id, ri.number, ri.invoiceReceivedDate, v.name, v.vatNumber, " +
		    		Order.Hql.netTotalWithOnlyOrderLineDiscount("o", "ol") + ", " +  
		    		Order.Hql.grossTotalWithOnlyOrderLineDiscount("o", "ol") + ", " + 
		    		Order.Hql.taxTotalWithOnlyOrderLineDiscount("o", "ol") + ", " + 
		    		"ol.taxOnLine.percentage, ol.vatDeductible " + 
		    		"FROM ReceivedInvoice ri JOIN ri.orderLines ol JOIN ol.order o JOIN o.vendorParty v " + 
		    		"WHERE ri.cancelled = false " + DateTimeInterval.Hql.createDateIntervalCondition("AND", 
		    				dateInterval, " ri.invoiceReceivedDate") + " " + 
		    		"GROUP BY ri.id, ri.number, ri.invoiceReceivedDate, v.name, v.vatNumber, ol.taxOnLine.percentage, ol.vatDeductible" );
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
                // Unboxing requires a non-null flag; a null Boolean would throw
                // NullPointerException here.
                boolean vatDeductible = (Boolean) row[9];
                System.out.println("taxPercentage = " + taxPercentage + "; " + netTotal);
                
                ReportRow reportRow = idToSummaryMap.get(receivedInvoiceId);
                // The first row of an invoice creates its ReportRow; later rows only add amounts.
                if (reportRow == null) {
                	reportRow = new ReportRow(invoiceNumber, invoiceReceivedDate, vendorName, vendorVatNumber);
                	idToSummaryMap.put(receivedInvoiceId, reportRow);
                }              
                reportRow.addTax(taxPercentage, taxTotal, netTotal, grossTotal, vatDeductible);
	    	}    	
			List<ReportRow> list = new ArrayList<ReportRow>(idToSummaryMap.values());
			// Sorted through ReportRow.compareTo, by received date with null dates first.
			Collections.sort(list);
	    	setIterator(list.iterator());
		}
		
		@Override
		public Object getFieldValue(JRField field) throws JRException {
			// A suffix digit selects the rate, e.g. "deductibleTaxTotal1" gives the deductible tax
			// at VAT_RATE_10. Other names are read through the getter of that name.
			if (field.getName().startsWith("netTotal")) {
				return ((ReportRow) getCurrentElement()).getNetTotal(getVatRate(field.getName()));
			} else if (field.getName().startsWith("deductibleTaxTotal")) {
				return ((ReportRow) getCurrentElement()).getDeductibleTaxTotal(getVatRate(field.getName()));
			} else if (field.getName().startsWith("nonDeductibleTaxTotal")) {
				return ((ReportRow) getCurrentElement()).getNonDeductibleTaxTotal(getVatRate(field.getName()));
			}
			return ReflectionUtils.getValueFromGetter(getCurrentElement(), field.getName());
		}
		
		private BigDecimal getVatRate(String fieldName) {
			// Suffixes 0 to 3 map to rate constants; any other suffix throws.
			if (fieldName.endsWith("0")) {
				return CroatianConstants.VAT_RATE_0;
			} else if (fieldName.endsWith("1")) {
				return CroatianConstants.VAT_RATE_10;
			} else if (fieldName.endsWith("2")) {
				return CroatianConstants.VAT_RATE_22;
			} else if (fieldName.endsWith("3")) {
				return CroatianConstants.VAT_RATE_23;
			} else {
				throw new RuntimeException("Unsupported fieldName " + fieldName);
			}
		}
	}
	
	private static class ReportRow implements Comparable<ReportRow> {
		
		private DocumentNumber invoiceNumber;
		private Date invoiceReceivedDate;
		private String vendorName;
		private String vendorVatNumber;
		/**
		 * Starts at zero and grows by the gross amount of every query row of the invoice.
		 */
		private Money grossTotal = new Money(BigDecimal.ZERO);
		/**
		 * Keys are tax percentages as Double, so 25 and 25.00 share one entry. Each value holds
		 * the net total, the deductible tax and the non-deductible tax.
		 */
		private Map<Double, Triplet<Money, Money, Money>> taxMap = new HashMap<Double, Triplet<Money, Money, Money>>();
		
		public ReportRow(DocumentNumber invoiceNumber, Date invoiceReceivedDate, String vendorName,
				String vendorVatNumber) {
			this.invoiceNumber = invoiceNumber;
			this.invoiceReceivedDate = invoiceReceivedDate;
			this.vendorName = vendorName;
			this.vendorVatNumber = vendorVatNumber;
		}

		public String getInvoiceNumber() {
			// The invoice number must be non-null here, since getFullNumber is called on it
			// directly.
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
			if (getInvoiceReceivedDate() == null && o.getInvoiceReceivedDate() == null) {
				return StringUtils.emptyIfNull(getVendorName()).compareTo(StringUtils.emptyIfNull(o.getVendorName()));
			} else if (getInvoiceReceivedDate() == null) {
				return -1;
			} else if (o.getInvoiceReceivedDate() == null) {
				return 1;
			} else {
				return getInvoiceReceivedDate().compareTo(o.getInvoiceReceivedDate());
			}
		}
		
		/**
		 * Net and gross always accumulate, while the tax goes to the deductible or the
		 * non-deductible slot by the flag. For example, at 25 percent, a deductible row (net 100,
		 * tax 25) and a non-deductible row (net 40, tax 10) yield (140, 25, 10).
		 */
		public void addTax(BigDecimal taxPercentage, BigDecimal taxTotal, BigDecimal netTotal, BigDecimal grossTotal,
						   boolean vatDeductible) {
			Triplet<Money, Money, Money> triplet = getTriplet(taxPercentage);
			if (triplet == null) {
				triplet = new Triplet<Money, Money, Money>(new Money(BigDecimal.ZERO), new Money(BigDecimal.ZERO), 
						new Money(BigDecimal.ZERO));
				taxMap.put(normalizeTaxPercentage(taxPercentage), triplet);
			}
			triplet.setFirst(triplet.getFirst().add(new Money(netTotal)));
			if (vatDeductible) {
				triplet.setSecond(triplet.getSecond().add(new Money(taxTotal)));
			} else {
				triplet.setThird(triplet.getThird().add(new Money(taxTotal)));
			}
			this.grossTotal = this.grossTotal.add(new Money(grossTotal));
		}
		
		public Money getNetTotal(BigDecimal taxPercentage) {
			Triplet<Money, Money, Money> triplet = getTriplet(taxPercentage);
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
			// Sums both tax slots over the rates listed in CroatianConstants.VAT_RATES; amounts
			// stored under any other percentage are not counted.
			Money taxTotal = new Money(BigDecimal.ZERO);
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
			// doubleValue drops the scale, so percentages that differ only in trailing zeros give
			// equal keys.
			return taxPercentage == null ? null : taxPercentage.doubleValue();
		}
	}

}
