/*
 * Holds one invoice line's product, quantity, money totals after discounts, tax type and turnover
 * type, and derives per-rate tax amounts and bases from them. Each rate getter returns taxTotal
 * only when the tax type matches that rate, and a zero Money otherwise, so summing them over lines
 * splits tax by rate. negate flips the sign of the quantity and all three money totals in place,
 * and getCopy builds a new line from the current field values.
 */
package si.quasara.blagajna.common.util.export.zdavp2f;

import java.math.BigDecimal;

import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.common.data.Quantity;
import si.quasara.blagajna.order.data.SalesOrderTurnoverType;
import si.quasara.blagajna.product.data.TaxType;

public class InvoiceSnapshotLine {

	private Long id;
	private String productCode;
	private String productName;
	private Quantity quantity;
	private Money grossTotalWithBothDiscounts;
	private Money netTotalWithBothDiscounts;
	private Money taxTotal;
	private TaxType taxType;
	private SalesOrderTurnoverType turnoverType;
	private boolean vendorVatLiable;

	public InvoiceSnapshotLine(Long id, String productCode, String productName, Quantity quantity, Money grossTotalWithBothDiscounts,
														 Money netTotalWithBothDiscounts, Money taxTotal, TaxType taxType, SalesOrderTurnoverType turnoverType,
														 boolean vendorVatLiable) {
		this.id = id;
		this.productCode = productCode;
		this.productName = productName;
		this.quantity = quantity;
		this.grossTotalWithBothDiscounts = grossTotalWithBothDiscounts;
		this.netTotalWithBothDiscounts = netTotalWithBothDiscounts;
		this.taxTotal = taxTotal;
		this.taxType = taxType;
		this.turnoverType = turnoverType;
		this.vendorVatLiable = vendorVatLiable;
	}

	public Long getId() {
		return id;
	}

	/**
	 * Divides the gross total after discounts by the quantity amount; for example, gross 12.00
	 * over quantity 3 gives 4.00.
	 */
	public Money getGrossUnitPrice() {
		Money unitPrice = grossTotalWithBothDiscounts.divide(quantity.getAmount());
		return unitPrice;
	}

	public Money getNetUnitPrice() {
		Money unitPrice = getNetTotalWithBothDiscounts().divide(quantity.getAmount());
		return unitPrice;
	}

	public Money getLoVat() {
		if (hasLoVat()) {
			return taxTotal;
		}
		return new Money(BigDecimal.ZERO);
	}

	/**
	 * A null taxType never counts as low, high or flat-rate compensation VAT, while isZeroVat
	 * below treats null as zero VAT.
	 */
	public boolean hasLoVat() {
		return taxType != null && taxType.isSloLowVat();
	}

	public Money getHiVat() {
		if (hasHiVat()) {
			return taxTotal;
		}
		return new Money(BigDecimal.ZERO);
	}

	public boolean isZeroVat() {
		return taxType == null || taxType.isZeroVat();
	}

	public boolean hasHiVat() {
		return taxType != null && taxType.isSloHiVat();
	}


	public Money getSloFlatRateCompensationVat() {
		if (hasSloFlatRateCompansationVat()) {
			return taxTotal;
		}
		return new Money(BigDecimal.ZERO);
	}

	public boolean hasSloFlatRateCompansationVat() {
		return taxType != null && taxType.isSloFlatRateCompensation();
	}

	public String getProductCode() {
		return productCode;
	}

	public String getProductName() {
		return productName;
	}

	public Quantity getQuantity() {
		return quantity;
	}

	public Money getGrossTotalWithBothDiscounts() {
		return grossTotalWithBothDiscounts;
	}

	public Money getNetTotalWithBothDiscounts() {
		return netTotalWithBothDiscounts;
	}

	public Money getTaxTotal() {
		return taxTotal;
	}

	public TaxType getTaxType() {
		return taxType;
	}

	/**
	 * Only the amounts change sign; the id, product, tax type, turnover type and vendorVatLiable
	 * keep their values.
	 */
	public void negate() {
		quantity = quantity.negate();
		grossTotalWithBothDiscounts = grossTotalWithBothDiscounts.negate();
		netTotalWithBothDiscounts = netTotalWithBothDiscounts.negate();
		taxTotal = taxTotal.negate();
	}

	public InvoiceSnapshotLine getCopy() {
		return new InvoiceSnapshotLine(id, productCode, productName, quantity, grossTotalWithBothDiscounts,
				netTotalWithBothDiscounts, taxTotal, taxType, turnoverType, vendorVatLiable);
	}

	/**
	 * The whole gross total counts as tax free when the turnover is TAX_FREE or the vendor is not
	 * VAT liable. A VAT-liable vendor with any other turnover gets zero.
	 */
	public Money getTaxFreeBase() {
		if (turnoverType != SalesOrderTurnoverType.TAX_FREE && isVendorVatLiable()) {
			return new Money(BigDecimal.ZERO);
		}
		return getGrossTotalWithBothDiscounts();
	}

	public Money getNonTaxableBase() {
		if (turnoverType == SalesOrderTurnoverType.NONTAXABLE) {
			return getGrossTotalWithBothDiscounts();
		}
		return new Money(BigDecimal.ZERO);
	}

	/**
	 * Both reverse-charge turnover kinds report the full gross total as the base.
	 */
	public Money getReverseChargeTaxBase() {
		if (turnoverType == SalesOrderTurnoverType.REVERSE_CHARGE_VAT ||
				turnoverType == SalesOrderTurnoverType.REVERSE_CHARGE_VAT_LOW_TAX_RATE) {
			return getGrossTotalWithBothDiscounts();
		}
		return new Money(BigDecimal.ZERO);
	}

	private boolean isVendorVatLiable() {
		return vendorVatLiable;
	}
}
