package si.quasara.blagajna.order.receiptimport;

import java.math.BigDecimal;

/**
 * One line of a supplier's document being imported as a receipt document: the product as the
 * supplier names it, its quantity, net price, discount and tax, and the sales price to use for a
 * product created from it.
 */
public class ReceiptDocumentImportLine {
	private String eanCode;
	private String code;
	private String productName;
	private BigDecimal amount;
	private String metric;
	private BigDecimal netPrice;
	private BigDecimal discount;
	private BigDecimal tax;
	private BigDecimal salesGrossPrice;
	private BigDecimal salesTax;

	public String getEanCode() {
		return eanCode;
	}

	public void setEanCode(String eanCode) {
		this.eanCode = eanCode;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getProductName() {
		return productName;
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}

	public BigDecimal getAmount() {
		return amount;
	}

	public void setAmount(BigDecimal amount) {
		this.amount = amount;
	}

	public String getMetric() {
		return metric;
	}

	public void setMetric(String metric) {
		this.metric = metric;
	}

	public BigDecimal getNetPrice() {
		return netPrice;
	}

	public void setNetPrice(BigDecimal netPrice) {
		this.netPrice = netPrice;
	}

	public BigDecimal getDiscount() {
		return discount;
	}

	public void setDiscount(BigDecimal discount) {
		this.discount = discount;
	}

	public BigDecimal getTax() {
		return tax;
	}

	public void setTax(BigDecimal tax) {
		this.tax = tax;
	}

	public BigDecimal getSalesGrossPrice() {
		return salesGrossPrice;
	}

	public void setSalesGrossPrice(BigDecimal salesGrossPrice) {
		this.salesGrossPrice = salesGrossPrice;
	}

	public BigDecimal getSalesTax() {
		return salesTax;
	}

	public void setSalesTax(BigDecimal salesTax) {
		this.salesTax = salesTax;
	}
}
