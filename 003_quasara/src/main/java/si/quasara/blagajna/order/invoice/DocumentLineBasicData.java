/*
 * Holds the order-line values that decide whether lines print as one: name, description, discount,
 * gross and net unit price, tax type and metric. Quantities and totals are left out of equality.
 * For example, two lines of the same product at the same prices and discount, with quantities 2
 * and 3, are equal. Only the description can change after construction, and changing it changes
 * equality and the hash.
 */
package si.quasara.blagajna.order.invoice;

import java.util.Objects;

import si.quasara.blagajna.common.data.Discount;
import si.quasara.blagajna.common.data.Metric;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.product.data.TaxType;

/**
 * What a printed document line shows of an order line apart from its quantity and totals. Order
 * lines with equal basic data can be printed as one line.
 */
public class DocumentLineBasicData {

	private final String productName;
	/**
	 * Not final, unlike the other fields. Changing it on an object already used as a hash key
	 * makes that key unreachable.
	 */
	private String description;
	private final Discount discount;
	private final Money grossUnitPrice;
	private final Money netUnitPrice;
	private final TaxType taxType;
	private final Metric metric;

	/**
	 * The metric comes from the order line's quantity, so that quantity must not be null.
	 */
	public DocumentLineBasicData(OrderLine orderLine) {
		productName = orderLine.getProductName();
		description = orderLine.getComment();
		discount = orderLine.getDiscount();
		grossUnitPrice = orderLine.getGrossUnitPrice();
		netUnitPrice = orderLine.getNetUnitPrice();
		taxType = orderLine.getTaxType();
		metric = orderLine.getQuantity().getMetric();
	}

	public String getProductName() {
		return productName;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Discount getDiscount() {
		return discount;
	}

	public Money getGrossUnitPrice() {
		return grossUnitPrice;
	}

	public Money getNetUnitPrice() {
		return netUnitPrice;
	}

	public TaxType getTaxType() {
		return taxType;
	}

	public Metric getMetric() {
		return metric;
	}

	/**
	 * Compares all seven fields with Objects.equals, which allows nulls. getClass() excludes
	 * subclasses.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		DocumentLineBasicData that = (DocumentLineBasicData) o;
		return Objects.equals(productName, that.productName) && Objects.equals(description, that.description)
				&& Objects.equals(discount, that.discount) && Objects.equals(grossUnitPrice, that.grossUnitPrice)
				&& Objects.equals(netUnitPrice, that.netUnitPrice) && Objects.equals(taxType, that.taxType)
				&& Objects.equals(metric, that.metric);
	}

	/**
	 * Hashes the same seven fields that equals compares.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(productName, description, discount, grossUnitPrice, netUnitPrice, taxType, metric);
	}
}
