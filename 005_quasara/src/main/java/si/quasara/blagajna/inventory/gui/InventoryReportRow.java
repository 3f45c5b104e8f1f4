/*
 * Holds one inventory report row with start and end quantities and values, increases, and computed
 * decrease and delta getters. The constructor replaces null values with zero and rounds them to
 * the default currency digits. It also records the row's tax type and seeds a per-tax-type map
 * with the row's value delta. merge adds another row's values and adds that row's delta to the map
 * under the other row's tax type, so a merged row keeps its deltas split by tax type.
 */
package si.quasara.blagajna.inventory.gui;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

import si.quasara.blagajna.common.data.Currency;
import si.quasara.blagajna.common.data.Money;
import si.quasara.blagajna.product.data.TaxType;

public class InventoryReportRow {

	private String name;

	private Long id;

	private BigDecimal initialQuantity;
	private Money initialValue;
	private BigDecimal finalQuantity;
	private Money finalValue;
	private BigDecimal quantityIncrease;
	private Money valueIncrease;

	/**
	 * Tax type to value delta, starting with this row's own tax type and growing through merge.
	 */
	private Map<TaxType, Money> deltaBasesByTaxType = new HashMap<TaxType, Money>();
	/**
	 * Read only by merge, when this row is the one being merged into another, as the map key for
	 * its delta.
	 */
	private TaxType tempTaxType;

	/**
	 * Value-only form, which leaves all quantities null, so getDeltaAmount returns null and
	 * getQuantityDecrease returns null.
	 */
	public InventoryReportRow(String name, Long id, TaxType inputTaxType, BigDecimal initialValue, BigDecimal finalValue, BigDecimal valueIncrease) {
		this(name, id, inputTaxType, null, initialValue, null, finalValue, null, valueIncrease);
	}

	public InventoryReportRow(String name, Long id, TaxType inputTaxType, BigDecimal initialQuantity, BigDecimal initialValue, BigDecimal finalQuantity, BigDecimal finalValue, BigDecimal quantityIncrease, BigDecimal valueIncrease) {
		this.name = name;
		this.id = id;

		this.initialQuantity = initialQuantity;
		// After this step the three Money fields are never null, which merge and
		// getDeltaTotalInventoryValue rely on.
		this.initialValue = new Money(initialValue != null ? initialValue : BigDecimal.ZERO).round(Currency.getDefaultMaxDigits());
		this.finalQuantity = finalQuantity;
		this.finalValue = new Money(finalValue != null ? finalValue : BigDecimal.ZERO).round(Currency.getDefaultMaxDigits());
		this.quantityIncrease = quantityIncrease;
		this.valueIncrease = new Money(valueIncrease != null ? valueIncrease : BigDecimal.ZERO).round(Currency.getDefaultMaxDigits());
		tempTaxType = inputTaxType;
		// Must run after the values are assigned, because the delta is computed from initialValue
		// and finalValue.
		deltaBasesByTaxType.put(inputTaxType, getDeltaTotalInventoryValue());

	}

	public String getName() {
		return name;
	}

	public Money getInitialValue() {
		return initialValue;
	}

	public BigDecimal getInitialQuantity() {
		return initialQuantity;
	}

	public Money getFinalValue() {
		return finalValue;
	}

	public BigDecimal getFinalQuantity() {
		return finalQuantity;
	}

	/**
	 * Computed as final minus initial, for example from 10 to 7 gives -3, and null when either end
	 * is missing.
	 */
	public BigDecimal getDeltaAmount() {
		if (initialQuantity != null && finalQuantity != null) {
			return initialQuantity.subtract(finalQuantity).negate();
		} else {
			return null;
		}
	}

	/**
	 * Equals finalValue minus initialValue, for example from 100 to 80 gives -20.
	 */
	public Money getDeltaTotalInventoryValue() {
		return initialValue.subtract(finalValue).negate();
	}

	public BigDecimal getQuantityIncrease() {
		return quantityIncrease;
	}

	public Money getValueIncrease() {
		return valueIncrease;
	}

	/**
	 * Computed as initial + increase - final with missing parts counted as zero, for example 10 +
	 * 5 - 12 = 3. Null only when all three are missing.
	 */
	public BigDecimal getQuantityDecrease() {
		if (initialQuantity == null && quantityIncrease == null && finalQuantity == null) return null;

		return zeroIfNull(initialQuantity).add(zeroIfNull(quantityIncrease)).subtract(zeroIfNull(finalQuantity));
	}

	private BigDecimal zeroIfNull(BigDecimal value) {
		return value == null ? BigDecimal.ZERO : value;
	}

	public Money getValueDecrease() {
		return zeroIfNull(initialValue).add(zeroIfNull(valueIncrease)).subtract(zeroIfNull(finalValue));
	}

	private static Money zeroIfNull(Money value) {
		return value == null ? new Money(BigDecimal.ZERO) : value;
	}

	/**
	 * Returns zero Money for a tax type that has no entry in the map.
	 */
	@NotNull
	public Money getDeltaBaseForTaxType(TaxType taxType) {
		return zeroIfNull(deltaBasesByTaxType.get(taxType));
	}

	@NotNull
	public Money getDeltaTaxForTaxType(@NotNull TaxType taxType) {
		// The base is multiplied by the tax type's getMathValue().
		return getDeltaBaseForTaxType(taxType).multiply(taxType.getMathValue());
	}

	public Long getId() {
		return id;
	}

	/**
	 * Only the three stored values and the tax map change; name, id and all quantities stay as
	 * they were in this row. For example, with this row holding A:-20, merging a type-B row with
	 * delta 5 gives A:-20, B:5, and then merging a type-A row with delta 3 gives A:-17.
	 */
	public void merge(InventoryReportRow row) {
		initialValue = initialValue.add(row.getInitialValue());
		finalValue = finalValue.add(row.getFinalValue());
		valueIncrease = valueIncrease.add(row.getValueIncrease());

		if (deltaBasesByTaxType.containsKey(row.tempTaxType)) {
			deltaBasesByTaxType.put(row.tempTaxType, deltaBasesByTaxType.get(row.tempTaxType).add(row.getDeltaTotalInventoryValue()));
		} else {
			deltaBasesByTaxType.put(row.tempTaxType, row.getDeltaTotalInventoryValue());
		}

	}
}
