/*
 * Builds one printable document line from an order line and can fold more order lines into it by
 * summing the quantity and the three money totals. The first order line fixes the product, codes,
 * tax, catalog product, timestamp and order; later lines passed to add change only the sums. Lines
 * sort by product name, and the discount and description helpers shape the printed text.
 */
package si.quasara.blagajna.order.invoice;

import java.math.BigDecimal;
import java.util.Date;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.order.data.Order;
import si.quasara.blagajna.order.data.OrderLine;
import si.quasara.blagajna.order.data.TaxOnLine;
import si.quasara.blagajna.product.catalog.data.CatalogProduct;
import si.quasara.blagajna.product.data.ProductType;
import si.quasara.common.util.StringUtils;

public class DocumentPrintLine extends DocumentLineBasicData implements Comparable<DocumentPrintLine> {

	private BigDecimal amount;
	private Money totalGrossPrice, totalGrossPriceWithoutDiscounts, totalNetPrice;
	private String barCode, productCode;
	private ProductType productType;
	private CatalogProduct catalogProduct;
	private TaxOnLine taxOnLine;
	private Date createdTimestamp;
	private Order order;

	/**
	 * Only the first order line sets the product-related fields, so a line grouping several order
	 * lines shows the first line's codes, tax and creation time.
	 */
	public DocumentPrintLine(OrderLine orderLine) {
		super(orderLine);

		amount = orderLine.getQuantity().getAmount();
		totalGrossPrice = orderLine.getGrossTotalWithOnlyOrderLineDiscount();
		totalGrossPriceWithoutDiscounts = orderLine.getGrossTotalWithoutDiscounts();
		totalNetPrice = orderLine.getNetTotalWithOnlyOrderLineDiscount();
		barCode = orderLine.getProductType().getBarcode();
		productCode = orderLine.getProductType().getCode();
		productType = orderLine.getProductType();
		catalogProduct = orderLine.getCatalogProduct();
		taxOnLine = orderLine.getTaxOnLine();
		createdTimestamp = orderLine.getCreatedTimestamp();
		order = orderLine.getOrder();
	}

	/**
	 * Nothing here checks that the added line has the same product or tax, so callers must group
	 * matching lines themselves. For example, quantities 2 and 3 give an amount of 5, and each
	 * money total grows by the added line's value.
	 */
	public void add(OrderLine orderLine) {
		amount = amount.add(orderLine.getQuantity().getAmount());
		totalGrossPrice = totalGrossPrice.add(orderLine.getGrossTotalWithOnlyOrderLineDiscount());
		totalNetPrice = totalNetPrice.add(orderLine.getNetTotalWithOnlyOrderLineDiscount());
		totalGrossPriceWithoutDiscounts = totalGrossPriceWithoutDiscounts.add(orderLine.getGrossTotalWithoutDiscounts());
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

	public CatalogProduct getCatalogProduct() {
		return catalogProduct;
	}

	public TaxOnLine getTaxOnLine() {
		return taxOnLine;
	}

	public Date getCreatedTimestamp() {
		return createdTimestamp;
	}

	public Order getOrder() {
		return order;
	}

	@Override
	public int compareTo(DocumentPrintLine o) {
		// Sorts alphabetically by the product name from the base data, and lines with equal names
		// compare as 0.
		return StringUtils.compare(getProductName(), o.getProductName());
	}

	public boolean hasDiscount() {
		// A null discount and a zero discount both count as no discount.
		return getDiscount() != null && !getDiscount().isZero();
	}

	public boolean hasDescription() {
		return getDescription() != null && !getDescription().isEmpty();
	}

	public String getDiscountString() {
		// For a discount with percentage 10 this yields " (-", the localized 10, then "%)". With
		// no discount it yields an empty string, so callers can always append it.
		return hasDiscount() ? " (-" + I18n.i18n(getDiscount().getPercentage()) + "%)" : "";
	}

	public Money getTotalGrossPriceWithoutDiscounts() {
		return totalGrossPriceWithoutDiscounts;
	}
}
