/*
 * Represents one printed document line that can merge several order lines: the first line fixes
 * the product, its codes, the timestamp and the order, and add() accumulates quantity and totals
 * from further lines. Lines sort by product name, and helper methods decide whether a discount or
 * description is shown and format the discount suffix.
 */
package si.quasara.blagajna.order.invoice;

import java.math.BigDecimal;
import java.util.Date;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.common.util.StringUtils;

public class DocumentPrintLine extends DocumentLineBasicData implements Comparable<DocumentPrintLine> {
	private BigDecimal amount;
	private Money totalGrossPrice;
	private Money totalNetPrice;
	private String barCode;
	private String productCode;
	private ProductType productType;
	private Date createdTimestamp;
	private Order order;

	public DocumentPrintLine(OrderLine orderLine) {
		super(orderLine);
		this.amount = orderLine.getQuantity().getAmount();
		this.totalGrossPrice = orderLine.getGrossTotalWithOnlyOrderLineDiscount();
		this.totalNetPrice = orderLine.getNetTotalWithOnlyOrderLineDiscount();
		this.barCode = orderLine.getProductType().getBarcode();
		this.productCode = orderLine.getProductType().getCode();
		this.productType = orderLine.getProductType();
		this.createdTimestamp = orderLine.getCreatedTimestamp();
		this.order = orderLine.getOrder();
	}

	/**
	 * Only the amount and the two totals grow; product data, timestamp and order stay those of the
	 * first line.
	 */
	public void add(OrderLine orderLine) {
		amount = amount.add(orderLine.getQuantity().getAmount());
		totalGrossPrice = totalGrossPrice.add(orderLine.getGrossTotalWithOnlyOrderLineDiscount());
		totalNetPrice = totalNetPrice.add(orderLine.getNetTotalWithOnlyOrderLineDiscount());
	}

	public BigDecimal getAmount() {
		return amount;
	}

	public Money getTotalGrossPrice() {
		return totalGrossPrice;
	}

	public Money getTotalNetPrice() {
		return totalNetPrice;
	}

	public String getBarCode() {
		return barCode;
	}

	public String getProductCode() {
		return productCode;
	}

	public ProductType getProductType() {
		return productType;
	}

	public Date getCreatedTimestamp() {
		return createdTimestamp;
	}

	public Order getOrder() {
		return order;
	}

	@Override
	public int compareTo(DocumentPrintLine o) {
		// Lines with equal product names compare as equal.
		return (StringUtils.compare(getProductName(), o.getProductName()));
	}

	public boolean hasDiscount() {
		// A zero discount counts as none.
		return ((getDiscount() != null) && (! getDiscount().isZero()));
	}
	
	public boolean hasDescription() {
		return ((getDescription() != null) && (! getDescription().isEmpty()));
	}

	public String getDiscountString() {
		// Yields " (-" plus the localized percentage plus "%)" when a non-zero discount exists,
		// otherwise an empty string.
		return hasDiscount() ? " (-" + I18n.i18n(getDiscount().getPercentage()) + "%)" : ""; //$NON-NLS-1$ //$NON-NLS-2$
	}
}
