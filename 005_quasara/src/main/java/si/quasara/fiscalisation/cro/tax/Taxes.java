package si.quasara.fiscalisation.cro.tax;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Tax amounts of an invoice summed by rate, as the fiscal request lists them.
 */
public abstract class Taxes {
	private final Map<BigDecimal, BigDecimal[]> byRate = new LinkedHashMap<BigDecimal, BigDecimal[]>();

	/**
	 * Adds a base and its tax to the sums of the rate.
	 */
	public void addTax(BigDecimal rate, BigDecimal base, BigDecimal amount) {
		BigDecimal key = rate.stripTrailingZeros();
		BigDecimal[] sums = byRate.get(key);
		if (sums == null) {
			byRate.put(key, new BigDecimal[]{base, amount});
		} else {
			sums[0] = sums[0].add(base);
			sums[1] = sums[1].add(amount);
		}
	}

	/**
	 * One {rate, base, amount} a rate.
	 */
	public List<BigDecimal[]> getTaxes() {
		List<BigDecimal[]> taxes = new ArrayList<BigDecimal[]>();
		for (Map.Entry<BigDecimal, BigDecimal[]> entry : byRate.entrySet()) {
			taxes.add(new BigDecimal[]{entry.getKey(), entry.getValue()[0], entry.getValue()[1]});
		}
		return taxes;
	}

	/**
	 * The element name of the tax list in the request.
	 */
	public abstract String getElementName();
}
