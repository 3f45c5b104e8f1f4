/*
 * Accumulates the gross amount for one tax type and derives the tax and net totals from it. Tax is
 * computed by PriceUtils.calculateTax from the gross total and the type's percentage. For a
 * composed type, getTaxTotals splits that tax among the sub tax types, and getVatTax and
 * getConsumptionTax pick the first matching part. Nothing is cached, so every getter recomputes
 * from the current gross total.
 */
package si.quasara.blagajna.order.data;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import si.quasara.blagajna.common.I18n;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.product.data.TaxType;
import si.quasara.blagajna.product.data.TaxTypeGroup;
import si.quasara.common.util.PriceUtils;

public class TaxLine implements Comparable<TaxLine> {

	private TaxType type;
	private Money grossTotal;

	public TaxLine(TaxType type) {
		this(type, null);
	}

	public TaxLine(TaxType type, Money grossTotal) {
		super();
		this.type = type;
		this.grossTotal = grossTotal;
	}

	/**
	 * The first call adopts the amount and later calls sum onto it. For example, null, then add
	 * 10, then add 5 gives 15.
	 */
	public void add(Money gross) {
		grossTotal = grossTotal == null ? gross : grossTotal.add(gross);
	}

	public Money getGrossTotal() {
		return grossTotal;
	}

	/**
	 * Substitutes zero when calculateTax returns null, so callers always receive a Money object.
	 */
	public Money getTaxTotal() {
		Money total = PriceUtils.calculateTax(grossTotal, getPercentage());
		return total == null ? new Money(BigDecimal.ZERO) : total;
	}

	/**
	 * Requires a gross total to have been set or added, because it subtracts the computed tax
	 * directly from grossTotal.
	 */
	public Money getNetTotal() {
		return grossTotal.subtract(getTaxTotal());
	}

	public TaxType getType() {
		return type;
	}

	public BigDecimal getPercentage() {
		return type == null ? null : type.getPercentage();
	}

	public void setGrossTotal(Money grossTotal) {
		this.grossTotal = grossTotal;
	}

	@Override
	public int compareTo(TaxLine o) {
		if (getPercentage() == null || o.getPercentage() == null)
			return 0;
		return getPercentage().compareTo(o.getPercentage());
	}

	public String getTaxName() {
		if (getType() == null)
			return "";
		return getType().getName();
	}

	public boolean isComposed() {
		if (getType() == null)
			return false;
		return getType().isComposed();
	}

	/**
	 * Returns the first VAT part of getTaxTotals, or zero when none exists. The tax parts are
	 * rebuilt on every call.
	 */
	public Money getVatTax() {
		for (TaxAmount t : getTaxTotals()) {
			if (t.getType() != null && t.getType().isVat()) {
				return t.getAmount();
			}
		}
		return new Money(BigDecimal.ZERO);
	}

	public Money getConsumptionTax() {
		for (TaxAmount t : getTaxTotals()) {
			if (t.getType() != null && t.getType().isConsumption()) {
				return t.getAmount();
			}
		}
		return new Money(BigDecimal.ZERO);
	}

	public TaxTypeGroup getTaxTypeGroup() {
		if (getType() == null) {
			return null;
		}
		return type.getGroup();
	}

	/**
	 * A composed type yields one entry per sub tax type, each holding that type's share of
	 * getTaxTotal() as computed by TaxType.getSubTax. Any other type, including a null one, yields
	 * a single entry with the whole tax total.
	 */
	public List<TaxAmount> getTaxTotals() {
		List<TaxAmount> amounts = new ArrayList<TaxLine.TaxAmount>();
		if (isComposed()) {
			for (TaxType subTaxType : type.getSubTaxTypes()) {
				amounts.add(new TaxAmount(subTaxType, type.getSubTax(subTaxType, getTaxTotal())));
			}
		} else {
			amounts.add(new TaxAmount(type, getTaxTotal()));
		}
		return amounts;
	}

	/**
	 * Inner (non-static) class, so each instance is tied to the TaxLine that created it.
	 */
	public class TaxAmount {
		private TaxType type;
		private Money amount;

		public TaxAmount(TaxType type, Money amount) {
			this.type = type;
			this.amount = amount;
		}

		public TaxType getType() {
			return type;
		}

		public String getTaxTypeName() {
			if (type == null) {
				return I18n.i18n("TaxType.NoVAT");
			}
			return type.getName();
		}

		/**
		 * Null is reported as zero, so callers can sum amounts without checking for null.
		 */
		public Money getAmount() {
			if (amount == null) {
				return new Money(BigDecimal.ZERO);
			}
			return amount;
		}
	}

}
