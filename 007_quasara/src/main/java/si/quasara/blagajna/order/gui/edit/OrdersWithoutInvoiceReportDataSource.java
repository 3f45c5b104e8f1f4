/*
 * Loads orders by id in one Hibernate session and reduces their order lines to summaries. Lines
 * are merged when receiver name, product name, net unit price and tax percentage all match, and
 * their quantity, net, gross and tax are summed. The summaries are then sorted by receiver,
 * product, tax rate and unit price, the order the report cursor relies on to restart per-receiver
 * totals. When a sales order is given, its sub-orders supply the ids and the earliest and latest
 * dispatch document timestamps supply the interval. All loading happens in the constructor;
 * afterwards only iteration and getters are used.
 */
package si.quasara.blagajna.order.gui.edit;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.hibernate.Session;

import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.order.data.SalesOrder;
import si.quasara.blagajna.order.data.event.DispatchEvent;
import si.quasara.blagajna.party.data.common.PartySummary;
import si.quasara.common.collection.CollectionUtils;
import si.quasara.common.data.DateTimeInterval;
import si.quasara.common.hibernate.HibernateUtils;
import si.quasara.common.util.StringUtils;

public class OrdersWithoutInvoiceReportDataSource
{
	/**
	 * After construction this list is sorted and holds no two entries equal under equals.
	 */
	private List<DeliveredProductSummary> deliveredProducts = new ArrayList<DeliveredProductSummary>();
	private DateTimeInterval dateInterval;
	/**
	 * Set only by the SalesOrder constructor; null when built from an ids list.
	 */
	private SalesOrder saleOrder;

	public OrdersWithoutInvoiceReportDataSource(SalesOrder saleOrder)
	{
		// The static helper computes ids and interval in one pass, and the private constructor
		// unpacks them, since the chained this call must come first.
		this(getOrdersData(saleOrder));
		// Assigned after the chained constructor has already loaded and sorted the lines.
		this.saleOrder = saleOrder;
	}

	private OrdersWithoutInvoiceReportDataSource(OrdersData ordersData)
	{
		this(ordersData.getOrderIds(), ordersData.getDateTimeInterval());
	}

	public OrdersWithoutInvoiceReportDataSource(List<Long> orderIds, DateTimeInterval dateInterval)
	{
		this.dateInterval = dateInterval;
		Date fromDate = null;
		Date toDate = null;
		// Every read from the loaded orders, including lines and receivers, happens in this loop,
		// before the session is closed in finally, which also runs when loading throws.
		Session session = HibernateUtils.createSession();
		try
		{
			for (Long orderId : orderIds)
			{
				Order order = (Order) session.get(Order.class, orderId);
				// The earliest and latest creation timestamps are used only when no usable
				// interval was passed in.
				if (fromDate == null || fromDate.compareTo(order.getCreatedTimestamp()) > 0)
					fromDate = order.getCreatedTimestamp();
				if (toDate == null || toDate.compareTo(order.getCreatedTimestamp()) < 0)
					toDate = order.getCreatedTimestamp();
				for (OrderLine orderLine : order.getOrderLines())
				{
					// lines of the same product for the same receiver are merged
					DeliveredProductSummary summary = new DeliveredProductSummary(orderLine);
					// indexOf relies on equals, which compares BigDecimals with compareTo, so unit
					// prices 10 and 10.00 fall into the same entry.
					int i = deliveredProducts.indexOf(summary);
					if (i != -1)
					{
						summary = deliveredProducts.get(i);
						// The merged entry keeps the receiver id, address and city from the first
						// line. For example, lines of 3 and 2 units at the same price become one
						// row of 5.
						summary.add(orderLine);
					}
					else
						deliveredProducts.add(summary);
				}
			}
		}
		finally
		{
			session.close();
		}
		// With no order ids both bounds stay null, and the interval is built from two nulls.
		if (dateInterval == null || dateInterval.isEmpty())
			this.dateInterval = new DateTimeInterval(fromDate, toDate);
		Collections.sort(deliveredProducts);
	}

	private static OrdersData getOrdersData(SalesOrder saleOrder)
	{
		Date fromDate = null;
		Date toDate = null;
		List<Long> ids = new ArrayList<Long>();
		// A sub-order with no dispatch document still contributes its id but no date; if none has
		// one, both bounds stay null.
		for (Order order : saleOrder.getSubOrders())
		{
			ids.add(order.getId());
			for (DispatchEvent dispatchEvent : CollectionUtils.findAll(order.getEvents(), DispatchEvent.class))
			{
				if (dispatchEvent.getDispatchDocument() != null)
				{
					Date date = dispatchEvent.getDispatchDocument().getDocumentTimestamp();
					if (fromDate == null || date.compareTo(fromDate) < 0)
						fromDate = date;
					if (toDate == null || date.compareTo(toDate) > 0)
						toDate = date;
				}
			}
		}
		return new OrdersData(ids, new DateTimeInterval(fromDate, toDate));
	}

	public SalesOrder getSaleOrder()
	{
		return saleOrder;
	}

	public Iterator<DeliveredProductSummary> iterator()
	{
		return deliveredProducts.iterator();
	}

	public DateTimeInterval getDateInterval()
	{
		return dateInterval;
	}

	/**
	 * One report row: one receiver's total for one product at one unit price and tax rate.
	 */
	public static class DeliveredProductSummary implements Comparable<DeliveredProductSummary>
	{
		private Long deliveryReceiverPartyId;
		private String deliveryReceiverName;
		private String deliveryReceiverAddress;
		private String deliveryReceiverCity;
		private String productName;
		private BigDecimal amount;
		private BigDecimal netPricePerUnit;
		private BigDecimal netPrice;
		private BigDecimal taxPercentage;
		private BigDecimal taxAmount;
		private BigDecimal grossPrice;

		public DeliveredProductSummary(OrderLine orderLine)
		{
			productName = orderLine.getProductName();
			netPricePerUnit = orderLine.getNetUnitPrice().getAmount();
			netPrice = orderLine.getNetTotalWithBothDiscounts().getAmount();
			// A line without tax is grouped under a zero percentage.
			taxPercentage = orderLine.getTaxOnLine() == null ? BigDecimal.ZERO : orderLine.getTaxOnLine().getPercentage();
			// Tax is gross minus net after both discounts; for example, gross 12.20 and net 10.00
			// give 2.20.
			taxAmount = getTaxTotal(orderLine).getAmount();
			grossPrice = orderLine.getGrossTotalWithBothDiscounts().getAmount();
			amount = orderLine.getQuantity().getAmount();
			PartySummary summary = orderLine.getOrder().getDeliveryReceiver(true);
			// With no receiver, all four receiver fields stay null, and the null name sorts as an
			// empty name.
			if (summary != null)
			{
				deliveryReceiverPartyId = summary.getParty().getId();
				deliveryReceiverName = summary.getName();
				if (summary.getGeographicAddress() != null)
				{
					deliveryReceiverAddress = summary.getGeographicAddress().getAddressLine();
					// A missing post yields an empty city, while a missing address leaves both
					// address and city null.
					deliveryReceiverCity = summary.getGeographicAddress().getPost() == null ? "" : summary.getGeographicAddress().getPost().getFullPost();
				}
			}
		}

		private static Money getTaxTotal(OrderLine orderLine)
		{
			return orderLine.getGrossTotalWithBothDiscounts().subtract(orderLine.getNetTotalWithBothDiscounts());
		}

		/**
		 * Ordered by receiver name (null as empty), then product name, then tax percentage, then
		 * net unit price. These are the same four keys equals uses, so merged rows compare as
		 * distinct.
		 */
		@Override
		public int compareTo(DeliveredProductSummary o)
		{
			int comparisonResult = StringUtils.compare(StringUtils.emptyIfNull(deliveryReceiverName), StringUtils.emptyIfNull(o.deliveryReceiverName));
			if (comparisonResult == 0)
			{
				if (StringUtils.compare(productName, o.productName) == 0)
				{
					int i = taxPercentage.compareTo(o.taxPercentage);
					if (i == 0)
						return netPricePerUnit.compareTo(o.netPricePerUnit);
					else
						return i;
				}
				else
					return StringUtils.compare(productName, o.productName);
			}
			else
				return comparisonResult;
		}

		public Long getDeliveryReceiverPartyId()
		{
			return deliveryReceiverPartyId;
		}

		public String getDeliveryReceiverName()
		{
			return deliveryReceiverName;
		}

		public String getProductName()
		{
			return productName;
		}

		public BigDecimal getAmount()
		{
			return amount;
		}

		public BigDecimal getNetPricePerUnit()
		{
			return netPricePerUnit;
		}

		public BigDecimal getNetPrice()
		{
			return netPrice;
		}

		public BigDecimal getTaxPercentage()
		{
			return taxPercentage;
		}

		public BigDecimal getTaxAmount()
		{
			return taxAmount;
		}

		public BigDecimal getGrossPrice()
		{
			return grossPrice;
		}

		/**
		 * Unit price and tax percentage are not summed because they belong to the row's identity;
		 * only quantity and money totals grow.
		 */
		public void add(OrderLine orderLine)
		{
			amount = amount.add(orderLine.getQuantity().getAmount());
			netPrice = netPrice.add(orderLine.getNetTotalWithBothDiscounts().getAmount());
			grossPrice = grossPrice.add(orderLine.getGrossTotalWithBothDiscounts().getAmount());
			taxAmount = taxAmount.add(getTaxTotal(orderLine).getAmount());
		}

		public String getDeliveryReceiverAddress()
		{
			return deliveryReceiverAddress;
		}

		public void setDeliveryReceiverAddress(String deliveryReceiverAddress)
		{
			this.deliveryReceiverAddress = deliveryReceiverAddress;
		}

		public String getDeliveryReceiverCity()
		{
			return deliveryReceiverCity;
		}

		public void setDeliveryReceiverCity(String deliveryReceiverCity)
		{
			this.deliveryReceiverCity = deliveryReceiverCity;
		}

		@Override
		public boolean equals(Object o)
		{
			if (this == o) return true;
			if (!(o instanceof DeliveredProductSummary)) return false;

			DeliveredProductSummary that = (DeliveredProductSummary) o;

			if (deliveryReceiverName != null ? StringUtils.compare(deliveryReceiverName, that.deliveryReceiverName) != 0 : that.deliveryReceiverName != null)
				return false;
			if (productName != null ? StringUtils.compare(productName, that.productName) != 0 : that.productName != null)
				return false;
			if (netPricePerUnit != null ? netPricePerUnit.compareTo(that.netPricePerUnit) != 0 : that.netPricePerUnit != null) return false;
			if (taxPercentage != null ? taxPercentage.compareTo(that.taxPercentage) != 0 : that.taxPercentage != null) return false;

			return true;
		}

		@Override
		public int hashCode()
		{
			int result = deliveryReceiverName != null ? deliveryReceiverName.hashCode() : 0;
			result = 31 * result + (productName != null ? productName.hashCode() : 0);
			// stripTrailingZeros keeps the hash consistent with the compareTo-based equals: 10 and
			// 10.00 both reduce to the same value and hash alike.
			result = 31 * result + (netPricePerUnit != null ? netPricePerUnit.stripTrailingZeros().hashCode() : 0);
			result = 31 * result + (taxPercentage != null ? taxPercentage.stripTrailingZeros().hashCode() : 0);
			return result;
		}
	}

	/**
	 * Carries the ids and interval from the static helper into the chained constructor.
	 */
	private static class OrdersData
	{
		List<Long> orderIds;
		DateTimeInterval dateTimeInterval;

		public OrdersData(List<Long> orderIds, DateTimeInterval dateTimeInterval)
		{
			this.orderIds = orderIds;
			this.dateTimeInterval = dateTimeInterval;
		}

		public List<Long> getOrderIds()
		{
			return orderIds;
		}

		public DateTimeInterval getDateTimeInterval()
		{
			return dateTimeInterval;
		}
	}
}
