/*
 * Accumulates invoice amounts per tax category, such as tax-free, non-taxable, reverse charge, low
 * and high rate, and flat-rate compensation. Each category has an adder and a getter over one map
 * keyed by fixed strings. Subclasses implement extractTaxes to feed the adders.
 */
package si.quasara.blagajna.common.util.export.zdavp2f;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.Map;

import si.quasara.blagajna.common.data.Money;

public abstract class AbstractInvoiceTaxesSummary
{
	private static final String TAX_FREE_BASE = "tax_free_base";
	private static final String NON_TAXABLE_BASE = "non_taxable_base";
	private static final String REVERSE_CHARGE_TAX_BASE = "reverse_charge_base";
	private static final String LO_TAX_BASE = "lo_tax_base";
	private static final String HI_TAX_BASE = "hi_tax_base";
	private static final String FLAT_COMP_TAX_BASE = "flat_comp_base";
	private static final String LO_TAX_TOTAL = "lo_tax_total";
	private static final String HI_TAX_TOTAL = "hi_tax_total";
	private static final String FLAT_COMP_TAX_TOTAL = "flat_comp_total";

	/**
	 * Holds one running sum per category key. Categories that were never added are absent from the
	 * map rather than stored as zero.
	 */
	private Map<String, Money> taxes = new HashMap<>();

	protected abstract void extractTaxes();

	/**
	 * The first amount for a key is stored as given, and later amounts are summed with Money.add.
	 * For example, adding 10 and then 5 to the low tax base leaves 15.
	 */
	private void add(String key, Money amount)
	{
		Money amnt = !taxes.containsKey(key) ? amount : taxes.get(key).add(amount);
		taxes.put(key, amnt);
	}

	/**
	 * An unknown or never-added key yields a new zero Money instead of null, so callers can sum
	 * the results without checks.
	 */
	private Money get(String key)
	{
		if (taxes.containsKey(key))
			return taxes.get(key);

		return new Money(BigDecimal.ZERO);
	}

	public void addTaxFreeBase(Money tax)
	{
		add(TAX_FREE_BASE, tax);
	}

	public void addNonTaxableBase(Money tax)
	{
		add(NON_TAXABLE_BASE, tax);
	}

	public void addReverseChargeTaxBase(Money tax)
	{
		add(REVERSE_CHARGE_TAX_BASE, tax);
	}

	public void addLoTaxBase(Money tax)
	{
		add(LO_TAX_BASE, tax);
	}

	public void addHiTaxBase(Money tax)
	{
		add(HI_TAX_BASE, tax);
	}

	public void addFlatCompensationTaxBase(Money tax)
	{
		add(FLAT_COMP_TAX_BASE, tax);
	}

	public void addLoTaxTotal(Money tax)
	{
		add(LO_TAX_TOTAL, tax);
	}
	
	public void addHiTaxTotal(Money tax)
	{
		add(HI_TAX_TOTAL, tax);
	}

	/**
	 * Adds to the flat-rate compensation tax total, which getFlatRateCompensationTaxTotal reads
	 * back.
	 */
	public void addFlatCompensationTaxtotal(Money tax)
	{
		add(FLAT_COMP_TAX_TOTAL, tax);
	}

	public Money getTaxFreeBase()
	{
		return get(TAX_FREE_BASE);
	}

	public Money getReverseChargeTaxBase()
	{
		return get(REVERSE_CHARGE_TAX_BASE);
	}

	public Money getNonTaxableBase()
	{
		return get(NON_TAXABLE_BASE);
	}

	public Money getLoTaxBase()
	{
		return get(LO_TAX_BASE);
	}

	public Money getHiTaxBase()
	{
		return get(HI_TAX_BASE);
	}

	public Money getFlatRateCompansationTaxBase()
	{
		return get(FLAT_COMP_TAX_BASE);
	}

	public Money getLoTaxTotal()
	{
		return get(LO_TAX_TOTAL);
	}

	public Money getHiTaxTotal()
	{
		return get(HI_TAX_TOTAL);
	}

	public Money getFlatRateCompensationTaxTotal()
	{
		return get(FLAT_COMP_TAX_TOTAL);
	}

}
