/*
 * Holds one invoice item as plain values for the e-invoice builder: name, code, quantity, unit
 * price, tax rate, unit code, net totals before and after discount, gross total, tax and the
 * discount itself. Values are fixed at construction, and there are no setters.
 */
package si.quasara.blagajna.eslog;

import java.math.BigDecimal;

import si.quasara.blagajna.common.data.Discount;
import si.quasara.blagajna.common.data.Money;

public class EslogInvoiceLine {

	private String productName;
	private String productCode;
	/**
	 * Quantity amount without its unit; the unit code is kept in metric.
	 */
	private BigDecimal amount;
	private BigDecimal netUnitPrice;
	private BigDecimal taxPercentage;
	private String metric;
	private Money netTotalWithoutDiscounts;
	/**
	 * EslogInvoice fills this from the order line's net total with both discounts applied.
	 */
	private Money netTotalWithDiscounts;
	private Money grossTotalWithDiscounts;
	private Money taxTotal;
	private Discount discount;

	public EslogInvoiceLine(
			String productName,
			String productCode,
			BigDecimal amount,
			BigDecimal netUnitPrice,
			BigDecimal taxPercentage,
			String metric,
			Money netTotalWithoutDiscounts,
			Money netTotalWithDiscounts,
			Money grossTotalWithDiscounts,
			Money taxTotal,
			Discount discount) {
		this.productName = productName;
		this.productCode = productCode;
		this.amount = amount;
		this.netUnitPrice = netUnitPrice;
		this.taxPercentage = taxPercentage;
		this.metric = metric;
		this.netTotalWithoutDiscounts = netTotalWithoutDiscounts;
		this.netTotalWithDiscounts = netTotalWithDiscounts;
		this.grossTotalWithDiscounts = grossTotalWithDiscounts;
		this.taxTotal = taxTotal;
		this.discount = discount;
	}

	public String getProductName() {
		return productName;
	}

	public String getProductCode() {
		return productCode;
	}

	public BigDecimal getAmount() {
		return amount;
	}

	public BigDecimal getNetUnitPrice() {
		return netUnitPrice;
	}

	public BigDecimal getTaxPercentage() {
		return taxPercentage;
	}

	public String getMetric() {
		return metric;
	}

	public Money getNetTotalWithoutDiscounts() {
		return netTotalWithoutDiscounts;
	}

	public Money getNetTotalWithDiscounts() {
		return netTotalWithDiscounts;
	}

	public Money getGrossTotalWithDiscounts() {
		return grossTotalWithDiscounts;
	}

	public Money getTaxTotal() {
		return taxTotal;
	}

	public Discount getDiscount() {
		return discount;
	}

	/**
	 * True only when a discount is present and non-zero, so a null or zero discount counts as
	 * undiscounted.
	 */
	public boolean isDiscounted() {
		return discount != null && discount.isNotZero();
	}
}
