/*
 * Loads the given orders in one Hibernate session and merges their lines into summaries, one per
 * combination of receiver name, product name, net unit price and tax rate. It then sorts the
 * summaries by receiver and feeds them to a Jasper report. The constructor fills both the summary
 * list and the report parameters (print date and date range). Each call to getDataSource makes a
 * new source over that list. While stepping through rows, the source keeps running per-receiver
 * net and tax totals by rate, which three fields render as newline-separated columns.
 */
package si.quasara.blagajna.order.gui.edit;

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
import net.sf.jasperreports.engine.JRRewindableDataSource;
import net.sf.jasperreports.engine.JasperReport;

import org.hibernate.Session;

import si.quasara.blagajna.common.Configuration;
import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.report.AbstractReportData;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.party.data.common.PartySummary;
import si.quasara.common.Pair;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.i18n.DateFormatKey;
import si.quasara.common.util.ReflectionUtils;
import si.quasara.common.util.StringUtils;

/**
 * Report of delivered products on orders without an invoice, summed up per delivery receiver.
 */
public class OrdersWithoutInvoiceReport extends AbstractReportData {

	public OrdersWithoutInvoiceReport(final List<Long> orderIds, DateTimeInterval dateInterval){
		super("/si/quasara/blagajna/sale/report/OrdersWithoutInvoicesReport.jasper", I18n.i18n("OrdersWithoutInvoicesReport.Title", "Orders without invoice"));

		Date dateFrom = null;
		Date dateTo = null;

		Session session = HibernateUtils.createSession();
		try {
			for (Long orderId : orderIds) {
				Order order = (Order) session.get(Order.class, orderId);

				// Tracks the earliest and latest creation timestamps; for orders created on the
				// 3rd, the 1st and the 5th, the range becomes the 1st to the 5th.
				if(dateFrom == null || dateFrom.compareTo(order.getCreatedTimestamp()) > 0){
					dateFrom = order.getCreatedTimestamp();
				}
				if(dateTo == null || dateTo.compareTo(order.getCreatedTimestamp()) < 0){
					dateTo = order.getCreatedTimestamp();
				}

				for (OrderLine orderLine : order.getOrderLines()) {
					DeliveredProductSummary s = new DeliveredProductSummary(orderLine);
					// indexOf matches through equals, which compares receiver name, product name,
					// net unit price and tax rate. Two lines for the same product at 2.00 and 22%,
					// going to the same receiver, merge into one summary with quantities and
					// totals added. The first line seen for each combination becomes the new
					// entry.
					int i = deliveredProducts.indexOf(s);
					if(i != -1){
						s = deliveredProducts.get(i);
						s.add(orderLine);
					}else{
						deliveredProducts.add(s);
					}
				}
			}
		} finally {
			// Runs even when loading throws; every value the report needs is copied into the
			// summaries inside the loop, before this point.
			session.close();
		}
		// The span of the orders' timestamps is used only when the caller passes no interval or an
		// empty one.
		if(dateInterval == null || dateInterval.isEmpty()){
			dateInterval = new DateTimeInterval(dateFrom, dateTo);
		}

		// Sorting by receiver name first makes each receiver's rows contiguous, which next()
		// relies on to reset the tax totals once per receiver.
		Collections.sort(deliveredProducts);

		parameters.put("reportDate", I18n.i18n(new Date(), DateFormatKey.SHORT_DATE_ZEROPAD));
		parameters.put("dateRange", I18n.i18n(dateInterval, DateFormatKey.SHORT_DATE));
	}

	@Override
	public JasperReport getReport() throws JRException {
		JasperReport jasperReport = super.getReport();
		// For one configured database name, the loaded report's top margin is overwritten through
		// reflection before it is returned.
		if(Configuration.getProperty("database.name").equals("advantik_drzavni_zbor")){
			ReflectionUtils.setFieldValue(jasperReport, "topMargin", 200);
		}
		return jasperReport;
	}

	/**
	 * Filled in the constructor; getParameters hands out this same map.
	 */
	private Map<String, Object> parameters = new HashMap<String, Object>();
	/**
	 * Built and sorted in the constructor; every data source reads it without changing it.
	 */
	private List<DeliveredProductSummary> deliveredProducts = new ArrayList<DeliveredProductSummary>();

	@Override
	public Map<String, Object> getParameters() {
		return parameters;
	}

	@Override
	public JRDataSource getDataSource() {
		// Each call gets its own iterator, tax totals and current receiver.
		return new MyJRDataSource();
	}

	private class MyJRDataSource implements JRRewindableDataSource {

		private Iterator<DeliveredProductSummary> iterator;
		private DeliveredProductSummary summary;
		/**
		 * Maps a tax rate to a pair of (net sum, tax sum) over the current receiver's rows read so
		 * far. Keys match by BigDecimal.equals, so 22 and 22.00 count as different rates.
		 */
		private Map<BigDecimal, Pair<BigDecimal, BigDecimal>> taxesByPercentages = new HashMap<BigDecimal, Pair<BigDecimal, BigDecimal>>();
		private String deliveryReceiverName;

		private MyJRDataSource() {
			try {
				// Positions the iterator so next() can be called at once; the checked exception is
				// rethrown unchecked because a constructor must handle it.
				moveFirst();
			} catch (JRException e) {
				throw new RuntimeException("moveFirst", e);
			}
		}

		@Override
		public void moveFirst() throws JRException {
			iterator = deliveredProducts.iterator();
		}

		@Override
		public boolean next() throws JRException {
			if(iterator.hasNext()){
				summary = iterator.next();
				
				// tax totals are collected per delivery receiver
				// A new receiver starts a new set of tax totals. Before the first row the totals
				// are empty, and a missing receiver compares as an empty name, as in the sort.
				if(StringUtils.compare(StringUtils.emptyIfNull(deliveryReceiverName), StringUtils.emptyIfNull(summary.getDeliveryReceiverName())) != 0){
					taxesByPercentages.clear();
				}
				deliveryReceiverName = summary.getDeliveryReceiverName();
				
				// Running sums: a 22% row with net 10.00 and tax 2.20, followed by a 22% row with
				// net 5.00 and tax 1.10, gives (15.00, 3.30).
				Pair<BigDecimal, BigDecimal> value = taxesByPercentages.get(summary.getTaxPercentage());
				if(value == null){
					value = new Pair<BigDecimal, BigDecimal>(summary.getNetPrice(), summary.getTaxAmount());
				}else{
					value = new Pair<BigDecimal, BigDecimal>(value.getFirst().add(summary.getNetPrice()), value.getSecond().add(summary.getTaxAmount()));
				}
				taxesByPercentages.put(summary.getTaxPercentage(), value);
				return true;
			}
			return false;
		}

		@Override
		public Object getFieldValue(JRField jrField) throws JRException {
			// Field names map to the current summary's values; any unknown name yields null.
			if("deliveryReceiverName".equals(jrField.getName())){
				return summary.getDeliveryReceiverName();
			}else if("deliveryReceiverAddress".equals(jrField.getName())){
				return summary.getDeliveryReceiverAddress();
			}else if("deliveryReceiverCity".equals(jrField.getName())){
				return summary.getDeliveryReceiverCity();
			}else if("productName".equals(jrField.getName())){
				return summary.getName();
			}else if("amount".equals(jrField.getName())){
				return summary.getAmount();
			}else if("netPricePerUnit".equals(jrField.getName())){
				return summary.getNetPricePerUnit();
			}else if("netPrice".equals(jrField.getName())){
				return summary.getNetPrice();
			}else if("taxPercentage".equals(jrField.getName())){
				return summary.getTaxPercentage();
			}else if("taxValue".equals(jrField.getName())){
				return summary.getTaxAmount();
			}else if("grossPrice".equals(jrField.getName())){
				return summary.getGrossPrice();
			}else if("taxAmounts".equals(jrField.getName())){
				// Writes one line per rate in the map's iteration order, and substring(1) drops
				// the leading newline; an empty map gives "". The three multi-line fields walk the
				// same map, so their lines align while it is unchanged.
				StringBuilder b = new StringBuilder();
				for (Map.Entry<BigDecimal, Pair<BigDecimal, BigDecimal>> entry : taxesByPercentages.entrySet()) {
					b.append("\n").append(I18n.i18n(entry.getValue().getSecond(), 2));
				}
				return b.length() > 0 ? b.substring(1) : "";
			}else if("netValues".equals(jrField.getName())){
				StringBuilder b = new StringBuilder();
				for (Map.Entry<BigDecimal, Pair<BigDecimal, BigDecimal>> entry : taxesByPercentages.entrySet()) {
					b.append("\n").append(I18n.i18n(entry.getValue().getFirst(), 2));
				}
				return b.length() > 0 ? b.substring(1) : "";
			}else if("taxNames".equals(jrField.getName())){
				StringBuilder b = new StringBuilder();
				for (Map.Entry<BigDecimal, Pair<BigDecimal, BigDecimal>> entry : taxesByPercentages.entrySet()) {
					b.append("\n").append(I18n.i18n(entry.getKey(), 2));
				}
				return b.length() > 0 ? b.substring(1) : "";
			}
			return null;
		}
	}

	private static class DeliveredProductSummary implements Comparable<DeliveredProductSummary> {
		private String deliveryReceiverName, deliveryReceiverAddress, deliveryReceiverCity, name;
		private BigDecimal amount, netPricePerUnit, netPrice, taxPercentage, taxAmount, grossPrice;

		/**
		 * Copies the line's values; a line without tax gets rate zero, and the tax amount is gross
		 * minus net.
		 */
		public DeliveredProductSummary(final OrderLine orderLine) {
			this.name = orderLine.getProductName();
			this.netPricePerUnit = orderLine.getNetUnitPrice().getAmount();
			this.netPrice = orderLine.getNetTotalWithBothDiscounts().getAmount();
			this.taxPercentage = orderLine.getTaxOnLine() == null ? BigDecimal.ZERO : orderLine.getTaxOnLine().getPercentage();
			this.taxAmount = getTaxTotal(orderLine).getAmount();
			this.grossPrice = orderLine.getGrossTotalWithBothDiscounts().getAmount();
			this.amount = orderLine.getQuantity().getAmount();

			// The receiver fields stay null when there is no receiver, and the city is "" when the
			// address has no post.
			PartySummary deliveryReceiver = orderLine.getOrder().getDeliveryReceiver(true);
			if(deliveryReceiver != null) {
				deliveryReceiverName = deliveryReceiver.getName();
				if(deliveryReceiver.getGeographicAddress() != null){
					deliveryReceiverAddress = deliveryReceiver.getGeographicAddress().getAddressLine();
					deliveryReceiverCity = deliveryReceiver.getGeographicAddress().getPost() == null ? "" : deliveryReceiver.getGeographicAddress().getPost().getFullPost();
				}
			}

		}

		/**
		 * Tax is derived rather than read from the line, for example 12.20 gross minus 10.00 net
		 * gives 2.20.
		 */
		private static Money getTaxTotal(OrderLine orderLine) {
			return orderLine.getGrossTotalWithBothDiscounts().subtract(orderLine.getNetTotalWithBothDiscounts());
		}

		/**
		 * Orders by receiver name (null counts as empty), then product name, then tax rate, then
		 * net unit price. These are the same four values that equals uses to merge lines.
		 */
		@Override
		public int compareTo(final DeliveredProductSummary o) {
			int r = StringUtils.compare(StringUtils.emptyIfNull(deliveryReceiverName), StringUtils.emptyIfNull(o.deliveryReceiverName));
			if(r == 0){
				if(StringUtils.compare(name, o.name) == 0){
					int i = taxPercentage.compareTo(o.taxPercentage);
					if(i == 0){
						return netPricePerUnit.compareTo(o.netPricePerUnit);
					}
					return i;
				}else{
					return StringUtils.compare(name, o.name);
				}
			}else{
				return r;
			}
		}

		public String getDeliveryReceiverName() {
			return deliveryReceiverName;
		}

		public String getName() {
			return name;
		}

		public BigDecimal getAmount() {
			return amount;
		}

		public BigDecimal getNetPricePerUnit() {
			return netPricePerUnit;
		}

		public BigDecimal getNetPrice() {
			return netPrice;
		}

		public BigDecimal getTaxPercentage() {
			return taxPercentage;
		}

		public BigDecimal getTaxAmount() {
			return taxAmount;
		}

		public BigDecimal getGrossPrice() {
			return grossPrice;
		}

		/**
		 * Adds only the summed values; unit price and rate stay as they are because they are part
		 * of the match key.
		 */
		public void add(final OrderLine orderLine) {
			this.amount = amount.add(orderLine.getQuantity().getAmount());
			this.netPrice = netPrice.add(orderLine.getNetTotalWithBothDiscounts().getAmount());
			this.grossPrice = grossPrice.add(orderLine.getGrossTotalWithBothDiscounts().getAmount());
			this.taxAmount = taxAmount.add(getTaxTotal(orderLine).getAmount());
		}

		public String getDeliveryReceiverAddress() {
			return deliveryReceiverAddress;
		}

		public void setDeliveryReceiverAddress(String deliveryReceiverAddress) {
			this.deliveryReceiverAddress = deliveryReceiverAddress;
		}

		public String getDeliveryReceiverCity() {
			return deliveryReceiverCity;
		}

		public void setDeliveryReceiverCity(String deliveryReceiverCity) {
			this.deliveryReceiverCity = deliveryReceiverCity;
		}

		@Override
		public boolean equals(final Object o) {
			if(this == o) return true;
			if(!(o instanceof DeliveredProductSummary)) return false;

			DeliveredProductSummary that = (DeliveredProductSummary) o;

			// BigDecimal values here are compared with compareTo, so 22 and 22.00 match when
			// merging lines.
			if(deliveryReceiverName != null ? StringUtils.compare(deliveryReceiverName, that.deliveryReceiverName) != 0 : that.deliveryReceiverName != null)
				return false;
			if(name != null ? StringUtils.compare(name, that.name) != 0 : that.name != null) return false;
			if(netPricePerUnit != null ? netPricePerUnit.compareTo(that.netPricePerUnit) != 0 : that.netPricePerUnit != null)
				return false;
			if(taxPercentage != null ? taxPercentage.compareTo(that.taxPercentage) != 0 : that.taxPercentage != null) return false;

			return true;
		}

		@Override
		public int hashCode() {
			int result = deliveryReceiverName != null ? deliveryReceiverName.hashCode() : 0;
			result = 31 * result + (name != null ? name.hashCode() : 0);
			result = 31 * result + (amount != null ? amount.hashCode() : 0);
			result = 31 * result + (netPricePerUnit != null ? netPricePerUnit.hashCode() : 0);
			result = 31 * result + (netPrice != null ? netPrice.hashCode() : 0);
			result = 31 * result + (taxPercentage != null ? taxPercentage.hashCode() : 0);
			result = 31 * result + (taxAmount != null ? taxAmount.hashCode() : 0);
			result = 31 * result + (grossPrice != null ? grossPrice.hashCode() : 0);
			return result;
		}
	}

}
